/*
 * Drives MainActivity with a real MusicService bound. Two shadows replace the system's
 * media-session path: controller commands and skip calls are appended to the static received list,
 * and assertions compare that list. setUp resets the static singletons and preferences and writes
 * a three-station list file. Each test seeds preferences and favorites first, then calls start,
 * which binds the service, builds the activity and waits until the repository has built its list
 * and the media controller exists. publish and state push metadata and playback state from the
 * service side. The remaining helpers click views, open drawer items, answer dialogs, type on the
 * sleep-timer keypad and bind favorite rows.
 */
package com.av.android.radionator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static app.player.AppPreferences.*;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.os.*;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.*;
import android.widget.*;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.*;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.content.Intent;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.FileWriter;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.player.*;

/** The main window, its tabs and dialogs, driven through MainActivity with MusicService bound. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainWindowTest.SessionLink.class, MainWindowTest.ControlsLink.class})
public class MainWindowTest {
    /** What reached the service's media session from the activity's controller. */
    static final List<String> received = new ArrayList<>();

    /** The system's part: hands the controller's commands to the service's session (here recorded). */
    @Implements(MediaController.class)
    public static class SessionLink extends ShadowMediaController {
        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            // Records the command, plus ":" and the station-name extra when arguments are sent. A
            // command sent with arguments but no name records ":null"; one sent without arguments
            // records no suffix.
            received.add(command + (args == null ? "" : ":" + args.getString("COMMAND_CLICKED_STATION_BUNDLE_STATION_NAME")));
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class ControlsLink {
        /**
         * Skip calls from the transport controls are recorded as "next" and "previous".
         */
        @Implementation protected void skipToNext() { received.add("next"); }
        @Implementation protected void skipToPrevious() { received.add("previous"); }
    }

    final Application app = RuntimeEnvironment.getApplication();
    MusicService service;
    MainActivity activity;
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Singletons from an earlier test would carry its stations and controller. They are
        // cleared before init, and received is emptied for the same reason.
        AppPreferences.prefs = null;
        StationRepository.instance = null;
        MediaSessionHelper.mediaController = null;
        PlaylistDialog.instance = null;
        received.clear();
        AppPreferences.init(app);
        // Written before start so the repository reads these three stations. Two DE entries, one
        // CH entry and München's NoAds tag are what the country-count assertion later expects.
        try (FileWriter w = new FileWriter(app.getFilesDir() + "/" + AppPreferences.STATION_LIST_FILE)) {
            w.write("name=Zeta=name hqstream=http://stream.example/zeta=hqstream countryCode=ch=countryCode\n"
                    + "name=Radio München=name hqstream=http://stream.example/muc=hqstream countryCode=de=countryCode tags=NoAds=tags\n"
                    + "name=Alpha FM=name hqstream=http://stream.example/alpha=hqstream lqstream=http://stream.example/lq=lqstream countryCode=de=countryCode\n");
        }
    }

    @After
    public void tearDown() {
        // The codec and bitrate are static and set by one test, so they are reset to keep them out
        // of later tests' details line.
        RadioPlayer.codecName = "";
        RadioPlayer.bitrateLabel = "";
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times, 10 ms apart (about 3 s). Each round idles the main looper so
        // results posted from background threads are delivered. The final assert fails if the
        // condition still isn't met.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static Station favorite(String name, int position) {
        Station station = new Station(name, "http://stream.example/" + name, true);
        // The sort position orders the favorites grid: positions 1, 2 and 3 give Alpha FM, Zeta,
        // Radio München.
        station.sortPosition = position;
        saveStation(station);
        return station;
    }

    void start() throws Exception {
        service = AppStartTest.bindMusicService(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Both must hold before any click: the stations are loaded and the controller exists to
        // send commands.
        waitFor(() -> repo().listCreatedCount > 0 && MediaSessionHelper.mediaController != null);
    }

    /** The service publishes metadata; the system hands it to the activity's controller. */
    void publish(MediaMetadataCompat metadata) {
        // Setting the session's metadata alone doesn't reach the activity here. The controller's
        // shadow delivers the callback by hand, with the compat metadata unwrapped to the
        // framework type, and idling runs the resulting UI updates.
        service.mediaSession.setMetadata(metadata);
        ((ShadowMediaController) Shadow.extract(MediaSessionHelper.mediaController.getMediaController()))
                .executeOnMetadataChanged((MediaMetadata) metadata.getMediaMetadata());
        idle();
    }

    void state(int state) {
        // Position 0 and speed 1. Only the state value matters to the tests.
        service.mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(state, 0, 1).build());
        idle();
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    static Intent nextStarted() {
        // Pops the oldest recorded start. Calling it just to discard earlier starts ensures the
        // next call returns the start under test.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    StationRepository repo() {
        return StationRepository.getInstance(app);
    }

    static androidx.appcompat.app.AlertDialog latest() {
        // The appcompat AlertDialog, unlike the framework AlertDialog that the what's-new and
        // options dialogs are cast to.
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm(androidx.appcompat.app.AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    String clipboard() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void mainWindowTabsUpdateDialogCarModeAndTheme() throws Exception {
        // Page 1 must open from the stored last fragment. Version 0 differs from the text's
        // version, so "what's new" shows on start.
        setInt("LastFragment", 1);
        setInt("UPDATE_TEXT_VERSION", 0);
        setBoolean("PREF_KEY_KEEP_SCREEN_ON", true);
        setBoolean("PREF_KEY_COLOR_BARS", true);
        start();
        assertNotNull(activity.getSupportActionBar());
        assertEquals(1, ((ViewPager) view(R.id.container)).getCurrentItem());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimary), activity.getWindow().getStatusBarColor());

        // "what's new": the text's version (1) differs from the stored one; OK stores it
        AlertDialog whatsNew = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(whatsNew.isShowing());
        whatsNew.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, getInt("UPDATE_TEXT_VERSION", -1));

        // car mode hides the tabs and shows the car icon, which turns it off again
        setBoolean("PREF_KEY_CARMODE_ON_OFF", true);
        idle();
        assertEquals(View.GONE, view(R.id.tabs).getVisibility());
        // The car icon turns car mode off: the tabs return and the icon hides. Remove-tabs then
        // hides the tabs without car mode.
        click(R.id.toolbar_iv_carmode);
        assertEquals(View.VISIBLE, view(R.id.tabs).getVisibility());
        assertEquals(View.GONE, view(R.id.toolbar_iv_carmode).getVisibility());
        setBoolean("PREF_KEY_REMOVE_TABS", true);
        idle();
        assertEquals(View.GONE, view(R.id.tabs).getVisibility());

        // Discards earlier starts. A theme change must restart MainActivity with CLEAR_TASK.
        nextStarted();
        setString("colorTheme", "2");
        idle();
        Intent restart = nextStarted();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void playerPanelShowsServiceStateAndSendsControls() throws Exception {
        favorite("Alpha FM", 1);
        Station own = favorite("Mein Sender", 2);
        own.custom = true;
        saveStation(own);
        setBoolean("PREF_KEY_DISPLAY_SHOW_DETAILS", true);
        setString("PREF_KEY_BUFFER_TIME", "10");
        start();
        // Static values the details line reads after the country.
        RadioPlayer.codecName = "MP3";
        RadioPlayer.bitrateLabel = "128 kbit/s";
        publish(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "Alpha FM")
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "Artist - Song")
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, "1999").build());
        state(PlaybackStateCompat.STATE_BUFFERING);
        // The buffering state shows a dialog, and playing closes it.
        assertTrue(dialog().isShowing());
        state(PlaybackStateCompat.STATE_PLAYING);
        assertFalse(dialog().isShowing());
        // Alpha FM's country is DE. Its display name depends on the default locale, so it is
        // computed rather than written out.
        assertEquals("Alpha FM|Artist - Song|1999|" + new Locale("", "DE").getDisplayCountry() + ", MP3, 128 kbit/s",
                text(R.id.tvDisplayStationName) + "|" + text(R.id.tvDisplayStreamTitle) + "|" + text(R.id.tvDisplayYear) + "|" + text(R.id.tvDetails));
        assertEquals(R.drawable.ic_pause_white, shadowOf(((ImageView) view(R.id.DisplayPlayPause)).getDrawable()).getCreatedFromResId());

        // Clicked in this order, the buttons produce the received entries in the same order:
        // play/pause sends the clicked-station command without a name, and random sends its
        // command without arguments.
        for (int id : new int[] {R.id.DisplayPlayPause, R.id.DisplaySkipNext, R.id.DisplaySkipPrevious, R.id.DisplayPlayRandom}) {
            click(id);
        }
        assertEquals("[COMMAND_CLICKED_STATION:null, next, previous, COMMAND_PLAY_RANDOM_STATION]", received.toString());

        // Alpha FM is the current station and a favorite, so the toggle clears it and the icon
        // turns to the border.
        click(R.id.DisplayFavorite);
        assertFalse(repo().findStation("Alpha FM").favorite);
        assertEquals(R.drawable.ic_favorite_border_white, shadowOf(((ImageView) view(R.id.DisplayFavorite)).getDrawable()).getCreatedFromResId());

        SeekBar volume = (SeekBar) view(R.id.displayVolumeControl);
        volume.setProgress(40);
        // setProgress alone reports fromUser as false. Calling the listener with true imitates a
        // drag, which is what stores the volume.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 40, true);   // as dragged
        assertEquals(40, getInt("PREF_KEY_VOLUME_VALUE", -1));
        click(R.id.DisplayVolumeLow);
        assertEquals(0, volume.getProgress());
        click(R.id.DisplayVolumeHigh);
        assertEquals(100, getInt("PREF_KEY_VOLUME_VALUE", -1));
        assertEquals(100, volume.getProgress());

        // A long press on the stream title copies it to the clipboard.
        view(R.id.tvDisplayStreamTitle).performLongClick();
        assertEquals("Artist - Song", clipboard());

        // a station without a country: the details line starts with the codec
        publish(new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "Mein Sender").build());
        // Advances the clock 2 s so any delayed refresh of the details line runs before it is
        // read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("MP3, 128 kbit/s", text(R.id.tvDetails));
    }

    @Test
    public void stationsTabListSearchCountryFilterAndRows() throws Exception {
        Station own = favorite("Mein Sender", 1);
        own.custom = true;
        saveStation(own);
        start();
        StationsFragment tab = StationsFragment.instance;
        StationAdapter adapter = tab.adapter;
        GridView grid = tab.getView().findViewById(R.id.stations_list);
        // The stations are sorted by name. The fast-scroll sections are their first letters, so
        // section 2 ("R") starts at position 2 and position 3 (Zeta) lies in section 3.
        assertEquals("[Alpha FM, Mein Sender, Radio München, Zeta]", names(adapter.shownStations));
        assertEquals("[A, M, R, Z]", Arrays.toString(adapter.getSections()));   // the fast-scroll letters
        assertEquals(2, adapter.getPositionForSection(2));
        assertEquals(3, adapter.getSectionForPosition(3));

        // The click listeners sit on the card view inside the row.
        View alpha = adapter.getView(0, null, grid).findViewById(R.id.all_stations_card_view);
        alpha.performClick();
        assertEquals("[COMMAND_CLICKED_STATION:Alpha FM]", received.toString());
        alpha.findViewById(R.id.ivFavorite).performClick();
        // Station state is stored as JSON under the station's name.
        assertTrue(AppPreferences.stationPrefs.getString("Alpha FM", "").contains("\"favorite\":true"));
        alpha.performLongClick();
        // Alpha FM isn't custom, so its edit dialog hides OK. The custom Mein Sender in row 1 can
        // be edited and saves the new URL.
        assertEquals(View.GONE, latest().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        adapter.getView(1, null, grid).findViewById(R.id.all_stations_card_view).performLongClick();
        ((TextView) latest().findViewById(R.id.etStreamUrl)).setText("http://stream.example/own2");
        confirm(latest());
        assertEquals("http://stream.example/own2", repo().findStation("Mein Sender").streamUrl);

        // the toolbar search folds umlauts; its X first clears, then closes
        activity.searchView.setIconified(false);
        // "muenchen" finds "Radio München" because umlauts are folded. waitFor is used as
        // filtering completes later.
        activity.searchView.setQuery("muenchen", false);
        waitFor(() -> adapter.getCount() == 1);
        assertEquals("[Radio München]", names(adapter.shownStations));
        View close = activity.searchView.findViewById(R.id.search_close_btn);
        // The first X press clears the query, bringing back all 4 stations. The second press
        // iconifies the search.
        close.performClick();
        waitFor(() -> adapter.getCount() == 4);
        close.performClick();
        assertTrue(activity.searchView.isIconified());

        // the filter label opens the country dialog with counts; picking a country filters the list
        tab.filterLabel.performClick();
        StringBuilder counts = new StringBuilder();
        for (CountryAdapter.CountryItem item : tab.filterPanel.adapter.countries) {
            counts.append(item.countryCode).append('=').append(item.stationCount).append(' ');
        }
        // Counts: all 4, no-ads 1 (München), DE 2 (Alpha FM, München), CH 1 (Zeta). Mein Sender
        // has no country and counts only under all.
        assertEquals("COUNTRY_CODE_SHOW_ALL=4 COUNTRY_CODE_SHOW_ONLY_NO_AD_STATIONS=1 DE=2 CH=1 ", counts.toString());
        assertTrue(tab.filterPanel.dialog.isShowing());
        // Row 2 is DE. The grid serves only as the parent the row is made under.
        tab.filterPanel.adapter.getView(2, null, grid).performClick();
        idle();
        assertFalse(tab.filterPanel.dialog.isShowing());
        assertEquals("[Alpha FM, Radio München]", names(adapter.shownStations));
        assertTrue(tab.filterLabel.getText().toString().contains(new Locale("", "DE").getDisplayCountry()));
    }

    @Test
    public void favoritesGridRowsOptionsAndDrag() throws Exception {
        setInt("LastFragment", 1);
        setString("PREF_KEY_NUM_FAVORITE_COLUMNS", "3");
        setBoolean("PREF_KEY_TITLE_PREVIEW", true);
        // The last station is set, so start resumes it; the stored genre becomes its title
        // preview.
        setString("LastStationName", "Alpha FM");
        Station alpha = favorite("Alpha FM", 1);
        alpha.genre = "Artist - Song";
        saveStation(alpha);
        favorite("Zeta", 2);
        favorite("Radio München", 3);
        start();
        assertEquals("[COMMAND_CLICKED_STATION:Alpha FM]", received.toString());   // the last station resumes
        received.clear();
        FavoritesFragment tab = FavoritesFragment.instance;
        FavoriteStationAdapter adapter = tab.adapter;
        RecyclerView list = tab.recyclerView;
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(View.GONE, tab.getView().findViewById(R.id.HelpTextNoFavorite).getVisibility());
        assertEquals("[Alpha FM, Zeta, Radio München]", names(adapter.stations));

        // the current station is marked, its HQ stream in bold; the title preview shows
        FavoriteStationAdapter.StationViewHolder row = row(adapter, list, 0);
        assertEquals("Artist - Song", row.titleView.getText().toString());
        // The current station's HQ label is bold and its LQ label hidden.
        assertEquals(Typeface.BOLD, row.highQualityView.getTypeface().getStyle());
        assertEquals(View.INVISIBLE, row.lowQualityView.getVisibility());
        assertEquals(View.VISIBLE, row.logoView.getVisibility());
        row.layout.performClick();
        assertEquals("[COMMAND_CLICKED_STATION:Alpha FM]", received.toString());

        // layout 2 shows no logo, layout 3 only logos; car mode uses two columns
        setString("PREF_KEY_STATION_LAYOUT", "2");
        idle();
        // Layout 2 hides the logo and layout 3 gives it zero width; car mode forces two columns.
        // Car mode and layout 1 are reset before the options.
        assertEquals(View.GONE, row(adapter, list, 0).logoView.getVisibility());
        setString("PREF_KEY_STATION_LAYOUT", "3");
        idle();
        assertEquals(0, row(adapter, list, 0).logoView.getLayoutParams().width);
        setBoolean("PREF_KEY_CARMODE_ON_OFF", true);
        idle();
        assertEquals(2, ((GridLayoutManager) tab.recyclerView.getLayoutManager()).getSpanCount());
        setBoolean("PREF_KEY_CARMODE_ON_OFF", false);
        setString("PREF_KEY_STATION_LAYOUT", "1");
        idle();

        // options: nickname (refused when it names another station), e-mail report, details, remove
        for (String nickname : new String[] {"Zeta", "Alpha"}) {
            option(row, 1);
            ((TextView) latest().findViewById(R.id.etNickName)).setText(nickname);
            confirm(latest());
        }
        assertEquals("Alpha", repo().findStation("Alpha FM").nickname);
        assertEquals(null, repo().findStation("Zeta").nickname);
        nextStarted();
        // Option 2 mails a report naming the station, option 3 shows details, and option 0 removes
        // it from the favorites.
        option(row, 2);
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Alpha FM"));
        option(row, 3);
        assertTrue(latest().isShowing());
        option(row, 0);
        assertEquals("[Zeta, Radio München]", names(adapter.stations));

        // drag Radio München before Zeta: the new order is saved
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) field(ItemTouchHelper.class, tab.itemTouchHelper, "mCallback");
        // Measuring and laying out the list first creates holders for positions 0 and 1; without
        // layout the lookup returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 900, 900);
        drag.onMove(list, list.findViewHolderForAdapterPosition(1), list.findViewHolderForAdapterPosition(0));
        drag.clearView(list, list.findViewHolderForAdapterPosition(0));
        idle();
        assertEquals("[Radio München, Zeta]", names(repo().favorites));

        // under two favorites the fragment rebuilds itself; with none it shows the help text
        option(row(adapter, list, 0), 0);
        option(row(adapter, list, 0), 0);
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.HelpTextNoFavorite).getVisibility());

        // a favorites page closed before its view was ever made has no title preview to stop
        FavoritesFragment unseen = new FavoritesFragment();
        // The fragment is held at CREATED, so it never makes a view. Removing it must complete
        // without throwing.
        activity.getSupportFragmentManager().beginTransaction().add(unseen, "unseen")
                .setMaxLifecycle(unseen, androidx.lifecycle.Lifecycle.State.CREATED).commitNow();
        activity.getSupportFragmentManager().beginTransaction().remove(unseen).commitNow();
    }

    @Test
    public void detailsCoverSwipeLyricsLinkAndSongHistory() throws Exception {
        setInt("LastFragment", 0);
        // Added before start so the song-history dialog lists one entry.
        PlaylistDialog.getInstance().adapter.entries.add(new PlaylistDialog.PlaylistEntry("12:00", "Alpha FM", "Artist - Song"));
        start();
        View tab = DetailsFragment.instance.getView();
        publish(new MediaMetadataCompat.Builder().putString("COVER_LOADED", "1")
                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)).build());
        ImageView cover = tab.findViewById(R.id.fragment_details_cover_view);
        assertEquals(3, ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight());
        // Moving left (300 to 0) skips to the next station, and moving right skips to the previous
        // one.
        swipe(cover, 300, 0);
        swipe(cover, 0, 300);
        assertEquals("[next, previous]", received.toString());

        // Setting a lyrics URL shows the link, and clicking it opens that URL.
        setString("PREF_KEY_LYRICS_URL", "https://lyrics.example/song");
        idle();
        View lyrics = tab.findViewById(R.id.fragment_details_open_lyrics_link);
        assertEquals(View.VISIBLE, lyrics.getVisibility());
        lyrics.performClick();
        assertEquals("https://lyrics.example/song", nextStarted().getDataString());

        View history = tab.findViewById(R.id.fragment_details_liederliste);
        assertEquals(View.VISIBLE, history.getVisibility());
        history.performClick();
        Dialog playlist = PlaylistDialog.getInstance().dialog;
        assertEquals(1, ((ListView) playlist.findViewById(R.id.playlist_list_view)).getAdapter().getCount());
        playlist.findViewById(R.id.copyToScratch).performClick();
        // Copied entries are time and title, without the station.
        assertEquals("12:00 Artist - Song\n", clipboard());
        playlist.findViewById(R.id.deletePlaylist).performClick();
        // Deleting leaves one entry with an empty title.
        assertEquals("", PlaylistDialog.getInstance().adapter.getItem(0).title);
        playlist.findViewById(R.id.closeButton).performClick();
        assertFalse(playlist.isShowing());
    }

    static void swipe(View view, float fromX, float toX) {
        // Down and up share one timestamp with no moves in between; the horizontal distance alone
        // makes the swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void drawerAddStationSleepTimerAndScreens() throws Exception {
        start();
        nav(R.id.navigation_drawer_add_station);
        androidx.appcompat.app.AlertDialog add = latest();
        TextView name = add.findViewById(R.id.etName);
        // The same dialog stays open on errors. An empty name is refused, then a duplicate name,
        // then "Mein Sender" is saved as a custom favorite.
        confirm(add);
        assertEquals(activity.getString(R.string.ToastMessageStationNameEmpty), message());
        name.setText("Alpha FM");
        ((TextView) add.findViewById(R.id.etStreamUrl)).setText("http://stream.example/mine");
        confirm(add);
        assertEquals(activity.getString(R.string.ErrorMessageAddStationNameDuplicate), message());
        name.setText("Mein Sender");
        confirm(add);
        assertFalse(add.isShowing());
        Station mine = repo().findStation("Mein Sender");
        assertTrue(mine.custom && mine.favorite);

        // sleep timer: "always start with timer" and cancel; the keypad and OK start the toolbar countdown
        nav(R.id.navigation_drawer_sleep_timer);
        // Ticking "always start" and cancelling closes the dialog without a timer.
        dialog().findViewById(R.id.checkboxAlwaysStartwithTimer).performClick();
        dialog().findViewById(R.id.sleep_timer_cancel).performClick();
        assertFalse(dialog().isShowing());
        assertEquals(null, activity.sleepTimer);
        sleepTimer("45");
        // Either 44 or 45 minutes may show, depending on whether the clock has moved past the
        // first second.
        assertTrue(text(R.id.toolbar_tv_sleep_timer).matches("4[45]:[0-5]\\d"));
        // Running 45 minutes ends the timer: playback is paused through the session, and the label
        // hides.
        ShadowLooper.idleMainLooper(45, TimeUnit.MINUTES);
        assertTrue(received.contains("COMMAND_PAUSE_FROM_SLEEP_TIMER"));
        assertEquals(View.GONE, view(R.id.toolbar_tv_sleep_timer).getVisibility());
        // with the option set, playback starts the timer; the toolbar countdown opens the dialog, delete stops it
        state(PlaybackStateCompat.STATE_PLAYING);
        assertTrue(text(R.id.toolbar_tv_sleep_timer).matches("4[45]:[0-5]\\d"));
        click(R.id.toolbar_tv_sleep_timer);
        dialog().findViewById(R.id.sleep_timer_delete).performClick();
        assertEquals(View.GONE, view(R.id.toolbar_tv_sleep_timer).getVisibility());
        assertEquals(null, activity.sleepTimer);

        // The drawer item toggles car mode each time.
        nav(R.id.navigation_drawer_automode_on_off);
        assertTrue(isCarModeOn());
        nav(R.id.navigation_drawer_automode_on_off);
        assertFalse(isCarModeOn());

        nextStarted();
        // The rate item first opens the market link.
        nav(R.id.navigation_drawer_rate_app);
        assertEquals("market://details?id=" + app.getPackageName(), nextStarted().getDataString());
        // without a store the web link opens in the browser
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checks on, Robolectric throws for an intent nothing resolves. The market
        // link then fails, and the app falls back to the web link the fake browser resolves. The
        // checks are turned off after so later starts aren't checked.
        shadowOf(app).checkActivities(true);
        nav(R.id.navigation_drawer_rate_app);
        assertEquals(web.getDataString(), nextStarted().getDataString());
        shadowOf(app).checkActivities(false);
        int[] items = {R.id.navigation_drawer_settings, R.id.navigation_drawer_ereignis_log, R.id.navigation_drawer_email,
                R.id.navigation_drawer_anleitung, R.id.navigation_drawer_equalizer, R.id.navigation_drawer_alarm_clock};
        Class<?>[] screens = {SettingsActivity.class, EreignisLogActivity.class, EmailActivity.class,
                AnleitungActivity.class, EqualizerActivity.class, AlarmClock.class};
        // Each drawer item starts its screen, matched by class name at the same index.
        for (int i = 0; i < items.length; i++) {
            nav(items[i]);
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
        nav(R.id.navigation_drawer_beenden);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesSearchThenDrawerThenLeavesOnSecondPressAndIntents() throws Exception {
        start();
        DrawerLayout drawer = (DrawerLayout) view(R.id.drawer_layout);
        ArrayList<View> hamburger = new ArrayList<>();
        view(R.id.toolbar).findViewsWithText(hamburger, activity.getString(R.string.navigation_drawer_open), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The hamburger has no id and is found by its content description.
        hamburger.get(0).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.searchView.setIconified(false);
        // Back closes the search first and leaves the drawer open. The next Back closes the
        // drawer, and the next shows the close tip.
        activity.onBackPressed();
        assertTrue(activity.searchView.isIconified());
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.TipCloseApp), ShadowToast.getTextOfLatestToast());
        // After 2 s the tip's window has passed, so Back shows the tip again without leaving. A
        // second Back within the window finishes the activity.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // A voice search intent is written to the event log preferences.
        controller.newIntent(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "Alpha FM"));
        assertTrue(app.getSharedPreferences("EREIGNIS_LOG_FILE_NAME", 0).getAll().toString().contains("Voice search"));
        controller.newIntent(new Intent("HOME_SCREEN_WIDGET_INTENT_2"));
        // The second widget intent sends the task to the back.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    static void settle(DrawerLayout drawer) {
        for (int frame = 0; frame < 10; frame++) {   // the drawer slides as it is drawn
            // Each 100 ms frame lets computeScroll advance the slide; 10 frames give the drawer 1
            // s.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    @Test
    public void sleepTimerTakesOneTo1440MinutesAndRefusesEmptyOrWrongInput() throws Exception {
        start();
        // Refused: 0, 1441 (above 24 hours), empty, and a number too large for an int. Each must
        // leave no timer and show the error toast.
        for (String refused : new String[] {"0", "1441", "", "99999999999"}) {
            ShadowToast.reset();
            assertEquals(null, sleepTimer(refused));
            assertEquals(activity.getString(R.string.ToastMessageWrongSleepTimer), ShadowToast.getTextOfLatestToast());
        }
        assertNotNull(sleepTimer("1440"));
        // 1440 minutes shows as hours:minutes:seconds, starting at 24:00:00 or just below.
        assertTrue(text(R.id.toolbar_tv_sleep_timer).matches("2[34]:[0-5]\\d:[0-5]\\d"));
        assertNotNull(sleepTimer("1"));
        assertTrue(text(R.id.toolbar_tv_sleep_timer).matches("0[01]:[0-5]\\d"));
        // Only accepted input is stored, so the last value, 1, remains.
        assertEquals(1, getInt("PREF_KEY_SLEEP_TIMER_VALUE", 0));
    }

    /** Types the minutes on the sleep-timer keypad and presses OK. */
    CountDownTimer sleepTimer(String minutes) {
        nav(R.id.navigation_drawer_sleep_timer);
        Dialog dialog = dialog();
        // "C" clears the keypad first, so digits from an earlier use don't join the new ones.
        key(dialog, "C");
        for (char digit : minutes.toCharArray()) {
            key(dialog, String.valueOf(digit));
        }
        dialog.findViewById(R.id.sleep_timer_ok).performClick();
        idle();
        // Null when the input was refused.
        return activity.sleepTimer;
    }

    void nav(int item) {
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    static String message() {
        return ((TextView) latest().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses the sleep-timer key with that label. */
    static void key(Dialog dialog, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Text search matches substrings, so only a view whose text equals the label exactly and
        // has a click listener counts as the key. The test fails if none is found.
        dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(label) && view.hasOnClickListeners()) {
                view.performClick();
                return;
            }
        }
        fail(label);
    }

    static FavoriteStationAdapter.StationViewHolder row(FavoriteStationAdapter adapter, RecyclerView list, int position) {
        // A fresh holder bound to the position doesn't depend on the list's layout.
        FavoriteStationAdapter.StationViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    static void option(FavoriteStationAdapter.StationViewHolder row, int item) {
        row.moreButton.performClick();
        // Clicks the options list entry by index: 0 removes, 1 sets a nickname, 2 mails a report,
        // 3 shows details.
        shadowOf((AlertDialog) dialog()).clickOnItem(item);
        idle();
    }

    static Object field(Class<?> type, Object owner, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        // Lets the private field be read.
        field.setAccessible(true);
        return field.get(owner);
    }

    static String names(List<Station> stations) {
        List<String> names = new ArrayList<>();
        for (Station station : stations) {
            names.add(station.name);
        }
        // Gives the "[a, b]" form the assertions compare against.
        return names.toString();
    }
}
