/*
 * Drives MusicService end to end under Robolectric: each test starts the service as the system
 * would, plays stations from a local StreamServer and checks playback state, session metadata, the
 * notification, home-screen widgets, the browser tree and preferences. Shadowed MP3 and PCM
 * decoders let ExoPlayer run, and the stub serves scripted stream titles and ad markers. setUp
 * clears the app's static singletons, writes a four-station list with three favorites, waits for
 * the repository to load it and registers a controller callback that collects every playback
 * state. Most checks poll through waitFor, which advances the main looper while the server and
 * player threads run.
 */
package com.av.android.radionator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.media.MediaBrowserServiceCompat;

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
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import app.player.AdBlocker;
import app.player.AppPreferences;
import app.player.PlaylistDialog;
import app.player.RadioPlayer;
import app.player.Station;
import app.player.StationPlayer;
import app.player.StationRepository;
import stub.StreamServer;

/** Playback through MusicService as Android starts it, against the stream stub. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.LauncherWidgets.class)
public class PlaybackTest {
    Context context;
    StreamServer server;
    MusicService service;
    /**
     * Every playback state the session reports, in order, filled by the controller callback from
     * setUp; tests read it for states that pass too quickly to sample with state().
     */
    final List<Integer> states = new ArrayList<>();
    /**
     * Stream titles as the app is expected to show them once cleaned; the stub's scripted titles
     * are built from these.
     */
    static final String ONE = "Artist One - Song One", TWO = "Artist Two - Song Two";

    /** The host's part of a partial widget update: the launcher re-applies the new actions to the shown views. */
    @Implements(AppWidgetManager.class)
    public static class LauncherWidgets extends ShadowAppWidgetManager {
        /**
         * Applies the updated RemoteViews to the view Robolectric holds for each widget id, so the
         * views that tap() later clicks carry the actions of the latest partial update.
         */
        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            for (int id : ids) {
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
            }
        }
    }

    /** The host's part: ExoPlayer finds a decoder for the stub's MP3 (and the ad noise's PCM) in the codec list. */
    static void addDecoder(String mime, int outputBytes) {
        String name = "stub.decoder." + mime;
        // Registers a fake decoder with 64 KiB input and output buffers that always consumes the
        // whole input; with outputBytes above zero it yields that many zero bytes per non-empty
        // buffer, e.g. 2304 silent bytes for any MP3 frame, while outputBytes of zero turns n
        // input bytes into n zero bytes, which suits raw PCM.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
            out.put(outputBytes > 0 && in.hasRemaining() ? new byte[outputBytes] : new byte[in.remaining()]);
            in.position(in.limit());
        }));
        // Lists the decoder for the MIME type at 44100 Hz stereo so ExoPlayer's codec lookup can
        // select it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(mime, 44100, 2)).build()).build());
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Static singletons outlive a single test, so they are cleared before init to keep one
        // test's preferences, stations, history, cover and player from reaching the next.
        AppPreferences.prefs = null;
        StationRepository.instance = null;
        PlaylistDialog.instance = null;
        MusicService.lastCover = null;
        RadioPlayer.exoPlayer = null;
        AppPreferences.init(context);
        // Playback is allowed on any network by default; only the Wi-Fi test turns this on.
        AppPreferences.setBoolean("WlanOnly", false);
        addDecoder("audio/mpeg", 2304);
        addDecoder("audio/raw", 0);
        // ExoPlayer caches decoder lookups; clearing the cache makes the next lookup see the
        // decoders just added.
        com.google.android.exoplayer2.mediacodec.MediaCodecUtil.clearDecoderInfoCache();
        server = new StreamServer();
        // The four paths give the app a direct stream, an M3U playlist, a PLS playlist and a
        // redirect to resolve, one per station.
        String[] names = {"Eins", "Zwei", "Drei", "Vier"}, paths = {"/stream", "/stream.m3u", "/stream.pls", "/redirect"};
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), AppPreferences.STATION_LIST_FILE))) {
            for (int i = 0; i < 4; i++) {
                // Each line gives a name, a stream URL on the stub, a NoCover tag, formatted
                // titles and News as an ignored word; the tests rely on News being dropped and on
                // these URLs, not the favorites' unused ones, being requested.
                writer.write("name=" + names[i] + "=name hqstream=" + server.url(paths[i]) + "=hqstream tags=NoCover=tags"
                        + " titleShowFormatted=1=titleShowFormatted ignoreWords=News=ignoreWords\n");
                // Eins, Zwei and Drei are saved as favorites (i < 3) at sort positions 1 to 3;
                // Vier gets position 4 but is not a favorite, and only Zwei gets a nickname, Zwo,
                // which display and last station name are expected to use.
                Station favorite = new Station(names[i], "http://unused/" + i, i < 3);
                favorite.sortPosition = i + 1;
                favorite.nickname = i == 1 ? "Zwo" : null;
                AppPreferences.saveStation(favorite);
            }
        }
        StationRepository repository = StationRepository.getInstance(context);
        // reload completes asynchronously, so the count taken before it tells when a fresh list
        // exists.
        int before = repository.listCreatedCount;
        repository.reload();
        waitFor(() -> repository.listCreatedCount > before);

        // startCommand makes it a started service as on a real launch, which the stop check relies
        // on when it expects the service to have stopped itself.
        service = Robolectric.buildService(MusicService.class, new Intent(context, MusicService.class))
                .create().startCommand(0, 1).get();
        // The controller reaches the session through its token, so state changes are observed as a
        // client sees them.
        new MediaControllerCompat(context, service.getSessionToken()).registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                states.add(state.getState());
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // The service goes first so it stops streaming before the stub closes; the static player
        // is cleared so the next setUp starts without one.
        service.onDestroy();
        server.stop();
        RadioPlayer.exoPlayer = null;
    }

    /**
     * Polls up to 1000 times; each round runs 10 ms of main-looper time and sleeps 10 ms of real
     * time so the server and player threads progress, giving about ten seconds before the final
     * assert fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    int state() {
        return service.playbackState.getState();
    }

    /**
     * The subtitle slot holds either the stream title or a status message, and the tests compare
     * it with both.
     */
    String title() {
        return service.metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
    }

    /** MediaSessionHelper sends this through a MediaController, which Robolectric does not forward: it goes to the session callback. */
    void click(String station) {
        Bundle data = new Bundle();
        data.putString("COMMAND_CLICKED_STATION_BUNDLE_STATION_NAME", station);
        service.callback.onCommand("COMMAND_CLICKED_STATION", data, null);
    }

    void playing() throws InterruptedException {
        // Requires both the session to report playing and ExoPlayer to actually play, since the
        // session state can change before any audio is decoded.
        waitFor(() -> state() == STATE_PLAYING && RadioPlayer.exoPlayer.isPlaying());
    }

    @Test
    public void clickedStationPlaysThroughPlaylistAndSameClickPauses() throws Exception {
        click("Zwei");
        playing();
        // CONNECTING and BUFFERING are read from the recorded list because they are over by the
        // time playing() returns.
        assertTrue(states.containsAll(Arrays.asList(PlaybackStateCompat.STATE_CONNECTING, PlaybackStateCompat.STATE_BUFFERING)));
        assertEquals("Zwo", service.metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        // The M3U playlist is fetched first and the stream it lists second, so the favorite's
        // saved URL is never used.
        assertEquals(Arrays.asList("/stream.m3u", "/stream"), server.requests);
        // A second click on the station already playing is expected to pause rather than restart
        // it.
        click("Zwei");
        assertEquals(STATE_PAUSED, state());
        // Passes when either playWhenReady is off or ExoPlayer is not playing.
        assertFalse(RadioPlayer.exoPlayer.getPlayWhenReady() && RadioPlayer.exoPlayer.isPlaying());
    }

    @Test
    public void streamTitlesCleanedReachSessionNotificationAndHistory() throws Exception {
        PlaylistDialog history = PlaylistDialog.getInstance();
        // 999 older entries leave room for exactly one more before the history reaches 1000.
        for (int i = 0; i < 999; i++) history.adapter.entries.add(new PlaylistDialog.PlaylistEntry("00:00", "Alt", "A - " + i));
        // The edit and live suffixes are expected to be cleaned to ONE, the News title dropped and
        // the repeat of ONE not logged again, so only ONE and TWO reach the history.
        server.titles = Arrays.asList(ONE + " (Radio Edit)", "News um acht", ONE + " (Live)", TWO);
        AppPreferences.setString("LastStationName", "Alt");   // a station no longer in the list: none is known
        // This title arrives with no known station; it is shown, but the asserts below prove it is
        // not logged: had it been, A - 996 rather than A - 997 would sit at index 999.
        service.playerCallback.onTitleChanged(TWO, null);
        assertEquals(TWO, title());
        click("Eins");
        waitFor(() -> ONE.equals(title()));
        waitFor(() -> TWO.equals(title()));

        // Notification 412 carries the latest title as its text.
        assertEquals(TWO, notifications().getNotification(412).extras.getString(Notification.EXTRA_TEXT));
        // Worked: 999 entries plus ONE and TWO, newest first, would be 1001, so the cap of 1000
        // drops A - 998 and leaves A - 997 at index 999.
        assertEquals(1000, history.adapter.entries.size());
        PlaylistDialog.PlaylistEntry newest = history.adapter.entries.get(0);
        assertEquals("Eins, Artist Two - Song Two", newest.station + ", " + newest.title);
        assertTrue(newest.timestamp.matches("\\d\\d:\\d\\d"));
        assertEquals(ONE, history.adapter.entries.get(1).title);
        assertEquals("A - 997", history.adapter.entries.get(999).title);
    }

    static void volume(float expected) {
        // The tolerance absorbs float rounding of derived volumes such as 0.4.
        assertEquals(expected, RadioPlayer.exoPlayer.getVolume(), 0.001f);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    String last() {
        return AppPreferences.getString("LastStationName", "");
    }

    /**
     * Builds a key-down media button intent and hands it to the session callback directly; the
     * result says whether the callback handled it.
     */
    boolean key(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return service.callback.onMediaButtonEvent(intent);
    }

    @Test
    public void transportControlsMediaKeysAndCustomCommands() throws Exception {
        MusicService bound = Robolectric.buildService(MusicService.class).create().get();   // bound only, nothing played
        // A sleep-timer pause on a service that never started playback has to complete without
        // failing.
        bound.callback.onCommand("COMMAND_PAUSE_FROM_SLEEP_TIMER", null, null);
        bound.onDestroy();
        MusicService.SessionCallback controls = service.callback;
        click("Drei");
        // onPause then onPlay is expected to resume the same station, Drei.
        controls.onPause();
        assertEquals(STATE_PAUSED, state());
        controls.onPlay();
        assertEquals("Drei", service.currentStation.name);
        assertEquals(STATE_PLAYING, state());
        // last() reads LastStationName, which each station start is expected to update.
        controls.onPlayFromMediaId("Vier", null);
        assertEquals("Vier", last());
        // Play-from-search with any query is expected to toggle: the first call pauses the playing
        // station, the second resumes it.
        controls.onPlayFromSearch("egal", null);
        assertEquals(STATE_PAUSED, state());
        controls.onPlayFromSearch("egal", null);
        assertEquals(STATE_PLAYING, state());

        // Vier is not a favorite, so next starts at the first favorite, Eins; previous from Eins
        // wraps to the last favorite, Drei.
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals("Eins", last());
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        assertEquals("Drei", last());
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertEquals(STATE_PAUSED, state());
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PLAY));
        assertEquals(STATE_PLAYING, state());
        // Five random picks; each has to be a station name and differ from the one before.
        for (int i = 0; i < 5; i++) {
            String before = last();
            controls.onCommand("COMMAND_PLAY_RANDOM_STATION", null, null);
            assertFalse(last().isEmpty() || last().equals(before));
        }
        controls.onCommand("COMMAND_PAUSE_FROM_SLEEP_TIMER", null, null);
        assertEquals(STATE_PAUSED, state());

        // Playback is restarted so that stop is exercised while the notification shows.
        controls.onPlay();
        playing();
        assertNotNull(notifications().getNotification(412));
        // Stop is expected to remove notification 412 and have the service stop itself.
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_STOP));
        assertNull(notifications().getNotification(412));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void nextAndPreviousWrapAroundFavoritesAndStartAtFirstForOthers() {
        // Each row is start station, expected after next, expected after previous; favorites in
        // order are Eins, Zwo, Drei. Trace: Drei next wraps to Eins and previous gives Zwo; Vier,
        // not a favorite, gives Eins both ways.
        String[][] cases = {{"Drei", "Eins", "Zwo"}, {"Eins", "Zwo", "Drei"}, {"Zwei", "Drei", "Eins"}, {"Vier", "Eins", "Eins"}};
        for (String[] c : cases) {
            // The station is restarted before each skip so previous is measured from the same
            // start as next.
            service.startPlayingStationName(c[0]);
            service.callback.onSkipToNext();
            assertEquals(c[1], last());
            service.startPlayingStationName(c[0]);
            service.callback.onSkipToPrevious();
            assertEquals(c[2], last());
        }
    }

    @Test
    public void browserGetsRootsAndChildren() throws Exception {
        // Registering the binder returned by onBind lets the browser's bind reach this running
        // service instance.
        shadowOf((Application) context).setComponentNameAndServiceForBindService(new ComponentName(context, MusicService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(context, new ComponentName(context, MusicService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        waitFor(browser::isConnected);
        assertEquals("MEDIA_ID_FAVORITES", browser.getRoot());
        Map<String, List<String>> children = new HashMap<>();
        for (String parent : new String[] {"MEDIA_ID_FAVORITES", "MEDIA_ID_ALL", "MEDIA_ID_NONE"}) {
            browser.subscribe(parent, new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                    List<String> names = new ArrayList<>();
                    for (MediaBrowserCompat.MediaItem item : items) names.add(item.getMediaId());
                    children.put(parentId, names);
                }
            });
        }
        waitFor(() -> children.size() == 3);
        // Favorites come in sort order by name, not nickname; ALL lists every station
        // alphabetically; NONE has no children.
        assertEquals("[Eins, Zwei, Drei]", children.get("MEDIA_ID_FAVORITES").toString());
        assertEquals("[Drei, Eins, Vier, Zwei]", children.get("MEDIA_ID_ALL").toString());
        assertTrue(children.get("MEDIA_ID_NONE").isEmpty());

        // The first package name is expected to get the empty root and leave externalClient false;
        // another package gets favorites and sets it.
        assertEquals("MEDIA_ID_NONE", service.onGetRoot("com.google.android.googlequicksearchbox", 1, null).getRootId());
        assertFalse(service.externalClient);
        assertEquals("MEDIA_ID_FAVORITES", service.onGetRoot("com.example.car", 2, null).getRootId());
        assertTrue(service.externalClient);
    }

    static int keyOf(Notification.Action action) {
        // Reads the KeyEvent packed into the intent behind the action's PendingIntent, so actions
        // can be compared by key code.
        return ((KeyEvent) shadowOf(action.actionIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode();
    }

    @Test
    public void mediaNotificationInForegroundWhilePlaying() throws Exception {
        // With the close-button preference on, the test expects a stop action after previous,
        // pause and next.
        AppPreferences.setBoolean("PREF_KEY_SHOW_NOTIFICATION_CLOSE_BUTTON", true);
        click("Eins");
        playing();
        waitFor(() -> ONE.equals(title()));
        // The notification is posted as the foreground one while playing.
        assertEquals(412, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());
        Notification notification = notifications().getNotification(412);
        assertEquals("Eins", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ONE, notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_STOP};
        assertEquals(keys.length, notification.actions.length);
        for (int i = 0; i < keys.length; i++) assertEquals(keys[i], keyOf(notification.actions[i]));

        // Pausing leaves foreground mode but keeps the notification, whose second action switches
        // from pause to play.
        service.callback.onPause();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, keyOf(notifications().getNotification(412).actions[1]));
    }

    /** A tap on a widget view: the provider gets the broadcast and starts MusicService, which Android delivers to the running service. */
    void tap(View view) {
        // Clearing first makes getNextStartedService return the intent this tap produced, not one
        // left from an earlier start.
        shadowOf((Application) context).clearStartedServices();
        assertTrue(view.performClick());
        // Running the looper delivers the click broadcast to the widget provider, which starts the
        // service.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf((Application) context).getNextStartedService();
        assertEquals(new ComponentName(context, MusicService.class), started.getComponent());
        // The recorded start is passed to the running service by hand, with start id 2 after
        // setUp's 1.
        service.onStartCommand(started, 0, 2);
    }

    @Test
    public void widgetsShowStationTitleCoverAndButtonsKeepWorking() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // two of each kind on the home screen: the first of each is tapped
        View widget1 = widgets.getViewFor(widgets.createWidgets(WidgetHomeProvider.class, R.layout.widget_home, 2)[0]);
        View widget2 = widgets.getViewFor(widgets.createWidgets(WidgetHomeProvider2.class, R.layout.widget_home_2, 2)[0]);
        click("Eins");
        // Waiting on the first widget's title shows the update has arrived; both kinds are checked
        // afterwards.
        waitFor(() -> ONE.equals(text(widget1, R.id.tvHomeWidgetTitle)));
        for (View widget : new View[] {widget1, widget2}) {
            assertEquals("Eins " + ONE, text(widget, R.id.tvHomeWidgetStationName) + " " + text(widget, R.id.tvHomeWidgetTitle));
            assertNotNull(((ImageView) widget.findViewById(R.id.ivHomeWidgetCover)).getDrawable());
        }
        tap(widget1.findViewById(R.id.ivHomeWidgetPause));
        assertEquals(STATE_PAUSED, state());
        tap(widget1.findViewById(R.id.ivHomeWidgetPlay));
        assertEquals("Eins", last());
        tap(widget1.findViewById(R.id.ivHomeWidgetSkipNext));
        assertEquals("Zwo", last());
        tap(widget1.findViewById(R.id.ivHomeWidgetSkipPrevious));
        assertEquals("Eins", last());
        // The second layout's left area is expected to pause while playing.
        tap(widget2.findViewById(R.id.layoutLeft));
        assertEquals(STATE_PAUSED, state());
    }

    /**
     * Replaces the Wi-Fi entry of the shadow connectivity manager with a connected or disconnected
     * network.
     */
    static void wifi(Context context, boolean connected) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    @Test
    public void playerReactsToFocusNoiseAndVolume() throws Exception {
        click("Eins");
        playing();
        // The listener is the one passed with the player's last focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // Expected volumes: ducking lowers to 0.2, a transient loss mutes to 0, regaining focus
        // restores 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        volume(0.2f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        volume(0f);
        // Ads are not replaced here, so break handling only affects the volume.
        AppPreferences.setString("PREF_KEY_ADBLOCKER_SELECTED_STRING", "Nicht ersetzen");
        icy("", "BREAK");   // an ad break ends while the focus is away: the volume stays down
        icy("", ONE);
        ShadowLooper.idleMainLooper();
        volume(0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        volume(1f);
        // Volume preference 40 is expected to give 0.4 at once, without a new focus change.
        AppPreferences.setInt("PREF_KEY_VOLUME_VALUE", 40);
        volume(0.4f);
        // A permanent loss pauses and shows its own message in place of the title.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(STATE_PAUSED, state());
        assertEquals(context.getString(R.string.PlayerFocusLoss), title());

        click("Eins");
        playing();
        // The looper run delivers the noisy broadcast to the receiver.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertEquals(STATE_PAUSED, state());
        assertEquals(context.getString(R.string.PlayerBecomingNoise), title());
    }

    @Test
    public void waitsForWifiThenRestartsOnNetworkChangeAndRetriesAfterEnd() throws Exception {
        // With Wi-Fi only on and Wi-Fi down, nothing may be requested; after 2 s of looper time
        // the wait message shows.
        AppPreferences.setBoolean("WlanOnly", true);
        wifi(context, false);
        click("Eins");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(context.getString(R.string.PlayerMessageWaitForWifi), title());
        assertTrue(server.requests.isEmpty());
        // Once Wi-Fi is up, the waiting player starts within the next 2 s.
        wifi(context, true);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        playing();

        server.requests.clear();
        // A separate low-quality URL shows which stream the player switches to.
        StationRepository.getInstance(context).findStation("Eins").lqStreamUrl = server.url("/stream?lq");
        AppPreferences.setString("PREF_KEY_STREAM_QUALITY", "3");
        AppPreferences.setBoolean("WlanOnly", false);
        wifi(context, false);
        // With Wi-Fi only off and no Wi-Fi, the connectivity broadcast is expected to restart
        // playback on the lq URL under quality preference 3.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> server.url("/stream?lq").equals(uri(RadioPlayer.exoPlayer)));
        playing();

        // With blocksPerStream at 8, the stream restarted by the retry task is expected to reach
        // STATE_ENDED.
        server.blocksPerStream = 8;
        service.player.retryRunnable.run();
        waitFor(() -> RadioPlayer.exoPlayer.getPlaybackState() == Player.STATE_ENDED);
        assertEquals(context.getString(R.string.PlayerErrorAudioTimingError), title());
        // Within 2 s of looper time after the end, at least two more requests are expected, so the
        // player retries instead of staying ended.
        int requests = server.requests.size();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitFor(() -> server.requests.size() >= requests + 2);
    }

    static String uri(ExoPlayer player) {
        // The URI of the current item tells which stream or raw resource was chosen.
        return player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    @Test
    public void adIsReplacedByChosenSourceAndBackAfterwards() throws Exception {
        AppPreferences.setString("PREF_KEY_ADBLOCKER_SELECTED_STRING", "Ersetzen mit Radiosender");
        AppPreferences.setString("PREF_KEY_ADBLOCKER_STATION_NAME", "Ersatz");
        AppPreferences.setString("PREF_KEY_ADBLOCKER_STATION_URL", server.url("/stream?ad"));
        // The middle title is an ad marker lasting 4000 ms between two plain titles.
        server.titles = Arrays.asList(ONE, "StreamTitle='';adw_ad='true';durationMilliseconds='4000';", TWO);
        click("Eins");
        // The ad text starts with adblocker_display_4 and ends with the substitute's name and a
        // closing parenthesis.
        waitFor(() -> title().startsWith(context.getString(R.string.adblocker_display_4)));
        // AdBlocker owns a second player for the substitute; the main player is muted meanwhile.
        AdBlocker ad = service.player.adVolumeController;
        waitFor(() -> ad.player.isPlaying() && uri(ad.player).equals(server.url("/stream?ad")));
        volume(0f);
        assertEquals(context.getString(R.string.adblocker_display_4) + " Ersatz)", title());

        // Changing the preference during the ad switches the ad player at once to the raw white
        // noise resource; choosing no replacement leaves it not set to play.
        AppPreferences.setString("PREF_KEY_ADBLOCKER_SELECTED_STRING", "Ersetzen mit Rauschen");
        assertEquals(RawResourceDataSource.buildRawResourceUri(R.raw.white_noise).toString(), uri(ad.player));
        waitFor(() -> ad.player.isPlaying());
        AppPreferences.setString("PREF_KEY_ADBLOCKER_SELECTED_STRING", "Nicht ersetzen");
        assertFalse(ad.player.getPlayWhenReady());

        // After the ad, TWO waits as pending title, then the blocker disables, main volume returns
        // to 1 and TWO shows.
        waitFor(() -> TWO.equals(service.player.pendingTitle));
        waitFor(() -> !ad.enabled);
        volume(1f);
        assertEquals(TWO, title());
    }

    void icy(String raw, String title) {
        // Feeds an IcyInfo of raw bytes and title straight to the player's metadata listener, so
        // ad rules are tested without stream timing.
        service.player.playerListener.onMetadata(null, new Metadata(new IcyInfo(raw.getBytes(), title, null)));
    }

    @Test
    public void adRulesMarkerKnownTitleStationTriggerAndIgnoredWords() {
        service.startPlayingStationName("Eins");
        // Two trigger strings separated by a semicolon.
        service.currentStation.adTriggerStrings = "Werbeblock;Promo";
        RadioPlayer player = service.player;
        // The ad text ends with a fixed substitute name and a closing parenthesis.
        String ad = context.getString(R.string.adblocker_display_4) + " Radio Swiss Pop)";
        // Worked: this 30000 ms preroll marker leaves adRemainingMs at 35000, 5000 above its
        // duration; a further 5000 ms marker raises it to 40000, so durations add up.
        icy("StreamTitle='';adw_ad='true';durationMilliseconds='30000';adswizzContext='preroll';", "");
        assertEquals(35000, player.adRemainingMs);
        icy("StreamTitle='';adw_ad='true';durationMilliseconds='5000';", "");
        assertEquals(40000, player.adRemainingMs);
        // A title arriving during the ad is held in pendingTitle while the ad text stays shown.
        icy("", "Artist - Held");
        assertEquals("Artist - Held", player.pendingTitle);
        assertEquals(ad, title());
        player.stop("Pause");

        // The BREAK title marks an ad break; the next real title ends it and shows at once.
        icy("", "BREAK");
        assertTrue(player.inAdBreak);
        assertEquals(ad, title());
        icy("", "Artist - After");
        assertEquals("Artist - After", title());
        ShadowLooper.idleMainLooper();   // the break's end keeps the title shown
        assertEquals("Artist - After", player.lastTitle);
        // Promo matches a trigger string, so the ad text returns.
        icy("", "Promo");
        assertEquals(ad, title());
        player.stop("Pause");
        // A title containing the ignored word News is not shown; the message given to stop stays.
        icy("", "Die News um acht");
        assertEquals("Pause", title());
    }

    @Test
    public void titlePreviewVisitsFavoritesWhilePlayingAndClearsAfterStop() throws Exception {
        AppPreferences.setBoolean("PREF_KEY_TITLE_PREVIEW", true);
        server.realTime = true;
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StationPlayer preview = new StationPlayer(activity);
        preview.viewModel.playbackState.setValue(new PlaybackStateCompat.Builder().setState(STATE_PLAYING, 0, 1).build());
        preview.setResumed(true);
        List<Station> favorites = StationRepository.getInstance(context).favorites;
        // The preview is expected to store every favorite's current title in its genre field
        // without setting its own player to play.
        waitFor(() -> favorites.stream().allMatch(station -> ONE.equals(station.genre)));
        assertFalse(preview.player.getPlayWhenReady());

        // Once paused, the preview is expected to clear each genre to an empty string; the loop
        // advances the looper a second at a time until no favorite holds ONE.
        preview.viewModel.playbackState.setValue(new PlaybackStateCompat.Builder().setState(STATE_PAUSED, 0, 1).build());
        for (int i = 0; i < 1000 && favorites.stream().anyMatch(station -> ONE.equals(station.genre)); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(10);
        }
        assertTrue(favorites.stream().allMatch(station -> station.genre.isEmpty()));
        preview.player.release();
    }

    @Test
    public void titlePreviewDropsTheLookupOfAnEarlierRoundAndRestsWithoutFavorites() {
        AppPreferences.setBoolean("PREF_KEY_TITLE_PREVIEW", true);
        List<Runnable> lookups = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);   // the stream lookups run when the test says
        StationPlayer preview = new StationPlayer(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        preview.viewModel.playbackState.setValue(new PlaybackStateCompat.Builder().setState(STATE_PLAYING, 0, 1).build());
        List<Station> favorites = StationRepository.getInstance(context).favorites;
        favorites.get(0).streamUrl = server.url("/missing");
        preview.setResumed(true);
        ShadowLooper.idleMainLooper();
        favorites.remove(0);   // the list changes while Eins is looked up: a new round starts at Zwei
        // Publishing a new list restarts the round at its first favorite.
        preview.viewModel.favoriteStations.setValue(new ArrayList<>(favorites));
        ShadowLooper.idleMainLooper();
        assertEquals("Zwei", preview.currentStation.name);
        lookups.get(0).run();   // Eins is not found, after the restart
        ShadowLooper.idleMainLooper();
        // favorites.get(0) is now Zwei; its genre stays empty, so the late result of the dropped
        // round is not written to the station now current.
        assertEquals("", favorites.get(0).genre);

        int[] hops = {0};
        // observeForever can deliver an already set value at once, so the counter is zeroed after
        // registering.
        preview.viewModel.descriptionsChanged.observeForever(count -> hops[0]++);
        hops[0] = 0;
        favorites.clear();   // no favorites left: the round ends after one hop
        preview.viewModel.favoriteStations.setValue(new ArrayList<>(favorites));
        // Twenty single tasks bound the run; exactly one descriptionsChanged shows the empty round
        // stops rather than hopping on.
        for (int i = 0; i < 20; i++) shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        assertEquals(1, hops[0]);
        preview.player.release();
    }

    void connect(int type) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setType(type);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bluetoothConnectStartsLastStationAndShutdownEndsService() throws Exception {
        AppPreferences.setBoolean("PREF_KEY_BLUETOOTH_AUTOSTART", true);
        service.startPlayingStationName("Drei");
        service.callback.onPause();
        // Autostart is expected to ignore a Low Energy connection and resume the last station,
        // Drei, on a classic one.
        connect(BluetoothDevice.DEVICE_TYPE_LE);
        assertEquals(STATE_PAUSED, state());
        connect(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        playing();
        assertEquals("Drei", service.currentStation.name);

        // The shutdown broadcast is expected to destroy the service, clear the static player,
        // deactivate the session and remove the notification.
        context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();
        assertTrue(service.destroyed);
        assertNull(RadioPlayer.exoPlayer);
        assertFalse(service.mediaSession.isActive());
        assertNull(notifications().getNotification(412));
    }
}
