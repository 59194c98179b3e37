package com.av.android.radionator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ListView;
import com.google.android.material.navigation.NavigationView;
import android.app.SearchManager;
import android.provider.MediaStore;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaController;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.player.AppPreferences;
import app.player.CountryAdapter;
import app.player.DetailsFragment;
import app.player.FavoriteStationAdapter;
import app.player.FavoritesFragment;
import app.player.StationAdapter;
import app.player.StationsFragment;
import app.player.MediaSessionHelper;
import app.player.PlaylistDialog;
import app.player.RadioPlayer;
import app.player.Station;
import app.player.StationRepository;

/** Issue 5: the main window, its tabs and dialogs, driven through MainActivity with MusicService bound. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainWindowTest.SessionLink.class, MainWindowTest.ControlsLink.class})
public class MainWindowTest {
    /** What reached the service's media session from the activity's controller. */
    static final List<String> received = new ArrayList<>();

    /** The system's part: hands the controller's commands to the session (here they are recorded). */
    @Implements(MediaController.class)
    public static class SessionLink extends ShadowMediaController {
        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            received.add(command + (args == null ? "" : ":" + args.getString("COMMAND_CLICKED_STATION_BUNDLE_STATION_NAME")));
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class ControlsLink {
        @Implementation protected void skipToNext() { received.add("next"); }
        @Implementation protected void skipToPrevious() { received.add("previous"); }
        @Implementation protected void stop() { received.add("stop"); }
    }

    final Application app = RuntimeEnvironment.getApplication();
    MusicService service;
    MainActivity activity;
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppPreferences.prefs = null;
        StationRepository.instance = null;
        MediaSessionHelper.mediaController = null;
        PlaylistDialog.instance = null;
        received.clear();
        AppPreferences.init(app);
        try (FileWriter w = new FileWriter(app.getFilesDir() + "/" + AppPreferences.STATION_LIST_FILE)) {
            w.write("name=Zeta=name hqstream=http://stream.example/zeta=hqstream countryCode=ch=countryCode\n"
                    + "name=Radio München=name hqstream=http://stream.example/muc=hqstream countryCode=de=countryCode tags=NoAds=tags\n"
                    + "name=Alpha FM=name hqstream=http://stream.example/alpha=hqstream lqstream=http://stream.example/alpha-lq=lqstream countryCode=de=countryCode\n");
        }
    }

    @After
    public void tearDown() {
        RadioPlayer.codecName = "";
        RadioPlayer.bitrateLabel = "";
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Saves a favorite at the given list position (the stations tab's star does the same). */
    static Station favorite(String name, String url, int position) {
        Station station = new Station(name, url, true);
        station.sortPosition = position;
        AppPreferences.saveStation(station);
        return station;
    }

    MainActivity start() throws Exception {
        service = AppStartTest.bindMusicService(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        StationRepository repository = StationRepository.getInstance(app);
        waitFor(() -> repository.listCreatedCount > 0 && MediaSessionHelper.mediaController != null);
        return activity;
    }

    /** The service publishes metadata; the system hands it to the activity's controller. */
    void publish(MediaMetadataCompat metadata) {
        service.mediaSession.setMetadata(metadata);
        ((ShadowMediaController) Shadow.extract(MediaSessionHelper.mediaController.getMediaController()))
                .executeOnMetadataChanged((MediaMetadata) metadata.getMediaMetadata());
        idle();
    }

    void state(int state) {
        service.mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(state, 0, 1).build());
        idle();
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void job1_mainWindowTabsUpdateDialogCarModeAndTheme() throws Exception {
        AppPreferences.setInt("LastFragment", 1);
        AppPreferences.setInt("UPDATE_TEXT_VERSION", 0);
        AppPreferences.setBoolean("PREF_KEY_KEEP_SCREEN_ON", true);
        AppPreferences.setBoolean("PREF_KEY_COLOR_BARS", true);
        start();
        assertNotNull(activity.getSupportActionBar());
        assertEquals(1, ((ViewPager) view(R.id.container)).getCurrentItem());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimary), activity.getWindow().getStatusBarColor());

        // "what's new": the update text's version (1) differs from the stored one; OK stores it
        android.app.AlertDialog whatsNew = (android.app.AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(whatsNew.isShowing());
        whatsNew.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, AppPreferences.getInt("UPDATE_TEXT_VERSION", -1));

        // car mode hides the tabs and shows the car icon, which turns it off again
        AppPreferences.setBoolean("PREF_KEY_CARMODE_ON_OFF", true);
        idle();
        assertEquals(View.GONE, view(R.id.tabs).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.toolbar_iv_carmode).getVisibility());
        view(R.id.toolbar_iv_carmode).performClick();
        idle();
        assertEquals(View.VISIBLE, view(R.id.tabs).getVisibility());
        assertEquals(View.GONE, view(R.id.toolbar_iv_carmode).getVisibility());
        AppPreferences.setBoolean("PREF_KEY_REMOVE_TABS", true);
        idle();
        assertEquals(View.GONE, view(R.id.tabs).getVisibility());

        // a new theme restarts the window
        nextStarted();
        AppPreferences.setString("colorTheme", "2");
        idle();
        Intent restart = nextStarted();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void job2_playerPanelShowsServiceStateAndSendsControls() throws Exception {
        favorite("Alpha FM", "http://stream.example/alpha", 1);
        AppPreferences.setBoolean("PREF_KEY_DISPLAY_SHOW_DETAILS", true);
        AppPreferences.setString("PREF_KEY_BUFFER_TIME", "10");
        start();
        RadioPlayer.codecName = "MP3";
        RadioPlayer.bitrateLabel = "128 kbit/s";
        publish(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "Alpha FM")
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "Artist - Song")
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, "1999").build());
        state(PlaybackStateCompat.STATE_BUFFERING);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        state(PlaybackStateCompat.STATE_PLAYING);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Alpha FM", text(R.id.tvDisplayStationName));
        assertEquals("Artist - Song", text(R.id.tvDisplayStreamTitle));
        assertEquals("1999", text(R.id.tvDisplayYear));
        assertEquals(new Locale("", "DE").getDisplayCountry() + ", MP3, 128 kbit/s", text(R.id.tvDetails));
        assertEquals(R.drawable.ic_pause_white, shadowOf(((ImageView) view(R.id.DisplayPlayPause)).getDrawable()).getCreatedFromResId());

        for (int id : new int[] {R.id.DisplayPlayPause, R.id.DisplaySkipNext, R.id.DisplaySkipPrevious, R.id.DisplayPlayRandom}) {
            view(id).performClick();
        }
        assertEquals("[COMMAND_CLICKED_STATION:null, next, previous, COMMAND_PLAY_RANDOM_STATION]", received.toString());

        view(R.id.DisplayFavorite).performClick();
        idle();
        assertFalse(StationRepository.getInstance(app).findStation("Alpha FM").favorite);
        assertEquals(R.drawable.ic_favorite_border_white, shadowOf(((ImageView) view(R.id.DisplayFavorite)).getDrawable()).getCreatedFromResId());

        view(R.id.DisplayVolumeLow).performClick();
        idle();
        assertEquals(0, ((SeekBar) view(R.id.displayVolumeControl)).getProgress());
        view(R.id.DisplayVolumeHigh).performClick();
        idle();
        assertEquals(100, AppPreferences.getInt("PREF_KEY_VOLUME_VALUE", -1));
        assertEquals(100, ((SeekBar) view(R.id.displayVolumeControl)).getProgress());

        view(R.id.tvDisplayStreamTitle).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Artist - Song", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void job3_stationsTabListSearchCountryFilterAndRows() throws Exception {
        Station own = favorite("Mein Sender", "http://stream.example/own", 1);
        own.custom = true;
        AppPreferences.saveStation(own);
        start();
        StationsFragment tab = StationsFragment.instance;
        StationAdapter adapter = tab.adapter;
        GridView grid = tab.getView().findViewById(R.id.stations_list);
        assertEquals("[Alpha FM, Mein Sender, Radio München, Zeta]", names(adapter));
        assertEquals("[A, M, R, Z]", Arrays.toString(adapter.getSections()));   // fast-scroll letters
        assertEquals(2, adapter.getPositionForSection(2));

        View alpha = adapter.getView(0, null, grid);
        alpha.findViewById(R.id.all_stations_card_view).performClick();
        assertEquals("[COMMAND_CLICKED_STATION:Alpha FM]", received.toString());
        alpha.findViewById(R.id.ivFavorite).performClick();
        idle();
        assertTrue(AppPreferences.stationPrefs.getString("Alpha FM", "").contains("\"favorite\":true"));
        alpha.findViewById(R.id.all_stations_card_view).performLongClick();
        androidx.appcompat.app.AlertDialog details = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, details.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        adapter.getView(1, null, grid).findViewById(R.id.all_stations_card_view).performLongClick();
        androidx.appcompat.app.AlertDialog edit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.etStreamUrl)).setText("http://stream.example/own2");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://stream.example/own2", StationRepository.getInstance(app).findStation("Mein Sender").streamUrl);

        // the toolbar search folds umlauts; its X first clears, then closes
        activity.searchView.setIconified(false);
        activity.searchView.setQuery("muenchen", false);
        waitFor(() -> adapter.getCount() == 1);
        assertEquals("[Radio München]", names(adapter));
        View close = activity.searchView.findViewById(R.id.search_close_btn);
        close.performClick();
        waitFor(() -> adapter.getCount() == 4);
        close.performClick();
        assertTrue(activity.searchView.isIconified());

        // the filter label opens the country dialog with counts; picking a country filters the list
        tab.filterLabel.performClick();
        CountryAdapter countries = tab.filterPanel.adapter;
        StringBuilder counts = new StringBuilder();
        for (CountryAdapter.CountryItem item : countries.countries) {
            counts.append(item.countryCode).append('=').append(item.stationCount).append(' ');
        }
        assertEquals("COUNTRY_CODE_SHOW_ALL=4 COUNTRY_CODE_SHOW_ONLY_NO_AD_STATIONS=1 DE=2 CH=1 ", counts.toString());
        assertTrue(tab.filterPanel.dialog.isShowing());
        countries.getView(2, null, grid).performClick();
        idle();
        assertFalse(tab.filterPanel.dialog.isShowing());
        assertEquals("[Alpha FM, Radio München]", names(adapter));
        assertTrue(tab.filterLabel.getText().toString().contains(new Locale("", "DE").getDisplayCountry()));
    }

    @Test
    public void job4_favoritesGridRowsOptionsAndDrag() throws Exception {
        AppPreferences.setInt("LastFragment", 1);
        AppPreferences.setString("PREF_KEY_NUM_FAVORITE_COLUMNS", "3");
        AppPreferences.setBoolean("PREF_KEY_TITLE_PREVIEW", true);
        AppPreferences.setString("LastStationName", "Alpha FM");
        Station alpha = favorite("Alpha FM", "http://stream.example/alpha", 1);
        alpha.genre = "Artist - Song";
        AppPreferences.saveStation(alpha);
        favorite("Zeta", "http://stream.example/zeta", 2);
        favorite("Radio München", "http://stream.example/muc", 3);
        start();
        assertEquals("[COMMAND_CLICKED_STATION:Alpha FM]", received.toString());   // the last station resumes
        received.clear();
        FavoritesFragment tab = FavoritesFragment.instance;
        FavoriteStationAdapter adapter = tab.adapter;
        RecyclerView list = tab.recyclerView;
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(View.GONE, tab.getView().findViewById(R.id.HelpTextNoFavorite).getVisibility());
        assertEquals("[Alpha FM, Zeta, Radio München]", names(adapter.stations));

        // the current station is marked, with its HQ stream in bold; the preview shows its title
        FavoriteStationAdapter.StationViewHolder row = row(adapter, list, 0);
        assertEquals("Artist - Song", row.titleView.getText().toString());
        assertEquals(Typeface.BOLD, row.highQualityView.getTypeface().getStyle());
        assertEquals(View.INVISIBLE, row.lowQualityView.getVisibility());
        assertEquals(View.VISIBLE, row.logoView.getVisibility());
        row.layout.performClick();
        assertEquals("[COMMAND_CLICKED_STATION:Alpha FM]", received.toString());

        // layout 2 shows no logo, layout 3 only logos; car mode uses two columns
        AppPreferences.setString("PREF_KEY_STATION_LAYOUT", "2");
        idle();
        assertEquals(View.GONE, row(adapter, list, 0).logoView.getVisibility());
        AppPreferences.setString("PREF_KEY_STATION_LAYOUT", "3");
        idle();
        assertEquals(0, row(adapter, list, 0).logoView.getLayoutParams().width);
        AppPreferences.setBoolean("PREF_KEY_CARMODE_ON_OFF", true);
        idle();
        assertEquals(2, ((GridLayoutManager) tab.recyclerView.getLayoutManager()).getSpanCount());
        AppPreferences.setBoolean("PREF_KEY_CARMODE_ON_OFF", false);
        AppPreferences.setString("PREF_KEY_STATION_LAYOUT", "1");
        idle();

        // options: nickname (refused when it names another station), e-mail report, details, remove
        option(row, 1);
        androidx.appcompat.app.AlertDialog nickname = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) nickname.findViewById(R.id.etNickName)).setText("Zeta");
        nickname.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(null, StationRepository.getInstance(app).findStation("Alpha FM").nickname);
        option(row, 1);
        nickname = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) nickname.findViewById(R.id.etNickName)).setText("Alpha");
        nickname.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Alpha", StationRepository.getInstance(app).findStation("Alpha FM").nickname);
        nextStarted();
        option(row, 2);
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Alpha FM"));
        option(row, 3);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        option(row, 0);
        assertEquals("[Zeta, Radio München]", names(adapter.stations));

        // drag Radio München before Zeta: the new order is saved
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) field(ItemTouchHelper.class, tab.itemTouchHelper, "mCallback");
        list.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 900, 900);
        drag.onMove(list, list.findViewHolderForAdapterPosition(1), list.findViewHolderForAdapterPosition(0));
        drag.clearView(list, list.findViewHolderForAdapterPosition(0));
        idle();
        assertEquals("[Radio München, Zeta]", names(StationRepository.getInstance(app).favorites));

        // with fewer than two favorites the fragment rebuilds itself; with none it shows the help text
        option(row(adapter, list, 0), 0);
        option(row(adapter, list, 0), 0);
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.HelpTextNoFavorite).getVisibility());
    }

    @Test
    public void job5_detailsCoverSwipeLyricsLinkAndSongHistory() throws Exception {
        AppPreferences.setInt("LastFragment", 0);
        PlaylistDialog.getInstance().adapter.entries.add(new PlaylistDialog.PlaylistEntry("12:00", "Alpha FM", "Artist - Song"));
        start();
        View tab = DetailsFragment.instance.getView();
        publish(new MediaMetadataCompat.Builder().putString("COVER_LOADED", "1")
                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)).build());
        ImageView cover = tab.findViewById(R.id.fragment_details_cover_view);
        assertEquals(3, ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight());
        swipe(cover, 300, 0);
        swipe(cover, 0, 300);
        assertEquals("[next, previous]", received.toString());

        AppPreferences.setString("PREF_KEY_LYRICS_URL", "https://lyrics.example/song");
        idle();
        TextView lyrics = tab.findViewById(R.id.fragment_details_open_lyrics_link);
        assertEquals(View.VISIBLE, lyrics.getVisibility());
        lyrics.performClick();
        assertEquals("https://lyrics.example/song", nextStarted().getDataString());

        TextView history = tab.findViewById(R.id.fragment_details_liederliste);
        assertEquals(View.VISIBLE, history.getVisibility());
        history.performClick();
        Dialog playlist = PlaylistDialog.getInstance().dialog;
        assertEquals(1, ((ListView) playlist.findViewById(R.id.playlist_list_view)).getAdapter().getCount());
        playlist.findViewById(R.id.copyToScratch).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("12:00 Artist - Song\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        playlist.findViewById(R.id.deletePlaylist).performClick();
        assertEquals("", PlaylistDialog.getInstance().adapter.getItem(0).title);
        playlist.findViewById(R.id.closeButton).performClick();
        assertFalse(playlist.isShowing());
    }

    static void swipe(View view, float fromX, float toX) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void job6_drawerAddStationSleepTimerAndScreens() throws Exception {
        start();
        nav(R.id.navigation_drawer_add_station);
        androidx.appcompat.app.AlertDialog add = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        TextView name = add.findViewById(R.id.etName);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.ToastMessageStationNameEmpty), dialogMessage());
        name.setText("Alpha FM");
        ((TextView) add.findViewById(R.id.etStreamUrl)).setText("http://stream.example/mine");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.ErrorMessageAddStationNameDuplicate), dialogMessage());
        assertTrue(add.isShowing());
        name.setText("Mein Sender");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(add.isShowing());
        Station mine = StationRepository.getInstance(app).findStation("Mein Sender");
        assertTrue(mine.custom && mine.favorite);

        // sleep timer: keypad, "always start with timer", OK; the countdown shows in the toolbar
        nav(R.id.navigation_drawer_sleep_timer);
        Dialog timer = ShadowDialog.getLatestDialog();
        key(timer, "4");
        key(timer, "5");
        assertEquals("45", ((TextView) timer.findViewById(R.id.sleep_timer_value)).getText().toString());
        timer.findViewById(R.id.checkboxAlwaysStartwithTimer).performClick();
        timer.findViewById(R.id.sleep_timer_ok).performClick();
        idle();
        assertFalse(timer.isShowing());
        assertTrue(text(R.id.toolbar_tv_sleep_timer).matches("4[45]:[0-5]\\d"));
        ShadowLooper.idleMainLooper(45, TimeUnit.MINUTES);
        assertTrue(received.contains("COMMAND_PAUSE_FROM_SLEEP_TIMER"));
        assertEquals(View.GONE, view(R.id.toolbar_tv_sleep_timer).getVisibility());
        // with the option set, the timer starts when playback starts; delete stops it, cancel changes nothing
        state(PlaybackStateCompat.STATE_PLAYING);
        assertTrue(text(R.id.toolbar_tv_sleep_timer).matches("4[45]:[0-5]\\d"));
        activity.findViewById(R.id.toolbar_tv_sleep_timer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sleep_timer_delete).performClick();
        assertEquals(View.GONE, view(R.id.toolbar_tv_sleep_timer).getVisibility());
        assertEquals(null, activity.sleepTimer);
        nav(R.id.navigation_drawer_sleep_timer);
        ShadowDialog.getLatestDialog().findViewById(R.id.sleep_timer_cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, activity.sleepTimer);

        nav(R.id.navigation_drawer_automode_on_off);
        assertTrue(AppPreferences.isCarModeOn());
        nav(R.id.navigation_drawer_automode_on_off);
        assertFalse(AppPreferences.isCarModeOn());

        nextStarted();
        nav(R.id.navigation_drawer_rate_app);
        assertEquals("market://details?id=" + app.getPackageName(), nextStarted().getDataString());

        int[] items = {R.id.navigation_drawer_settings, R.id.navigation_drawer_ereignis_log, R.id.navigation_drawer_email,
                R.id.navigation_drawer_anleitung, R.id.navigation_drawer_equalizer, R.id.navigation_drawer_alarm_clock};
        Class<?>[] screens = {SettingsActivity.class, EreignisLogActivity.class, EmailActivity.class,
                AnleitungActivity.class, EqualizerActivity.class, AlarmClock.class};
        for (int i = 0; i < items.length; i++) {
            nav(items[i]);
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
        nav(R.id.navigation_drawer_beenden);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void job7_backClosesSearchThenDrawerThenLeavesOnSecondPressAndIntents() throws Exception {
        start();
        DrawerLayout drawer = (DrawerLayout) view(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        activity.searchView.setIconified(false);
        activity.onBackPressed();
        assertTrue(activity.searchView.isIconified());
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        for (int frame = 0; frame < 10; frame++) {   // the closing slide runs as the drawer is drawn
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.TipCloseApp), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        controller.newIntent(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "Alpha FM"));
        assertTrue(app.getSharedPreferences("EREIGNIS_LOG_FILE_NAME", 0).getAll().toString().contains("Voice search"));
        controller.newIntent(new Intent("HOME_SCREEN_WIDGET_INTENT_2"));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void sleepTimerTakesOneTo1440MinutesAndRefusesEmptyOrWrongInput() throws Exception {
        start();
        for (String refused : new String[] {"0", "1441", "", "99999999999"}) {
            ShadowToast.reset();
            assertEquals(null, sleepTimer(refused));
            assertEquals(activity.getString(R.string.ToastMessageWrongSleepTimer), ShadowToast.getTextOfLatestToast());
        }
        assertNotNull(sleepTimer("1440"));
        assertTrue(text(R.id.toolbar_tv_sleep_timer).matches("2[34]:[0-5]\\d:[0-5]\\d"));
        assertNotNull(sleepTimer("1"));
        assertTrue(text(R.id.toolbar_tv_sleep_timer).matches("0[01]:[0-5]\\d"));
        assertEquals(1, AppPreferences.getInt("PREF_KEY_SLEEP_TIMER_VALUE", 0));
    }

    /** Types the minutes on the sleep-timer keypad and presses OK. */
    CountDownTimer sleepTimer(String minutes) {
        nav(R.id.navigation_drawer_sleep_timer);
        Dialog dialog = ShadowDialog.getLatestDialog();
        key(dialog, "C");
        for (char digit : minutes.toCharArray()) {
            key(dialog, String.valueOf(digit));
        }
        dialog.findViewById(R.id.sleep_timer_ok).performClick();
        idle();
        return activity.sleepTimer;
    }

    void nav(int item) {
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    static String dialogMessage() {
        idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses the sleep-timer key with that label. */
    static void key(Dialog dialog, String label) {
        List<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(label) && view.hasOnClickListeners()) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError(label);
    }

    static FavoriteStationAdapter.StationViewHolder row(FavoriteStationAdapter adapter, RecyclerView list, int position) {
        FavoriteStationAdapter.StationViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    static void option(FavoriteStationAdapter.StationViewHolder row, int item) {
        row.moreButton.performClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        idle();
    }

    static Object field(Class<?> type, Object owner, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static String names(List<Station> stations) {
        List<String> names = new ArrayList<>();
        for (Station station : stations) {
            names.add(station.name);
        }
        return names.toString();
    }

    static String names(StationAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).name);
        }
        return names.toString();
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
