/*
 * Drives the drawer's event log, e-mail and help screens under Robolectric and checks what they
 * show and send. setUp clears the static AppPreferences, StationRepository and EventLog state
 * before each test, and openFromDrawer is the shared path for the e-mail and help tests: it starts
 * MainActivity, fires a drawer item, checks which activity the started intent names and builds
 * that activity from the intent. The event log test writes an older entry straight into the log's
 * preferences file, then reads the list adapter row by row to check the order, the date headers,
 * the mail text and the clearing.
 */
package com.av.android.radionator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.player.AppPreferences;
import app.player.EventLog;
import app.player.StationRepository;

/** The drawer's event log, e-mail and help screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Nulling the statics before init makes AppPreferences and StationRepository rebuild
        // against this test's application, so an instance left by an earlier test in the same JVM
        // is not reused.
        AppPreferences.prefs = null;
        StationRepository.instance = null;
        EventLog.lastMessage = "";
        AppPreferences.init(app);
    }

    /** Starts the main window, picks a drawer item and starts the screen that it opens. */
    static <T extends Activity> T openFromDrawer(int item, Class<T> screen) {
        // The service binding is prepared before MainActivity is built, as AppStartTest does for
        // the main screen.
        AppStartTest.bindMusicService(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted main-thread work so the drawer and its menu are in place before the item is
        // fired.
        ShadowLooper.idleMainLooper();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // The intent the drawer item started; checking its component class first fails the test
        // early if the item opens another screen.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Building the screen from the captured intent passes it whatever extras the drawer put
        // in.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Test
    public void eventLogListsNewestFirstUnderDateHeadersMailsAndClears() {
        // 86,400,000 ms is 24 × 60 × 60 × 1000, one day back, so this entry falls under its own
        // date header.
        long yesterday = System.currentTimeMillis() - 86_400_000L;
        // An entry is keyed by its timestamp in milliseconds as a string, with the message as its
        // value.
        app.getSharedPreferences("EREIGNIS_LOG_FILE_NAME", 0).edit().putString("" + yesterday, "Gestern").commit();
        EventLog.log(app, "Erste");
        EventLog.log(app, "Zweite");

        EreignisLogActivity screen = Robolectric.buildActivity(EreignisLogActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.ereignis_log_list_view);
        List<String> lines = new ArrayList<>();
        StringBuilder mail = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            lines.add((String) list.getAdapter().getItem(i));
            mail.append(lines.get(i)).append('\n');
        }
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy");
        // Five rows, newest first with one header per day: today's header, Zweite, Erste,
        // yesterday's header, Gestern.
        assertEquals(5, lines.size());
        assertEquals("Datum: " + day.format(new Date()), lines.get(0));
        assertTrue(lines.get(1).endsWith(" - Zweite") && lines.get(2).endsWith(" - Erste"));
        assertEquals("Datum: " + day.format(new Date(yesterday)), lines.get(3));
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(new Date(yesterday)) + " - Gestern", lines.get(4));

        screen.findViewById(R.id.ereignis_log_send_mail).performClick();
        // Read from the application's shadow, since the intent is started with
        // FLAG_ACTIVITY_NEW_TASK, which the test also checks.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // The mail body must equal every row in list order, each followed by a newline.
        assertEquals(mail.toString(), sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((sent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        screen.findViewById(R.id.ereignis_log_clear_button).performClick();
        assertEquals(0, list.getAdapter().getCount());
        // Clearing must empty both the adapter and the preferences file behind it.
        assertTrue(app.getSharedPreferences("EREIGNIS_LOG_FILE_NAME", 0).getAll().isEmpty());
    }

    @Test
    public void emailScreenWritesToTheAppAddressAndToastsWithoutMailApp() {
        EmailActivity screen = openFromDrawer(R.id.navigation_drawer_email, EmailActivity.class);
        // The form is looked up by position: child 1 is the subject, child 2 the body, child 3 the
        // send button, so a change to the layout order breaks this test.
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("Frage");
        ((EditText) form.getChildAt(2)).setText("Hallo");
        form.getChildAt(3).performClick();

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // A bare mailto: URI, with the recipient passed separately in EXTRA_EMAIL as a one-element
        // array.
        assertEquals("mailto:", sent.getDataString());
        assertArrayEquals(new String[] {EmailActivity.ADDRESS}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Frage", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hallo", sent.getStringExtra(Intent.EXTRA_TEXT));

        // With checkActivities on, Robolectric starts only intents that some activity resolves, so
        // the second tap takes the no-mail-app path and shows the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        form.getChildAt(3).performClick();
        assertEquals("Es wurde keine E-Mail-App gefunden.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpItemShowsTheInstructions() {
        AnleitungActivity screen = openFromDrawer(R.id.navigation_drawer_anleitung, AnleitungActivity.class);
        // The content root is a ScrollView whose first child is the instructions TextView.
        ScrollView page = (ScrollView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        String text = ((TextView) page.getChildAt(0)).getText().toString();
        assertTrue(text.startsWith("Anleitung") && text.contains("Wecker") && text.contains("Equalizer"));
    }
}
