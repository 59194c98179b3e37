/*
 * Tests the settings screen and the app code that reacts to it: which preferences exist, that
 * changing each one reaches the running listeners, the ad replacement choice and its stored
 * values, the Bluetooth autostart permission flow, and which preference files the backup agent
 * covers. openSettings builds the activity and idles the looper so its fragment is attached. click
 * taps a preference's row and idles again, which is how dialogs, pickers and permission requests
 * are triggered. collect, find and values walk preference and view trees and read ListPreference
 * entry values, and the Documents provider answers the MP3 picker's display-name query. setUp
 * resets the static AppPreferences and StationRepository before each test.
 */
package com.av.android.radionator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.backup.BackupHelperDispatcher;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.player.AppPreferences;
import app.player.Station;
import app.player.StationRepository;

/** The settings screen as the drawer opens it: its preferences, the ad replacement, Bluetooth autostart, backup. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppPreferences.prefs = null;
        StationRepository.instance = null;
        AppPreferences.init(context);
    }

    /** Opens SettingsActivity as the system would and lets its fragment attach. */
    public static SettingsActivity openSettings(Intent intent) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The fragment is attached by posted work, so the looper must be idled before
        // settings.fragment and its preferences can be read.
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /**
     * Depth-first, pre-order: a group is added before its children, so nested categories and
     * screens appear in out along with their leaf preferences.
     */
    static void collect(PreferenceGroup group, List<Preference> out) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            out.add(p);
            if (p instanceof PreferenceGroup) collect((PreferenceGroup) p, out);
        }
    }

    /**
     * Depth-first search that returns the view itself if it matches, otherwise the first match in
     * child order, or null. In a decor view the first ImageButton found is taken as the up arrow.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void drawerOpensThemedSettingsWhoseChangesReachTheListeners() {
        // Set before MainActivity and settings are built, so both start in theme "2", whose
        // colorStationBackground is checked below.
        AppPreferences.setString("colorTheme", "2");
        AppStartTest.bindMusicService(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Calls the selection handler directly, where ScreensTest goes through the menu's
        // performIdentifierAction.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.navigation_drawer_settings));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = openSettings(intent);
        // the app's dark theme, and an up arrow
        android.util.TypedValue value = new android.util.TypedValue();
        settings.getTheme().resolveAttribute(R.attr.colorStationBackground, value, true);
        assertEquals(0xFF303030, value.data);
        ActionBar bar = settings.delegate.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // one preference for each setting the code reads and nothing else writes
        for (String key : ("colorTheme LoadImages ReplaceAdvertismentWithAudio ResumePlaying StopOnBecomingNoise WlanOnly"
                + " PREF_KEY_ADBLOCKER_VOLUME_ADBLOCKER PREF_KEY_ADBLOCKER_VOLUME_STATION PREF_KEY_BLUETOOTH_AUTOSTART"
                + " PREF_KEY_BUFFER_TIME PREF_KEY_COLOR_BARS PREF_KEY_DISPLAY_SHOW_DETAILS PREF_KEY_KEEP_SCREEN_ON"
                + " PREF_KEY_NOTIFICATION_LAYOUT PREF_KEY_NUM_FAVORITE_COLUMNS PREF_KEY_REMOVE_TABS PREF_KEY_SHOW_FLAGS"
                + " PREF_KEY_SHOW_HOME_SCREEN_BACKGROUND PREF_KEY_SHOW_NOTIFICATION_CLOSE_BUTTON PREF_KEY_SHOW_TAGS"
                + " PREF_KEY_SHOW_VOLUME_CONTROL PREF_KEY_STATION_FONT_SIZE PREF_KEY_STATION_LAYOUT PREF_KEY_STREAM_QUALITY"
                + " PREF_KEY_SUPPRESS_CONTROLS PREF_KEY_SUPPRESS_FAVORITE_LQ_HQ PREF_KEY_SUPPRESS_SONG_SEARCH"
                + " PREF_KEY_SWAP_STATION_TITLE PREF_KEY_TITLE_PREVIEW PREF_KEY_TITLE_SIZE ADBLOCKER_XML_KEY").split(" ")) {
            // The key is the assertion message, so a failure names the missing preference.
            assertNotNull(key, settings.fragment.findPreference(key));
        }
        // every preference on the screen is changed to each of its values; the listeners of the
        // running app read them with their own types
        List<Preference> all = new ArrayList<>();
        // Flattened list of every preference on the screen, groups included.
        collect(settings.fragment.getPreferenceScreen(), all);
        // List preferences are set to each entry value in turn, volume preferences go through
        // their dialog, and two-state preferences are flipped once; any other type is left alone.
        for (Preference p : all) {
            if (p instanceof ListPreference) {
                for (CharSequence v : ((ListPreference) p).getEntryValues()) {
                    ((ListPreference) p).setValue(v.toString());
                    // Idling after each change lets the listeners of the running app handle it
                    // before the next value is set.
                    ShadowLooper.idleMainLooper();
                }
            } else if (p instanceof AdBlockSelectionPreferences && ((AdBlockSelectionPreferences) p).isVolume()) {
                click(settings, p.getKey());
                ((SeekBar) find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class)).setProgress(40);
                // The default of -1 makes a missing stored value fail the check.
                assertEquals(40, AppPreferences.getInt(p.getKey(), -1));
            } else if (p instanceof TwoStatePreference) {
                ((TwoStatePreference) p).setChecked(!((TwoStatePreference) p).isChecked());
                ShadowLooper.idleMainLooper();
            }
        }
        // After every switch has been flipped once, MainActivity's window must carry
        // FLAG_KEEP_SCREEN_ON, so the keep-screen-on change reached the running main screen.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // a theme change restarts the main screen
        while (shadowOf(main).getNextStartedActivity() != null) { }
        ((ListPreference) settings.fragment.findPreference("colorTheme")).setValue("1");
        // The loop above left colorTheme on its last entry value, "2", so setting "1" is a real
        // change and must start MainActivity again.
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the values the code compares against
        assertEquals("[1, 2, 3]", values(settings, "PREF_KEY_STREAM_QUALITY"));
        assertEquals("[Normal, Groß, Sehr groß]", values(settings, "PREF_KEY_TITLE_SIZE"));
        assertEquals("[1, 2]", values(settings, "colorTheme"));
        assertEquals("[1, 2, 3]", values(settings, "PREF_KEY_STATION_LAYOUT"));
        assertEquals("[1, 2, 3]", values(settings, "PREF_KEY_NOTIFICATION_LAYOUT"));

        // the up arrow returns
        ImageButton up = (ImageButton) find(settings.getWindow().getDecorView(), ImageButton.class);
        up.performClick();
        // Tapping up must finish the settings screen.
        assertTrue(settings.isFinishing());
    }

    /** Taps the preference's row in the settings list. */
    public static void click(SettingsActivity settings, String key) {
        // Items are matched by identity against findPreference, so a missing key clicks nothing.
        // The row is clicked with a null view, and the looper is idled so any dialog or picker the
        // tap opens is showing on return.
        ListView list = settings.fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == settings.fragment.findPreference(key)) list.performItemClick(null, i, 0);
        }
        ShadowLooper.idleMainLooper();
    }

    static String values(SettingsActivity settings, String key) {
        // Throws ClassCastException if the key belongs to something other than a ListPreference.
        return Arrays.toString(((ListPreference) settings.fragment.findPreference(key)).getEntryValues());
    }

    /** The picker's side of a picked document: its display name. */
    public static class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"Jingle.mp3"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Picks an option of the ad replacement on the screen, the MP3 picker answering with result; returns its summary there and after reopening. */
    private String[] chooseAdReplacement(SettingsActivity settings, int option, int result, InputStream file) {
        click(settings, "ADBLOCKER_XML_KEY");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        ShadowLooper.idleMainLooper();
        if (option == 2) {
            Uri mp3 = Uri.parse("content://documents/picked/4711");
            // Reading the URI through the content resolver yields the given stream, so each pick
            // needs a stream that has not been read yet.
            shadowOf(context.getContentResolver()).registerInputStream(mp3, file);
            Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
            shadowOf(settings).receiveResult(picker, result, new Intent().setData(mp3));
        } else if (option == 3) {
            // Only stations saved with AppPreferences.saveStation are offered; here that is Beta
            // alone.
            assertEquals(Arrays.asList("Beta"), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        }
        ShadowLooper.idleMainLooper();
        String shown = settings.fragment.findPreference("ADBLOCKER_XML_KEY").getSummary().toString();
        return new String[] {shown, openSettings(new Intent()).fragment.findPreference("ADBLOCKER_XML_KEY").getSummary().toString()};
    }

    @Test
    public void adReplacementIsStoredAndSummarisedForEachOption() {
        Robolectric.buildContentProvider(Documents.class).create("documents");
        // Granting read access keeps the MP3 path from stopping at a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Station beta = new Station("Beta", "http://beta/hq", true);
        beta.lqStreamUrl = "http://beta/lq";
        AppPreferences.saveStation(beta);
        // Quality "2" is expected to select Beta's lq URL, as checked at the end of this test.
        AppPreferences.setString("PREF_KEY_STREAM_QUALITY", "2");
        SettingsActivity settings = openSettings(new Intent());
        // Before any choice, the summary names Radio Swiss Pop as the replacement station.
        assertEquals("Werbung wird durch Radiosender ersetzt: Radio Swiss Pop",
                settings.fragment.findPreference("ADBLOCKER_XML_KEY").getSummary().toString());

        // the first MP3 pick is cancelled, the third cannot be read to the end, the last picks the same file again
        int[] options = {0, 1, 2, 2, 3, 2, 2};
        String[][] expected = {
                {"Nicht ersetzen", "Werbung wird nicht ersetzt"},
                {"Ersetzen mit Rauschen", "Werbung wird durch Rauschen ersetzt"},
                {"Ersetzen mit Rauschen", "Werbung wird durch Rauschen ersetzt"},
                {"Ersetzen mit MP3", "Werbung wird durch MP3 ersetzt: Jingle.mp3"},
                {"Ersetzen mit Radiosender", "Werbung wird durch Radiosender ersetzt: Beta"},
                {"Ersetzen mit Radiosender", "Werbung wird durch Radiosender ersetzt: Beta"},
                {"Ersetzen mit MP3", "Werbung wird durch MP3 ersetzt: Jingle.mp3"}};
        // Yields 1000 zero bytes, then throws IOException on every further read.
        InputStream unreadable = new InputStream() {
            int left = 1000;
            @Override public int read() throws IOException {
                if (left-- <= 0) throw new IOException("read error");
                return 0;
            }
        };
        for (int i = 0; i < options.length; i++) {
            // Only pick 2 is cancelled and only pick 5 gets the failing stream; every other call
            // gets a fresh 3000-byte stream, because a stream can be consumed only once.
            String[] summaries = chooseAdReplacement(settings, options[i], i == 2 ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    i == 5 ? unreadable : new ByteArrayInputStream(new byte[3000]));
            assertEquals(expected[i][0], AppPreferences.getString("PREF_KEY_ADBLOCKER_SELECTED_STRING", null));
            assertEquals(expected[i][1], summaries[0]);
            assertEquals(expected[i][1], summaries[1]);
        }
        // the copied file for the player, and the chosen station with the URL the quality setting selects
        File copy = new File(AppPreferences.getString("PREF_KEY_ADBLOCKER_MP3_FILE_PATH", ""));
        // 3000 bytes is the whole stream of the last pick, so the stored path points to a complete
        // copy.
        assertEquals(3000, copy.length());
        assertEquals("Beta", AppPreferences.getString("PREF_KEY_ADBLOCKER_STATION_NAME", null));
        assertEquals("http://beta/lq", AppPreferences.getString("PREF_KEY_ADBLOCKER_STATION_URL", null));
    }

    @Test
    public void bluetoothAutostartFollowsTheConnectPermissionAnswer() {
        SettingsActivity settings = openSettings(new Intent());
        TwoStatePreference autostart = (TwoStatePreference) settings.fragment.findPreference("PREF_KEY_BLUETOOTH_AUTOSTART");
        String[] connect = {Manifest.permission.BLUETOOTH_CONNECT};
        // Each round starts with the permission denied, so the tap always goes through the
        // request, and only the answer passed back differs.
        for (boolean grant : new boolean[] {false, true}) {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(connect);
            click(settings, "PREF_KEY_BLUETOOTH_AUTOSTART");
            // switched off at once, and the permission is asked for
            assertFalse(autostart.isChecked());
            // The default of true means a missing value fails the check, which requires that false
            // is actually stored.
            assertFalse(AppPreferences.getBoolean("PREF_KEY_BLUETOOTH_AUTOSTART", true));
            assertEquals("Ohne Bluetooth-Berechtigung ist kein Autostart möglich", ShadowToast.getTextOfLatestToast());
            ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
            assertEquals(Arrays.asList(connect), Arrays.asList(request.requestedPermissions));
            // The shadow's permission state is set to match the answer before it is delivered.
            if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(connect);
            settings.onRequestPermissionsResult(request.requestCode, connect,
                    new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            ShadowLooper.idleMainLooper();
            assertEquals(grant, autostart.isChecked());
            // The default !grant is the opposite of the expected value, so only a stored value
            // passes.
            assertEquals(grant, AppPreferences.getBoolean("PREF_KEY_BLUETOOTH_AUTOSTART", !grant));
        }
    }

    @Test
    public void backupCoversTheSettingsAndTheStationsStore() throws Exception {
        SettingsActivity settings = openSettings(new Intent());
        // One tap on keep-screen-on stores true, which the backup contents must show.
        click(settings, "PREF_KEY_KEEP_SCREEN_ON");
        // a change on the screen asks for a backup
        assertTrue(shadowOf(new BackupManager(context)).isDataChanged());
        AppPreferences.saveStation(new Station("Beta", "http://beta/hq", true));

        // Flushes pending SharedPreferences writes to disk before the XML files are read below.
        android.app.QueuedWork.waitToFinish(); // as the helpers do before they read the files
        MyBackupAgent agent = Robolectric.buildBackupAgent(MyBackupAgent.class).create().get();
        // Reflection reads the dispatcher's private helper map and each helper's preference file
        // names; every registered helper must be a SharedPreferencesBackupHelper, since
        // mPrefGroups is read from each one.
        java.lang.reflect.Field helpers = BackupHelperDispatcher.class.getDeclaredField("mHelpers");
        java.lang.reflect.Field groups = SharedPreferencesBackupHelper.class.getDeclaredField("mPrefGroups");
        helpers.setAccessible(true);
        groups.setAccessible(true);
        StringBuilder backedUp = new StringBuilder();
        for (Object helper : ((java.util.Map<?, ?>) helpers.get(agent.getDispatcher())).values()) {
            for (String name : (String[]) groups.get(helper)) {
                // Each group name maps to shared_prefs/<name>.xml in the app's data directory,
                // read as UTF-8.
                backedUp.append(new String(java.nio.file.Files.readAllBytes(
                        new File(context.getDataDir(), "shared_prefs/" + name + ".xml").toPath()), "UTF-8"));
            }
        }
        // The whole backed-up text is the message, so a failure shows what was covered.
        assertTrue(backedUp.toString(), backedUp.toString().contains("name=\"PREF_KEY_KEEP_SCREEN_ON\" value=\"true\""));
        // The saved station Beta must appear as a string entry in a backed-up file, so the station
        // store is part of the backup.
        assertTrue(backedUp.toString(), backedUp.toString().contains("<string name=\"Beta\">"));
    }
}
