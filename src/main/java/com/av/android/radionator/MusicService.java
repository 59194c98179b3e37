/*
 * Runs radio playback as a media browser service that owns the MediaSessionCompat, the
 * RadioPlayer, the foreground notification and the home screen widgets, keeping their texts and
 * covers in step. Commands come from session callbacks, media buttons, widget and alarm intents,
 * custom session commands and a broadcast receiver, and most end in startPlayingStationName,
 * togglePlayPause or a player stop. The player reports back through PlayerCallback, which pushes
 * state to the session, enters or leaves the foreground, turns stream titles into metadata, widget
 * text and playlist entries, and starts cover searches. All metadata passes through one shared
 * builder, so onCreate must run first.
 */
package com.av.android.radionator;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.player.AppPreferences;
import app.player.EventLog;
import app.player.NotificationHelper;
import app.player.PlaylistDialog;
import app.player.RadioDialogs;
import app.player.RadioPlayer;
import app.player.Station;
import app.player.StationRepository;

import listener.UiListener;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Fields are public and read directly by the inner callback classes. metadataBuilder keeps every
 * key it was given across calls, so each update overwrites only its own keys; the cover bitmap,
 * for example, survives a title change.
 */
public class MusicService extends MediaBrowserServiceCompat {

    /**
     * Static, so the last cover outlives a single service instance; updateWidgets uses it first
     * and falls back to the default cover only while it is still null.
     */
    public static Bitmap lastCover;
    /**
     * Also acts as the created marker: onCreate returns early while it is set and onDestroy sets
     * it back to null, which is what lets onMediaButtonEvent run onCreate again on demand.
     */
    public Context context;
    /**
     * Set in onDestroy and cleared in onCreate; the Glide targets and onPlaybackStateChanged check
     * it so results that arrive after teardown are dropped.
     */
    public boolean destroyed;
    /**
     * Holds the service only through a weak reference; any message it handles stops the service,
     * and onDestroy removes whatever is still queued.
     */
    public final MusicService.ServiceHandler stopHandler = new MusicService.ServiceHandler(this);
    /**
     * Not created in onCreate but lazily in onStartCommand or startPlayingStationName, which is
     * why the session callbacks check it for null before use.
     */
    public RadioPlayer player;
    public Station currentStation;
    public NotificationHelper notificationHelper;
    public MediaSessionCompat mediaSession;
    /**
     * Set to paused in onCreate and replaced on every onPlaybackStateChanged. Many methods read it
     * without a null check, so they depend on onCreate having run.
     */
    public PlaybackStateCompat playbackState;
    public PlayerCallback playerCallback;
    /**
     * Assigned by the PlayerCallback constructor rather than here, so it stays null until onCreate
     * builds playerCallback.
     */
    public PlayerCallback.CoverLoader coverLoader;
    public SessionCallback callback;
    /**
     * Last built metadata, reused by the notification and by pushMetadata; rebuilt from
     * metadataBuilder after each change.
     */
    public MediaMetadataCompat metadata;
    public MediaMetadataCompat.Builder metadataBuilder;
    // Handler für das schrittweise Erhöhen der Lautstärke
    public Handler handler;
    // Service läuft im Vordergrund
    public boolean inForeground;
    // Aktueller Titel, wird in den Widgets angezeigt
    public String songTitle;
    /**
     * Registered in onCreate for system shutdown and Bluetooth connections, unregistered in
     * onDestroy.
     */
    public ShutdownReceiver shutdownReceiver;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it reacts to preference changes
     * only while the service is alive.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            switch (key) {
                // Both keys reload the cover from coverUrl, the URL last requested through
                // loadCover; loadCover still lets a non-empty streamCoverUrl take precedence.
                case "PREF_KEY_NOTIFICATION_LAYOUT":
                case "LoadImages":
                    coverLoader.loadCover(coverLoader, coverUrl);
                    break;
                case "PREF_KEY_VOLUME_VALUE":
                    // Ends a running alarm fade early: with fadeStep at 60, the next scheduled run
                    // increments it to 61, raises the volume one more step, sees 61 is not below
                    // 60 and clears ducked instead of rescheduling.
                    fadeStep = 60;
                    break;
                case "PREF_KEY_SHOW_NOTIFICATION_CLOSE_BUTTON":
                    // Rebuilds the notification so the close button setting takes effect; skipped
                    // until metadata and a playback state exist.
                    if (notificationHelper != null && metadata != null && playbackState != null) {
                        notificationHelper.showNotification(metadata, playbackState, getSessionToken());
                    }
                    break;
                case "PREF_KEY_SWAP_STATION_TITLE":
                    // Swaps station and title lines: updateStation(null) rewrites the station name
                    // from the saved name, then the last saved song title is shown again in the
                    // other line.
                    updateStation(null);
                    if (playerCallback != null) {
                        playerCallback.refreshStationInfo(AppPreferences.getString("PREF_KEY_LAST_TITLE_NAME", ""), null, null);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Created in onCreate; onTitleChanged reads its busy flag, cache and pending query to decide
     * whether to start, queue or skip a search.
     */
    public GeniusLyricsSearch songSearcher;
    /**
     * Set when onGetRoot hands out a browsable root; while false, onLoadChildren treats an unknown
     * parent as a reason to stop the service.
     */
    public boolean browseEnabled = false;
    public String stationName;
    public Bitmap cover;
    /**
     * The URL last passed to loadCover, kept so a preference change can reload the same cover.
     */
    public String coverUrl;
    /**
     * Title extracted from the stream text and used for the song search; reset to null when a new
     * station starts or playback pauses or connects.
     */
    public String searchQuery;
    public int coverFlip = 0; // alternates the COVER_LOADED metadata value
    /**
     * Set by onGetRoot for clients other than this app and one specific package; onUnbind stops
     * playback and the service when such a client goes away.
     */
    public boolean externalClient; // set true for external media browser clients
    /**
     * Counts fade steps from 0 up to 60 during an alarm start; fadeVolume grows by 1/60 per step
     * alongside it.
     */
    public int fadeStep;
    public float fadeVolume;
    /**
     * Posted one second after an alarm start when the volume increase preference is on; each run
     * raises the volume one step and reposts itself.
     */
    public Runnable fadeRunnable = new Runnable() {
        @Override
        public void run() {
            fadeStep++;
            // Example: after step 1 the volume is about 0.017, after step 30 about 0.5 and after
            // step 60 about 1.0, within float rounding.
            fadeVolume += 1 / 60f;
            if (player != null) {
                player.setVolume(fadeVolume);
            }
            // Lautstärke einmal pro Sekunde erhöhen, insgesamt 60 Schritte
            if (fadeStep < 20 * 3) {
                // One step per second, so a full fade from silence takes about a minute after the
                // first delayed run.
                handler.postDelayed(fadeRunnable, 1000L);
            } else {
                // Einblendung beendet
                if (player != null) {
                    // ducked was set true when the fade began in onStartCommand; clearing it here
                    // marks the fade as finished.
                    player.ducked = false;
                }
            }
        }
    };
    public String playingTrack;
    public String streamCoverUrl;
    /**
     * Empty subclasses whose only purpose is to be passed to coverSource.search with the query;
     * their outer field leads back to this service.
     */
    public CoverCallback coverCallback = new CoverCallback() {};
    public ReleaseYearCallback releaseYearCallback = new ReleaseYearCallback() {};
    /**
     * Installed as the song searcher's cover listener before each new search; when the searcher
     * finds no cover, the search moves on to coverSource with the current searchQuery.
     */
    public LyricsCallback lyricsCallback = new LyricsCallback() {
        @Override
        public void onCoverNotFound() {
            // Nichts gefunden: Suche über die Cover-Quelle
            String q = searchQuery;
            if (q != null && !q.isEmpty()) {
                // searchQuery is read at call time, so if the track changed since the search
                // started, the newer title is searched.
                coverSource.search(searchQuery, releaseYearCallback, coverCallback);
            }
        }
    };
    // Listener types DiscogsSearch and GeniusLyricsSearch cast back to, to reach this service.
    public class CoverCallback implements DiscogsSearch.CoverListener { public MusicService outer = MusicService.this; }
    public class ReleaseYearCallback implements DiscogsSearch.ReleaseYearListener { public MusicService outer = MusicService.this; }
    public abstract class LyricsCallback implements GeniusLyricsSearch.CoverListener { public MusicService outer = MusicService.this; }
    /**
     * Receives station logos. Unlike songCoverTarget it stores the bitmap in cover, so later
     * applyDefaultCover calls reapply the logo rather than the built-in image.
     */
    public CustomTarget<Bitmap> coverTarget = new CustomTarget<Bitmap>() {

        @Override
        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
            if (!MusicService.this.destroyed) {
                // Zu kleine Bilder ignorieren
                if (bitmap.getHeight() >= 10 && bitmap.getWidth() >= 10) {
                    // Only images at least 10 pixels in both sides are taken; a 1x1 or 8x40 image
                    // goes to applyDefaultCover instead.
                    MusicService.this.cover = bitmap;
                    MusicService.this.updateCover(bitmap);
                } else {
                    applyDefaultCover(MusicService.this);
                }
            }
        }

        @Override
        public void onLoadFailed(Drawable drawable) {
            // A failed logo load keeps whatever cover is stored, or the built-in image if none is.
            applyDefaultCover(MusicService.this);
        }

        @Override
        public void onLoadCleared(Drawable drawable) {}
    };

    /**
     * Created in onCreate; startPlayingStationName sets its cancelled flag when switching
     * stations.
     */
    public DiscogsSearch coverSource;

    /**
     * Decodes the built-in image only when no cover is stored; otherwise the stored cover is shown
     * again. updateStation clears cover first, so after a station change this falls back to the
     * built-in image until the new logo arrives.
     */
    public static void applyDefaultCover(MusicService serviceMine) {
        if (serviceMine.cover == null) {
            serviceMine.cover = BitmapFactory.decodeResource(serviceMine.getApplicationContext().getResources(), R.drawable.no_cover_3, null);
        }
        if (serviceMine.cover != null) {
            serviceMine.updateCover(serviceMine.cover);
        }
    }

    /**
     * Needs a playback state, so it does nothing before onCreate has run.
     */
    public static void handleStationClick(MusicService mine, String stationName) {
        if (mine.playbackState == null) {
            EventLog.log(mine, "clickedStationName() not executed: mPlayerPlaybackState == null");
            return;
        }
        Station lastStation = AppPreferences.getLastStation(mine);
        // Wenn der Sender der gerade ist der gleiche - dann pausieren wenn was läuft.
        // wenn gar kein Sender läuft, dann spielen.
        if (stationName != null && lastStation != null && lastStation.matchesNameOrNickname(stationName) || stationName == null) {
            mine.togglePlayPause();
        } else {
            mine.startPlayingStationName(stationName);
        }
    }

    /**
     * Stores the title for the widgets, refreshes them at once and saves it so the swap preference
     * handler can show it again.
     */
    public static void setStationTitle(MusicService mine, String title) {
        mine.songTitle = title;
        mine.updateWidgets();
        AppPreferences.setString("PREF_KEY_LAST_TITLE_NAME", title);
    }

    /**
     * May also be called directly from onMediaButtonEvent when the service looks uncreated, which
     * is why the body is guarded.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // super.onCreate still runs on a repeated call; only this class's own setup is skipped
        // while context is set.
        if (context != null) {
            return;
        }
        destroyed = false;
        browseEnabled = false;
        context = this;
        AppPreferences.init(this);
        try {
            setTheme(AppPreferences.getThemeStyle());
        } catch (IllegalStateException e) {
            // Standard-Theme beibehalten
        }
        // Song search starts enabled with each creation; onTitleChanged skips searches while this
        // preference is true.
        AppPreferences.setBoolean("PREF_KEY_SUPPRESS_SONG_SEARCH", false);

        // The no-argument Handler binds to the looper of the thread running onCreate; the fade
        // runnable runs there.
        handler = new Handler();
        coverSource = new DiscogsSearch(this);
        songSearcher = new GeniusLyricsSearch(this);
        // The restored station gives the initial metadata its name and lets the title handler run
        // before a station is chosen in this session.
        currentStation = AppPreferences.getLastStation(this);

        // get the notification ready
        notificationHelper = new NotificationHelper(this);

        // Create a MediaSessionCompat
        mediaSession = new MediaSessionCompat(this, MusicService.class.getSimpleName(), null, null);

        callback = new SessionCallback();
        mediaSession.setCallback(callback, null);

        // Enable callbacks from media buttons, transport controls and queue commands
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // Set the session's token so that client activities can communicate with it.
        MediaSessionCompat.Token token = mediaSession.getSessionToken();
        if (token == null) {
            // A service instance can set its token only once; a second pass through onCreate after
            // onDestroy reaches the next check and throws IllegalStateException, which
            // onMediaButtonEvent catches.
            throw new IllegalArgumentException("Session token may not be null");
        }
        if (getSessionToken() != null) {
            throw new IllegalStateException("The session token has already been set");
        }
        setSessionToken(token);

        // Indicate you're ready to receive media commands
        mediaSession.setActive(true);

        // Initial playback state: paused
        // A new service always starts paused, with position 0 at the current elapsedRealtime.
        playbackState = new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PAUSED, 0, 1, SystemClock.elapsedRealtime()).build();
        // Example: started at elapsedRealtime 5000, the session shows paused at position 0 with
        // speed 1 as of 5000.
        mediaSession.setPlaybackState(playbackState);

        // Falls back to the string resource when no last station is stored.
        String stationName = getApplicationContext().getString(R.string.Default_Sendername);
        if (currentStation != null) {
            stationName = currentStation.name;
        }
        String stoppedText = getApplicationContext().getString(R.string.PlayerStatePaused);

        // Initial metadata
        if (metadataBuilder == null)
            metadataBuilder = new MediaMetadataCompat.Builder();
        // Without the swap preference the station name goes into the title keys and the paused
        // text into the subtitle and artist keys; with it, the two change places.
        if (!AppPreferences.getBoolean("PREF_KEY_SWAP_STATION_TITLE", false)) {
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, stationName);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, stationName);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, stoppedText);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, stoppedText);
        } else {
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, stationName);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, stationName);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, stoppedText);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, stoppedText);
        }
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, "");
        // The built-in cover is decoded here; updateCoverMetadata also pushes the initial metadata
        // to the now active session.
        updateCoverMetadata(getCover());

        // Its constructor also creates coverLoader, which onStartCommand and later state changes
        // depend on.
        playerCallback = new PlayerCallback();

        shutdownReceiver = new ShutdownReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        // Receives both system shutdown and Bluetooth connection events; ShutdownReceiver tells
        // them apart by action.
        registerReceiver(shutdownReceiver, filter);

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(prefListener);
    }

    /**
     * Also called directly by ShutdownReceiver, so it must tolerate a second call; the destroyed
     * flag makes later calls return at once.
     */
    @Override
    public void onDestroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        EventLog.log(context, "Beende Radionator Service");
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefListener);
        inForeground = false;
        // Passing true removes the notification along with the foreground state; the cancel below
        // removes it by its id 412 as well.
        stopForeground(true);
        if (notificationHelper != null) {
            notificationHelper.notificationManager.cancel(412);
        }

        // Stops and releases the player only once; released is set at the end so a second teardown
        // skips this block.
        if (player != null && !player.released) {
            player.stop(null);
            // The ExoPlayer instance is static on RadioPlayer, so it is released and cleared here
            // to let a later player start afresh.
            if (RadioPlayer.exoPlayer != null) {
                RadioPlayer.exoPlayer.removeAnalyticsListener(player.playerListener);
                RadioPlayer.exoPlayer.release();
                RadioPlayer.exoPlayer = null;
            }
            if (player.adVolumeController != null) {
                if (player.adVolumeController.preferences != null)
                    player.adVolumeController.preferences.unregisterOnSharedPreferenceChangeListener(player.adVolumeController.preferenceListener);
            }
            player.released = true;
        }

        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        // Clearing context allows onCreate to run again on this instance when a media button
        // arrives later.
        context = null;

        if (shutdownReceiver != null) {
            unregisterReceiver(shutdownReceiver);
        }

        // Ausstehende Nachrichten des Stop-Handlers entfernen
        stopHandler.removeCallbacksAndMessages(null);
        // Stops a running alarm fade so it does not touch the player after teardown.
        handler.removeCallbacks(fadeRunnable);
    }

    /**
     * Every start command first brings the service into the foreground, then makes sure a player
     * exists before dispatching the intent action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (coverLoader != null) {
            // startForegroundNotification returns early from the foreground part when inForeground
            // is already true, so repeated starts do not post the notification again.
            coverLoader.startForegroundNotification(coverLoader, playbackState);
        }

        if (player == null) {
            player = new RadioPlayer(this, playerCallback);
        }

        if (intent != null) {
            String action = intent.getAction();

            // An action is handled only when the session callback, player and playback state all
            // exist; otherwise it is just logged.
            if (action != null && callback != null && player != null && playbackState != null) {
                EventLog.log(context, "onStartCommand(): Received action " + action);
                switch (action) {
                    case "HOME_SCREEN_WIDGET_INTENT_PLAY":
                        EventLog.log(getApplicationContext(), "Play gedrückt im Start-Widget");
                        callback.onPlay();
                        break;
                    case "HOME_SCREEN_WIDGET_INTENT_PLAY_PAUSE":
                        EventLog.log(getApplicationContext(), "Play/Pause gedrückt im Start-Widget");
                        togglePlayPause();
                        break;
                    // An alarm reschedules the next alarm first, so the next occurrence is set
                    // even when this start is ignored below.
                    case "ALARM_STARTED":
                        AlarmClock.scheduleAlarm(getApplicationContext());
                        EventLog.log(getApplicationContext(), "Wecker Start");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            EventLog.log(getApplicationContext(),
                                    getString(RadioDialogs.isPowerSaveMode(getApplicationContext()) ?
                                            R.string.event_log_energy_save_mode_switched_on : R.string.event_log_energy_save_mode_switched_off));
                        }
                        // Wecker ignorieren wenn Radio schon läuft
                        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                            String name = AppPreferences.getLastStation(this).name;
                            EventLog.log(context, "Der Wecker wurde ignoriert da gerade ein Sender gehört wird.");
                            break;
                        }
                        if (AppPreferences.getBoolean("PREF_KEY_ALARM_INCREASE_VOLUME", false)) {
                            // Starts the fade from silence: volume 0, ducked set, first step after
                            // one second, then playback is started.
                            fadeStep = 0;
                            fadeVolume = 0;
                            if (player != null) {
                                player.ducked = true;
                            }
                            handler.postDelayed(fadeRunnable, 1000L);
                        }
                        // onPlay starts the last station, so an alarm plays whatever was heard
                        // last.
                        callback.onPlay();
                        break;
                    case "HOME_SCREEN_WIDGET_INTENT_PAUSE":
                        EventLog.log(getApplicationContext(), "Pause gedrückt im Start-Widget");
                        callback.onPause();
                        break;
                    case "HOME_SCREEN_WIDGET_INTENT_SKIP_TO_PREVIOUS":
                        EventLog.log(getApplicationContext(), "Vorheriger Favorit gedrückt im Start-Widget");
                        callback.onSkipToPrevious();
                        break;
                    case "HOME_SCREEN_WIDGET_INTENT_SKIP_TO_NEXT":
                        EventLog.log(getApplicationContext(), "Nächster Favorit gedrückt im Start-Widget");
                        callback.onSkipToNext();
                        break;
                    default:
                        break;
                }
            } else {
                if (action != null) {
                    EventLog.log(context, "onStartCommand(): error: something is null");
                }
            }
        } else {
            EventLog.log(context, "onStartCommand(): error: intent == null");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Root für Media-Browser-Clients
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // The same hints go to every client, including the one that gets the empty root.
        Bundle extras = new Bundle();
        // 2 = Raster, 1 = Liste
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2);
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);

        // This app's own package gets the favorites root and enables browsing without being marked
        // external.
        if (clientPackageName.equals("com.av.android.radionator")) {
            browseEnabled = true;
            return new BrowserRoot("MEDIA_ID_FAVORITES", extras);
        }

        // Assistant
        if (clientPackageName.equals("com.google.android.googlequicksearchbox")) {
            // This client gets a root whose children are empty; browseEnabled and externalClient
            // are left as they were.
            return new BrowserRoot("MEDIA_ID_NONE", extras);
        }

        // Any other client is marked external, so its unbind later stops playback and the service.
        externalClient = true;
        browseEnabled = true;

        return new BrowserRoot("MEDIA_ID_FAVORITES", extras);
    }

    // Inhalte für Media-Browser-Clients
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        EventLog.log(getApplicationContext(), "onLoadChildren(), parentId = " + parentId);
        // MEDIA_ID_FAVORITES returns favorites only, MEDIA_ID_ALL all stations; any other id gets
        // an empty list.
        switch (parentId) {
            case "MEDIA_ID_FAVORITES":
                result.sendResult(StationRepository.getInstance(this).getMediaItems(true));
                break;

            case "MEDIA_ID_ALL":
                result.sendResult(StationRepository.getInstance(this).getMediaItems(false));
                break;
            default:
                result.sendResult(new ArrayList<>());
                // When no client has received a browsable root since creation, a request for an
                // unknown parent stops playback and the service through onStop.
                if (browseEnabled)
                    return;
                if (callback != null) {
                    callback.onStop();
                }
                break;
        }

    }

    /**
     * Lazily decodes the built-in image, so it never returns null unless decoding fails.
     */
    public final Bitmap getCover() {
        if (cover == null)
            cover = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.no_cover_3, null);
        return cover;
    }

    /**
     * Pushes a cover to the session metadata, the widgets and the notification; requires
     * notificationHelper to be set.
     */
    public final void updateCover(final Bitmap coverBitmap) {

        if (coverBitmap == null) {
            EventLog.log(this, "onNewCover: Error: cover == null");
            return;
        }

        // Metadaten
        updateCoverMetadata(coverBitmap);

        // Für die Widgets merken
        lastCover = coverBitmap;
        updateWidgets();
        notificationHelper.showNotification(metadata, playbackState, getSessionToken());
    }

    /**
     * Resets display to a new station: writes the name, clears the song line and cover, updates
     * widgets and starts loading the logo into coverTarget.
     */
    public void updateStation(Station station) {

        // Titel und Cover überschreiben
        String name;
        // Wenn Station null ist, wird der letzte Name gezeigt
        if (station == null) {
            // With a null station the name saved by startPlayingStationName is used, or the
            // default name when none is saved; needs context set.
            name = AppPreferences.getString("LastStationName", context.getString(R.string.Default_Sendername));
        } else {
            name = station.nickname != null ? station.nickname : station.name;
        }
        // Clearing cover makes a later applyDefaultCover show the built-in image instead of the
        // previous station's logo.
        cover = null;

        // Metadaten
        if (!AppPreferences.getBoolean("PREF_KEY_SWAP_STATION_TITLE", false)) {
            // The name fills the title keys and the song keys are emptied; with the swap
            // preference the roles are reversed.
            metadataBuilder.putString(MediaMetadataCompat
                    .METADATA_KEY_DISPLAY_TITLE, name);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, name);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "");
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "");
        } else {
            metadataBuilder.putString(MediaMetadataCompat
                    .METADATA_KEY_DISPLAY_SUBTITLE, name);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, name);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "");
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, "");
        }
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, "");
        metadata = metadataBuilder.build();
        pushMetadata();

        // Widgets
        stationName = station != null && station.nickname != null ? station.nickname : name;
        // Empties the song line of the widgets until the stream reports a new title.
        songTitle = "";
        updateWidgets();

        // Logo Laden
        if (station != null && station.logoUrl != null) {
            // Logo requests time out after 2000 ms and are scaled and center-cropped to 512x512;
            // failures load the built-in image through the error drawable.
            RequestBuilder<Bitmap> builder = Glide.with(this.getApplicationContext()).asBitmap();
            builder.load(station.logoUrl);
            builder.timeout(2000)
                    .override(512, 512)
                    .centerCrop()
                    .error(R.drawable.no_cover_3)
                    .into(coverTarget);
        }
    }

    /**
     * Skips the update when the session is missing or inactive, for example after onDestroy;
     * exceptions from setMetadata are logged, not thrown.
     */
    public final void pushMetadata() {
        if (mediaSession != null && mediaSession.isActive()) {
            try {
                mediaSession.setMetadata(metadata);
            } catch (Exception e) {
                EventLog.log(context, "Fehler beim setzen der Metadaten: " + e.getMessage());
            }
        }
    }

    /**
     * Playing, buffering and connecting all stop with the paused text; paused starts the last
     * station; stopped and other states do nothing.
     */
    public final void togglePlayPause() {
        if (player != null
                && (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING || playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING
                || playbackState.getState() == PlaybackStateCompat.STATE_CONNECTING)) {
            player.stop(getString(R.string.PlayerStatePaused));

        } else if (playbackState.getState() == PlaybackStateCompat.STATE_PAUSED) {
            startLastStation();
        }
    }

    /**
     * Looks up the station by name, falling back to the last station when the name is unknown,
     * then saves it, starts the stream and resets the display.
     */
    public final void startPlayingStationName(String newStationName) {
        if (newStationName == null) {
            EventLog.log(getApplicationContext(), "startPlayingStationName(): Fehler: name == null");
            return;
        }

        // Station holen
        Station newStation = StationRepository.getInstance(this).findStation(newStationName);
        // Example: an unknown name with a saved last station plays that last station instead; with
        // none saved the call ends here.
        if (newStation == null) {
            EventLog.log(getApplicationContext(), "startPlayingStationName(): Fehler: Keine Sender gefunden zu Name " + newStationName);
            newStation = AppPreferences.getLastStation(this);
            // Wenn auch diese null ist, gar nix machen
            if (newStation == null) return;
        }
        // The nickname wins over the name for display and for the saved last station name.
        String displayName = newStation.name;
        if (newStation.nickname != null) {
            displayName = newStation.nickname;
        }

        // laufende Cover-Suche abbrechen
        if (coverSource != null) {
            // Marks the running cover search as cancelled so its results for the old station are
            // not used.
            coverSource.cancelled = true;
        }

        // Main Player starten
        if (player == null) {
            player = new RadioPlayer(this, playerCallback);
        }
        if (player != null) {
            // A playing stream is stopped first; a connecting or buffering one is not stopped
            // here.
            if (playbackState == null || playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                player.stop(null);
            }

            // Saved under the display name; onSkipToNext and onSkipToPrevious match it against
            // both name and nickname.
            AppPreferences.setString("LastStationName", displayName);
            // Station merken
            AppPreferences.setString("PREF_KEY_LAST_STATION_STREAM_URL", newStation.streamUrl);
            AppPreferences.setString("PREF_KEY_LAST_STATION_LOGO_URL", newStation.logoUrl);
            currentStation = newStation;
            playingTrack = null;
            searchQuery = null;

            // Playback starts before updateStation, so updateStation reads the newly saved station
            // name and resets the title after play has been requested.
            player.play(newStation.getStreamUrl(context));
            // Playback still starts when the saved volume is 0; only a toast reports it.
            if (AppPreferences.getVolume() == 0) {
                Toast.makeText(getApplicationContext(), R.string.ToastMessageVolumeZero, Toast.LENGTH_LONG).show();
            }
            updateStation(newStation);
        } else {
            EventLog.log(getApplicationContext(), "startPlayingStationName(): Fehler: kein Player");
        }
    }

    /**
     * Does nothing until both builder and session exist or when the bitmap is null.
     */
    public void updateCoverMetadata(final Bitmap cover) {

        if (metadataBuilder != null && mediaSession != null && cover != null) {

            // Daten für MediaSession setzen
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, cover);
            // The album art key is set only with the home screen background preference; the
            // display icon is always set.
            if (AppPreferences.getBoolean("PREF_KEY_SHOW_HOME_SCREEN_BACKGROUND", false)) {
                metadataBuilder
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, cover);
            }
            // COVER_LOADED abwechselnd setzen
            if (coverFlip == 0) {
                // Example: the first call writes "0", the second "1", the third "0" again, so two
                // consecutive cover updates never carry the same value.
                metadataBuilder.putString("COVER_LOADED", "0");
                coverFlip = 1;
            } else {
                metadataBuilder.putString("COVER_LOADED", "1");
                coverFlip = 0;
            }
            metadata = metadataBuilder.build();
            pushMetadata();
        }
    }

    /**
     * Reloads the station from preferences and plays it by name; nothing happens when no last
     * station is stored.
     */
    public final void startLastStation() {
        currentStation = AppPreferences.getLastStation(this);
        if (currentStation == null) {
            return;
        }
        EventLog.log(getApplicationContext(), "startLastStation(): " + currentStation.name);
        startPlayingStationName(currentStation.name);
    }

    /**
     * Builds both widget layouts, fills the text and cover views and applies them as partial
     * updates to all widgets of both providers.
     */
    public final void updateWidgets() {
        AppWidgetManager appWidgetManager =
                AppWidgetManager.getInstance(getApplicationContext());

        if (appWidgetManager == null) {
            return;
        }

        // Home Screen Widgets
        ComponentName thisWidget = new ComponentName(this,
                WidgetHomeProvider.class);
        ComponentName widget2 = new ComponentName(this,
                WidgetHomeProvider2.class);
        RemoteViews views = new RemoteViews(
                this.getPackageName(), R.layout.widget_home);
        RemoteViews views2 = new RemoteViews(
                this.getPackageName(), R.layout.widget_home_2);

        // The swap preference decides which view gets the song title; a null title leaves that
        // view unchanged, since only set views are sent.
        if (songTitle != null) {
            if (!AppPreferences.getBoolean("PREF_KEY_SWAP_STATION_TITLE", false)) {
                views.setTextViewText(R.id.tvHomeWidgetTitle, songTitle);
                views2.setTextViewText(R.id.tvHomeWidgetTitle, songTitle);
            } else {
                views.setTextViewText(R.id.tvHomeWidgetStationName, songTitle);
                views2.setTextViewText(R.id.tvHomeWidgetStationName, songTitle);
            }
        }
        // With the swap preference the station name goes into the title view, mirroring the song
        // title branch above.
        if (stationName != null) {
            if (!AppPreferences.getBoolean("PREF_KEY_SWAP_STATION_TITLE", false)) {
                views.setTextViewText(R.id.tvHomeWidgetStationName, stationName);
                views2.setTextViewText(R.id.tvHomeWidgetStationName, stationName);
            } else {
                views.setTextViewText(R.id.tvHomeWidgetTitle, stationName);
                views2.setTextViewText(R.id.tvHomeWidgetTitle, stationName);
            }
        }

        // The shared static cover is preferred, so all widgets show the last cover even when this
        // instance has none of its own yet.
        Bitmap bmp = lastCover;
        if (bmp == null) {
            bmp = getCover();
        }
        views.setImageViewBitmap(R.id.ivHomeWidgetCover, bmp);
        views2.setImageViewBitmap(R.id.ivHomeWidgetCover, bmp);
        try {
            // Update failures are logged and the second provider is skipped only if the first call
            // throws.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), views);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widget2), views2);
        } catch (Exception e) {
            String message = "Fehler beim Widget Update: " + e.getMessage();
            EventLog.log(this.context, message);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task stops the service.
        stopSelf();
    }

    /**
     * Only unbinding while an external client is marked stops playback and the service; the flag
     * is reset so it happens once per such client.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        if (externalClient) {
            // Service beenden, wenn ein externer Client getrennt wurde
            if (callback != null) {
                callback.onStop();
            }
            externalClient = false;
        }
        return super.onUnbind(intent);
    }

    /**
     * Receives player events: state changes and stream titles, and turns them into session state,
     * metadata, widget text, playlist entries and cover loads.
     */
    public class PlayerCallback extends UiListener {

        public PlayerCallback() {
            super(2);
            // Sets the service's coverLoader as a side effect, so it exists as soon as onCreate
            // creates this callback.
            MusicService.this.coverLoader = new CoverLoader();
        }

        /**
         * Stores the new state, passes a non-empty message on as a title, then adjusts covers and
         * foreground state by the new state.
         */
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state, String message) {

            if (destroyed) {
                return;
            }

            if (mediaSession == null) {
                return;
            }
            // The session gets the state before the field is updated, so code reading
            // playbackState afterwards sees the same value the session has.
            mediaSession.setPlaybackState(state);

            playbackState = state;
            if (message != null && !message.isEmpty()) {
                // The current streamCoverUrl is passed on, so onTitleChanged keeps it rather than
                // clearing it.
                onTitleChanged(message, streamCoverUrl);
            }

            switch (playbackState.getState()) {
                case PlaybackStateCompat.STATE_STOPPED:
                    applyDefaultCover(MusicService.this);
                    break;
                // Pausing clears the current track and query, shows the default or logo cover and
                // leaves the foreground while keeping the notification; both pending Glide loads
                // are cleared so no late image replaces it.
                case PlaybackStateCompat.STATE_PAUSED:
                    playingTrack = null;
                    searchQuery = null;
                    applyDefaultCover(MusicService.this);
                    if (coverLoader != null) {
                        // Vordergrund verlassen und laufende Bildladevorgänge abbrechen
                        inForeground = false;
                        MusicService.this.stopForeground(false);
                        Glide.with(getApplicationContext()).clear(coverLoader.songCoverTarget);
                        Glide.with(getApplicationContext()).clear(coverTarget);
                    }
                    break;
                // Playing and connecting both enter the foreground and start loading the station
                // logo; connecting also clears the track and query.
                case PlaybackStateCompat.STATE_PLAYING:
                    if (coverLoader != null) {
                        coverLoader.startForegroundNotification(coverLoader, playbackState);
                    }
                    break;
                case PlaybackStateCompat.STATE_CONNECTING:
                    if (coverLoader != null) {
                        coverLoader.startForegroundNotification(coverLoader, playbackState);
                    }
                    playingTrack = null;
                    searchQuery = null;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onTitleChanged(String addInfo, String coverUrl) {
            // Stored before anything else. loadCover prefers a non-empty streamCoverUrl over the URL it
            // is given.
            streamCoverUrl = coverUrl;

            if (addInfo != null && !addInfo.isEmpty()) {
                // Example: track text "Artist - Song" on station "X" is stored raw here and the
                // extracted title is kept as searchQuery.
                playingTrack = addInfo;
                String currentStationName = AppPreferences.getString("LastStationName", "");
                searchQuery = RadioDialogs.extractTitle(getApplicationContext(), playingTrack, currentStationName);

                // No station? Display add info instead of making a search query.
                if (currentStation == null) {
                    refreshStationInfo(searchQuery, null, null);
                    return;
                }

                // With formatted titles the extracted text replaces the raw track text for
                // display.
                if (currentStation.titleShowFormatted) {
                    playingTrack = searchQuery;
                }

                // Kein Titel erkannt? Zusatzinfo direkt anzeigen.
                if (searchQuery == null) {
                    refreshStationInfo(addInfo, null, null);
                    return;
                }
                // Shows the track text without a cover URL, which rebuilds the notification
                // immediately.
                refreshStationInfo(playingTrack, null, null);

                // Darf speziell für den Sender kein Bild gesucht werden?
                boolean hasNoCovers = currentStation.tags != null && currentStation.tags.contains("NoCover");
                // Searches run only for stations without the NoCover tag and while song search is
                // not suppressed.
                if (!hasNoCovers
                        && !AppPreferences.getBoolean("PREF_KEY_SUPPRESS_SONG_SEARCH", false)) {
                    // Titelsuche starten
                    GeniusLyricsSearch searcher = songSearcher;
                    String query = searchQuery;
                    Context searchContext = searcher.context;
                    // Parsed as (context set and title is unwanted) or query null, empty or
                    // shorter than 3 characters. For example, "AB" ends the search at once with an
                    // empty result instead of starting a lookup.
                    if (searchContext != null && RadioDialogs.isUnwantedTitle(searchContext, query)
                            || query == null || query.isEmpty() || query.length() < 3) {
                        searcher.endSearch(null, null);
                    } else if (searcher.busy) {
                        // Suche läuft bereits: neue Anfrage vormerken
                        if (!query.equals(searcher.cache.query)) {
                            // Example: while a search for "A - B" runs, a new query "C - D" is
                            // remembered as pending; a repeat of the cached query is not queued.
                            searcher.pendingQuery = query;
                        }
                    } else {
                        // A new search reports to lyricsCallback, which hands off to coverSource
                        // when no cover is found.
                        searcher.lyricsListener = null;
                        searcher.coverListener = lyricsCallback;
                        searcher.startSearch(query);
                    }
                }
            } else {
                // An empty track text clears the title only when the previous track was
                // unwanted. The coverUrl argument is passed on as the cover URL.
                if (RadioDialogs.isUnwantedTitle(context, playingTrack)) {
                    refreshStationInfo("", null, coverUrl);
                }
            }
        }

        /**
         * Shows the given text in the metadata and loads a cover if an http url is given.
         * @param mainTitle main display text
         * @param lowerLine additional text, shown in brackets
         * @param url cover url
         */
        public final void refreshStationInfo(String mainTitle, String lowerLine, String url) {

            // Metadata and widgets are updated first, so any cover loaded below attaches to the
            // new text.
            updateNowPlaying(mainTitle, lowerLine);

            // The prefix check also accepts https URLs; anything else, including null, shows the
            // notification with the current cover.
            boolean canRequestCover = (url != null) && (url.startsWith("http"));
            if (canRequestCover) {
                MusicService.this.coverLoader.loadCover(MusicService.this.coverLoader, url);
            } else {
                notificationHelper.showNotification(metadata, playbackState, MusicService.this.getSessionToken());
            }
        }

        /**
         * Updates the metadata and the widget title with the given texts and adds the title to the playlist.
         * @param keyText main display text
         * @param valueText additional text, shown in brackets
         */
        public final void updateNowPlaying(String keyText, String valueText) {
            // Null texts are turned into empty strings so the checks below and the string joins
            // never see null.
            if (keyText == null) {
                keyText = "";
            }
            if (valueText == null) {
                valueText = "";
            }
            // The description always holds the extra text; the visible line joins both as "key
            // (value)" only when the value is non-empty.
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, valueText);
            // Example: key "Artist - Song" with value "Live" writes "Artist - Song (Live)" to the
            // artist key and widgets; with the swap preference it goes to the title keys instead.
            if (!AppPreferences.getBoolean("PREF_KEY_SWAP_STATION_TITLE", false)) {
                metadataBuilder.putString(MediaMetadataCompat
                        .METADATA_KEY_DISPLAY_SUBTITLE, keyText);
                if (!valueText.isEmpty()) {
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, keyText + " (" + valueText + ")");
                    setStationTitle(MusicService.this, keyText + " (" + valueText + ")");
                } else {
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, keyText);
                    setStationTitle(MusicService.this, keyText);
                }
            } else {
                metadataBuilder.putString(MediaMetadataCompat
                        .METADATA_KEY_DISPLAY_TITLE, keyText);
                if (!valueText.isEmpty()) {
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, keyText + " (" + valueText + ")");
                    setStationTitle(MusicService.this, keyText + " (" + valueText + ")");
                } else {
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, keyText);
                    setStationTitle(MusicService.this, keyText);
                }
            }
            // Rebuilt and pushed here, so the session shows the new text even when no cover
            // follows.
            metadata = metadataBuilder.build();
            pushMetadata();

            // Only non-empty titles are offered to the playlist, and only while a playlist dialog
            // instance exists.
            if (!keyText.isEmpty()) {
                PlaylistDialog playlistDialog = PlaylistDialog.getInstance();
                if (playlistDialog != null) {
                    String station = currentStation == null ? null : currentStation.name;
                    String displayTitle = RadioDialogs.extractTitle(getApplicationContext(), keyText, station);
                    // An entry needs a station name and a title that contains " - " but not the
                    // station name; "Radio X - News" on station "Radio X" is skipped.
                    if (station != null && !station.isEmpty()
                            && displayTitle != null && !displayTitle.isEmpty()
                            && !displayTitle.contains(station)
                            && displayTitle.contains(" - ")) {

                        // Consecutive repeats of the same title add no new entry.
                        if (playlistDialog.title == null || !playlistDialog.title.equals(displayTitle)) {

                            playlistDialog.title = displayTitle;

                            // Entries carry only hours and minutes, for example "07:05".
                            String timeStamp = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());

                            // Add Entry
                            PlaylistDialog.PlaylistAdapter adapter = playlistDialog.adapter;
                            PlaylistDialog.PlaylistEntry entry = new PlaylistDialog.PlaylistEntry(timeStamp, station, displayTitle);
                            // A single entry with an empty title is removed before the first real
                            // entry is added.
                            if (adapter.entries.size() == 1 && adapter.entries.get(0).title.isEmpty()) {
                                adapter.entries.remove(0);
                            } else if (adapter.entries.size() >= 1000) {
                                // Überlauf abfangen
                                adapter.entries.remove(adapter.entries.size() - 1);
                            }
                            // Newest entries go to the front; at 1000 entries the last one is
                            // dropped first, so the list stays at 1000.
                            adapter.entries.add(0, entry);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * Lets CoverLoader reach the service through its outer PlayerCallback.
         */
        final MusicService getService() {
            return MusicService.this;
        }

        /**
         * Starts the foreground notification and loads station logos and song covers; its methods
         * take the loader itself as their first argument and reach the service through it.
         */
        public class CoverLoader {

            /**
             * Receives song covers; an image is taken only while still playing and when at least
             * 10 pixels in both sides, and unlike coverTarget it does not replace the stored
             * cover.
             */
            public CustomTarget<Bitmap> songCoverTarget = new CustomTarget<Bitmap>() {

                @Override
                public void onResourceReady(Bitmap cover, Transition<? super Bitmap> transition) {
                    MusicService service = MusicService.this;
                    // Nur übernehmen, wenn gespielt wird und das Bild nicht zu klein ist
                    if (!service.destroyed && service.playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                            && cover.getHeight() >= 10 && cover.getWidth() >= 10) {
                        MusicService.this.updateCover(cover);
                    }
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    // Set default cover
                    MusicService.applyDefaultCover(MusicService.this);
                }

                @Override
                public void onLoadCleared(Drawable drawable) {}
            };

            /**
             * Enters the foreground once, then loads the saved station logo on every call.
             */
            public void startForegroundNotification(MusicService.PlayerCallback.CoverLoader mine, final PlaybackStateCompat playbackState) {
                MusicService service = mine.getPlayerCallback().getService();

                // inForeground is set only after startForeground succeeds, so a failure leaves it
                // false and the next call tries again.
                if (!service.inForeground) {
                    try {
                        if (service.notificationHelper != null) {
                            // The notification is built from the current metadata before the
                            // service is started, so it shows the current texts.
                            Notification notification = service.notificationHelper.buildNotification(service.metadata, playbackState, service.getSessionToken());

                            // Start Service für android O und höher
                            Context context = mine.getPlayerCallback().getService();
                            Intent intent = new Intent(mine.getPlayerCallback().getService(), MusicService.class);
                            // Starting the service itself puts it in the started state, so it
                            // keeps running until stopSelf rather than only while clients are
                            // bound; on Android O and later that start must go through
                            // startForegroundService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                ContextCompat.startForegroundService(context, intent);
                            } else {
                                context.startService(intent);
                            }

                            // Uses the same notification id 412 that onDestroy() and onStop() cancel.
                            mine.getPlayerCallback().getService().startForeground(412, notification);
                            mine.getPlayerCallback().getService().inForeground = true;
                        }
                    } catch (Exception e) {
                        // Errors are only logged; playback goes on without foreground state.
                        EventLog.log(mine.getPlayerCallback().getService().getApplicationContext(), "Fehler bei Service Start.");
                    }
                }

                // Senderlogo laden
                String logoUrl = AppPreferences.getString("PREF_KEY_LAST_STATION_LOGO_URL", "");
                // Only http and https logo URLs are loaded; an empty saved URL leaves the current
                // cover.
                if (logoUrl.startsWith("http")) {

                    RequestBuilder<Bitmap> builder = Glide.with(mine.getPlayerCallback().getService().getApplicationContext()).asBitmap();
                    builder.load(logoUrl);
                    builder
                            .timeout(2000)
                            .override(512, 512)
                            .centerCrop()
                            .error(R.drawable.no_cover_3)
                            .into(mine.getPlayerCallback().getService().coverTarget);
                }
            }

            /**
             * Records the requested URL, lets a stream cover URL override it, and either posts an
             * image load on the main looper or applies the default cover.
             */
            public void loadCover(final MusicService.PlayerCallback.CoverLoader mine, String url) {
                mine.getPlayerCallback().getService().coverUrl = url;
                String streamCoverUrl = mine.getPlayerCallback().getService().streamCoverUrl;
                // A non-empty streamCoverUrl overrides the passed URL. coverUrl still keeps the URL that
                // was asked for, and the preference listener reloads with it.
                if (streamCoverUrl != null && !streamCoverUrl.isEmpty()) {
                    url = streamCoverUrl;
                }

                // Kann Cover geladen werden von URL
                if (url != null && !url.isEmpty()
                        && AppPreferences.getBoolean("LoadImages", true)) {
                    // currentStation must be set on this path; stations tagged NoCover always get
                    // the default cover.
                    String tags = mine.getPlayerCallback().getService().currentStation.tags;
                    boolean hasNoCovers = tags != null && tags.contains("NoCover");
                    if (!hasNoCovers) {
                        // Returns after posting, so the default cover is applied only when no load
                        // is started.
                        new Handler(Looper.getMainLooper()).post(new CoverImageLoader(mine, url));
                        return;
                    }
                }
                // Reached for an empty URL, disabled image loading or a NoCover station.
                applyDefaultCover(mine.getPlayerCallback().getService());
            }

            PlayerCallback getPlayerCallback() {
                return PlayerCallback.this;
            }
        }
    }

    /**
     * Maps session transport controls, media buttons and custom commands onto the service's play,
     * stop and station methods.
     */
    public class SessionCallback extends MediaSessionCompat.Callback {

        // This is the play button in the notification.
        @Override
        public void onPlay() {
            // If already playing do nothing
            if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                // A play request while already playing is only logged.
                EventLog.log(getApplicationContext(), "MusicService: onPlay() ignored. Already playing.");
                String localStation = AppPreferences.getLastStation(context).name;
                return;
            }
            // Otherwise start the last station
            startLastStation();
        }

        // This is the pause button in the notification.
        @Override
        public void onPause() {

            // Pausing while already paused is ignored; any other state stops the player with the
            // paused text.
            if (playbackState != null && playbackState.getState() == PlaybackStateCompat.STATE_PAUSED) {
                EventLog.log(getApplicationContext(), "MusicService: onPause() ignored. Already paused.");
                return;
            }
            // Pause the player
            if (player != null) {
                player.stop(getString(R.string.PlayerStatePaused));
            }
        }

        /**
         * Picks the favorite after the last station, wrapping to the first, and passes it to
         * handleStationClick.
         */
        @Override
        public void onSkipToNext() {
            EventLog.log(getApplicationContext(), "MusicService: onSkipToNext()");
            Station newStation = null;
            StationRepository stationRepository = StationRepository.getInstance(context);
            // Nothing happens until the station list has been loaded.
            if (stationRepository.stations != null) {
                String lastStationName = AppPreferences.getString("LastStationName", "");
                // With no saved last station the first favorite is chosen.
                if (lastStationName.isEmpty()) {
                    // Wenn kein letzter Sendername gegeben ist, ist es der erste Sender in der Liste
                    if (stationRepository.favorites.size() >= 1) {
                        newStation = stationRepository.favorites.get(0);
                    }
                } else {
                    // Favoritenliste durchsuchen
                    if (stationRepository.favorites.size() == 0) {
                        // If there is no favorite -> return null and don't search stations
                        // meaning: don't call handleStationClick()
                    } else if (stationRepository.favorites.size() == 1) {
                        // If there is one favorite -> return this favorite and don't search stations
                        newStation = stationRepository.favorites.get(0);
                    } else {
                        // Search and return following station if station exists in  favorites
                        int index = 0;
                        // Stops at the last station's index, or at the list size when it is not a
                        // favorite.
                        while (index < stationRepository.favorites.size() && !stationRepository.favorites.get(index).matchesNameOrNickname(lastStationName)) {
                            index++;
                        }
                        // Example: favorites A, B, C with last C gives index 3, which wraps to A;
                        // with last A it gives B; a last station not in the list also gives A.
                        if (++index < stationRepository.favorites.size()) {
                            newStation = stationRepository.favorites.get(index);
                        } else {
                            newStation = stationRepository.favorites.get(0);
                        }
                    }
                }
            }
            if (newStation != null) {
                MusicService.handleStationClick(MusicService.this, newStation.name);
            }
        }

        /**
         * Picks the favorite before the last station, wrapping to the last favorite, and passes it
         * to handleStationClick.
         */
        @Override
        public void onSkipToPrevious() {
            EventLog.log(getApplicationContext(), "MusicService: onSkipToPrevious()");
            Station newStation = null;
            StationRepository stationRepository = StationRepository.getInstance(context);
            if (stationRepository.stations != null) {
                String lastStationName = AppPreferences.getString("LastStationName", "");
                if (lastStationName.isEmpty()) {
                    // Wenn kein letzter Sendername gegeben ist, ist es der erste Sender in der Liste
                    if (stationRepository.favorites.size() >= 1) {
                        newStation = stationRepository.favorites.get(0);
                    }
                } else {
                    if (stationRepository.favorites.size() == 0) {
                        // If there is no favorite -> return null and don't search stations
                        // meaning: don't call handleStationClick()
                    } else if (stationRepository.favorites.size() == 1) {
                        // If there is one favorite -> return this favorite and don't search stations
                        newStation = stationRepository.favorites.get(0);
                    } else {
                        // Search and return preceding station if station exists in favorites
                        int index = 0;
                        while (index < stationRepository.favorites.size() && !stationRepository.favorites.get(index).matchesNameOrNickname(lastStationName)) {
                            index++;
                        }
                        // A last station not found among the favorites leaves index at the list
                        // size and falls through to the first favorite.
                        if (index < stationRepository.favorites.size()) {
                            // Example: favorites A, B, C with last A gives index -1, which wraps
                            // to C; with last C it gives B.
                            if (--index >= 0) {
                                newStation = stationRepository.favorites.get(index);
                            } else {
                                newStation = stationRepository.favorites.get(stationRepository.favorites.size() - 1);
                            }
                        }
                        // If there are at least 2 favorites but last station is no favorite return first favorite
                        else {
                            newStation = stationRepository.favorites.get(0);
                        }
                    }
                }
            }
            if (newStation != null) {
                MusicService.handleStationClick(MusicService.this, newStation.name);
            }
        }

        /**
         * The media id is used as a station name, matching the ids handed out by the station
         * repository.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            EventLog.log(getApplicationContext(), "MusicService: onPlayFromMediaId()");

            // Abspielen der Station
            MusicService.this.startPlayingStationName(mediaId);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            EventLog.log(getApplicationContext(), "MusicService: onPlayFromSearch()");

            // The search query is not used; the call toggles between playing the last station and
            // pausing.
            togglePlayPause();
        }

        /**
         * URIs are accepted but ignored.
         */
        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
        }

        /**
         * Turn off Radio Music and stop the service.
         */
        @Override
        public void onStop() {
            // Only a playing stream is stopped; in every state the service leaves the foreground,
            // removes notification 412 and stops itself.
            if (player != null && playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                player.stop(getString(R.string.PlayerStatePaused));
            }
            inForeground = false;
            stopForeground(true);
            if (notificationHelper != null) {
                notificationHelper.notificationManager.cancel(412);
            }
            stopSelf();
        }

        /**
         * Handles only key-down media button intents for next, previous, play, pause and stop;
         * everything else falls back to the default handling.
         */
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            if (mediaButtonEvent == null) {
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            int keycode = event.getKeyCode();
            int action = event.getAction();

            // Key-up and repeat events go to the default handling, so each press is acted on once.
            if (action != KeyEvent.ACTION_DOWN) {
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
            // Wenn context null, ist der Service noch nicht erstellt
            if (MusicService.this.context == null) {
                // A button can arrive after onDestroy; onCreate then rebuilds the service state,
                // and its IllegalStateException sends the event to the default handling.
                try {
                    MusicService.this.onCreate();
                } catch (IllegalStateException exc) {
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
            }

            String intentAction = mediaButtonEvent.getAction();
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            // Returning true marks the event as consumed so the default handling does not act on
            // it too.
            switch (keycode) {
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    EventLog.log(getApplicationContext(), "Nächster Sender ausserhalb der App gedrückt");
                    onSkipToNext();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    EventLog.log(getApplicationContext(), "Pause ausserhalb der App gedrückt.");
                    onPause();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    EventLog.log(getApplicationContext(), "Play ausserhalb der App gedrückt.");
                    onPlay();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    EventLog.log(getApplicationContext(), "Voriger Sender ausserhalb der App gedrückt");
                    onSkipToPrevious();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    EventLog.log(getApplicationContext(), "Stop ausserhalb der App gedrückt");
                    onStop();
                    return true;
                default:
                    return super.onMediaButtonEvent(mediaButtonEvent);
            }

        }

        /**
         * Handles custom session commands: a random station, a clicked station from extras, and a
         * sleep timer pause; other commands are ignored.
         */
        @Override
        public void onCommand(String action, Bundle extras, ResultReceiver cb) {
            switch (action) {
                case "COMMAND_PLAY_RANDOM_STATION": {
                    StationRepository stationRepository = StationRepository.getInstance(context);
                    Station randomStation;
                    // An empty station list starts nothing; a single station is chosen even when
                    // it was the last one played, in which case handleStationClick toggles play
                    // and pause.
                    if (stationRepository.stations.size() == 0) {
                        randomStation = null;
                    } else if (stationRepository.stations.size() == 1) {
                        randomStation = stationRepository.stations.get(0);
                    } else {
                        String lastStationName = AppPreferences.getString("LastStationName", "");
                        Random random = new Random();
                        // With a saved last station, draws repeat until a different station comes
                        // up, so the random pick never restarts the current one.
                        randomStation = stationRepository.stations.get(random.nextInt(stationRepository.stations.size()));
                        if (!lastStationName.isEmpty()) {
                            // Nicht den zuletzt gespielten Sender wählen
                            while (randomStation.matchesNameOrNickname(lastStationName)) {
                                randomStation = stationRepository.stations.get(random.nextInt(stationRepository.stations.size()));
                            }
                        }
                    }
                    if (randomStation != null) {
                        // The picked station differs from the last one except in the single
                        // station case, so this usually starts it.
                        MusicService.handleStationClick(MusicService.this, randomStation.name);
                    }
                    break;
                }
                case "COMMAND_CLICKED_STATION": {
                    // A missing name in extras reaches handleStationClick as null, which toggles
                    // play and pause.
                    MusicService.handleStationClick(MusicService.this, extras.getString("COMMAND_CLICKED_STATION_BUNDLE_STATION_NAME"));
                    break;
                }
                // Stops with the sleep timer message instead of the paused text.
                case "COMMAND_PAUSE_FROM_SLEEP_TIMER":
                    if (player != null)
                        player.stop(context.getString(R.string.PlayerMessagePauseSleepTimer));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Static with a weak reference, so queued messages do not keep a destroyed service in memory.
     */
    public static class ServiceHandler extends Handler {

        public final WeakReference<MusicService> serviceRef;

        public ServiceHandler(MusicService mine) {
            serviceRef = new WeakReference<>(mine);
        }

        @Override
        public void handleMessage(Message msg) {
            // Does nothing once the service has been garbage collected.
            MusicService s = serviceRef.get();
            if (s != null) {
                s.stopSelf();
            }
        }

    }

    /**
     * Reacts to system shutdown and to Bluetooth connections.
     */
    public class ShutdownReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                // Calls onDestroy directly; its destroyed flag keeps the system's later onDestroy
                // from repeating the teardown.
                MusicService.this.onDestroy();
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                // Get the Bluetooth device that sent the intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = device != null ? device.getName() : "None";
                int type;
                // getType is available from API 18 on; on older versions and without a device the
                // type counts as unknown, which does not block the autostart.
                if (device != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    type = device.getType();
                } else {
                    type = BluetoothDevice.DEVICE_TYPE_UNKNOWN;
                }
                EventLog.log(getApplicationContext(), "Connected to bluetooth device " + name + ", type " + type);
                // Start Radio when connected to bluetooth device (like speaker)
                if (playbackState.getState() == PlaybackStateCompat.STATE_PAUSED && type != BluetoothDevice.DEVICE_TYPE_LE &&
                        AppPreferences.getBoolean("PREF_KEY_BLUETOOTH_AUTOSTART", false)) {
                    // Autostart needs the paused state, a device that is not Bluetooth LE only,
                    // and the autostart preference.
                    EventLog.log(getApplicationContext(), "Autostart when connected to bluetooth device " + name);
                    startLastStation();
                }
            }
        }
    }

}
