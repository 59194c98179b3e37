package app.player;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Player that hops through the favorite stations and collects the current stream title of each
 * station from its metadata.
 * When the end of the list is reached, it starts another round.
 */
public class StationPlayer {
    /**
     * List of user choosen "favorites".
     */
    public ArrayList<Station> stations;
    /**
     * Position in stations of the current station. It is -1 before a round starts, and
     * nextStationRunnable increments it before reading, so the first hop lands on index 0.
     */
    public int stationIndex;
    public FragmentActivity activity;

    public SharedPreferences preferences;
    public ExoPlayer player;
    public StationsViewModel viewModel;
    /**
     * True only while a stream handed to the player belongs to currentStation. Metadata arriving
     * while it is false never changes a description.
     */
    public boolean loading;
    /**
     * Set by setResumed. canPlay requires it, so no hop starts while the screen is not resumed.
     */
    public boolean resumed;
    public Station currentStation;
    public Handler handler;
    /**
     * The stream URL lookup of the current hop. A new round cancels it, so its answer is dropped.
     */
    public StreamUrlResolver resolver;
    /**
     * Callback of the stream URL resolver for the current station.
     */
    public StreamUrlResolver.ResolveCallback fetchListener = new StreamUrlResolver.ResolveCallback() {
        @Override
        public void onUrlResolved(String url) {
            // The player's ready, ended and metadata events then decide when to hop on.
            loadAndPlayMusic(url);
        }

        @Override
        public void onError(String errorMessage) {
            // if there was an error -> mark the station with a placeholder description
            if (currentStation.genre == null || currentStation.genre.isEmpty()) {
                // Only an empty description gets the placeholder, so a title collected earlier
                // survives a failed lookup.
                currentStation.genre = "---";
            }
            scheduleUpdate();
        }
    };
    /**
     * Runnable which advances to the next station and resolves its stream URL.
     */
    public Runnable nextStationRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared first so that late metadata from the previous stream cannot be written into
            // the next station.
            loading = false;
            player.stop();

            stationIndex++;
            viewModel.descriptionsChanged.setValue(1);
            // only go for the next station if there is a next one.
            if (stationIndex < stations.size()) {
                currentStation = stations.get(stationIndex);
                try {
                    // Resolution is asynchronous; the result or error comes back through
                    // fetchListener on a later call.
                    resolver = new StreamUrlResolver(fetchListener);
                    resolver.execute(new URL(currentStation.getStreamUrl(activity)));
                } catch (IOException ex) {
                    // A URL that cannot be built skips the station. scheduleUpdate hops on if
                    // playable, otherwise it queues the reset.
                    scheduleUpdate();
                }
            } else if (!stations.isEmpty()) {
                // prepare new run through the stations. Without favorites the round ends here,
                // until a change of the list starts a new one.
                loadStations();
            }
        }
    };
    /**
     * Posted 30 s after a hop that found playback not possible. It wipes the collected titles so
     * stale ones are not kept on display.
     */
    public Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            // clear the collected descriptions of all stations
            for (int i = 0; i < stations.size(); i++) {
                stations.get(i).genre = "";
            }
            viewModel.descriptionsChanged.setValue(1);
        }
    };
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            switch (key) {
                // Only the title preview switch restarts the round; other keys are ignored.
                case "PREF_KEY_TITLE_PREVIEW":
                    if (canPlay()) {
                        cancelAndRestart(StationPlayer.this);
                    }
                    break;
            }
        }
    };

    public StationPlayer(FragmentActivity activity) {
        this.activity = activity;
        // view model for obtaining current playback state
        viewModel = new ViewModelProvider(activity).get(StationsViewModel.class);

        // restart the station hopping each time the playback state changes
        final Observer<PlaybackStateCompat> stateObserver = new Observer<PlaybackStateCompat>() {
            @Override
            public void onChanged(PlaybackStateCompat state) {
                if (state != null) {
                    if (canPlay()) {
                        cancelAndRestart(StationPlayer.this);
                    }
                }
            }
        };
        viewModel.playbackState.observe(activity, stateObserver);

        // load list of favorite stations each time the favorite list changes
        final Observer<ArrayList<Station>> listObserver = new Observer<ArrayList<Station>>() {
            @Override
            public void onChanged(ArrayList<Station> stations) {
                if (canPlay()) {
                    cancelAndRestart(StationPlayer.this);
                }
            }
        };
        viewModel.favoriteStations.observe(activity, listObserver);

        // initialize the ExoPlayer with buffer durations of 10 seconds
        if (player == null) {
            ExoPlayer.Builder builder = new ExoPlayer.Builder(activity);
            DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
            httpDataSourceFactory.setUserAgent("ExoPlayer 2.13.1");
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(httpDataSourceFactory, extractorsFactory);
            builder.setMediaSourceFactory(mediaSourceFactory);
            DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setAllocator(allocator).setBufferDurationsMs(10000, 10000, 10000, 10000).setTargetBufferBytes(C.LENGTH_UNSET).setPrioritizeTimeOverSizeThresholds(false).setBackBuffer(0, false).build();
            builder.setLoadControl(loadControl);

            player = builder.build();
            player.addAnalyticsListener(playerListener);
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
            player.setPlayWhenReady(false);
        }

        // register preference listener
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

        // handler for scheduling the station hops on the current thread
        handler = new Handler();
    }

    /**
     * Both runnables are removed before loadStations posts a new hop, so two hop chains never run
     * side by side.
     */
    public static void cancelAndRestart(StationPlayer me) {
        if (me.handler != null) {
            me.handler.removeCallbacks(me.nextStationRunnable);
            me.handler.removeCallbacks(me.resetRunnable);
        }
        me.loadStations();
    }

    /**
     * Regularly posts callback runnable which takes care of next station / cycle
     */
    public final void scheduleUpdate() {
        // Removing first keeps at most one pending hop, even when several events call this in a
        // row.
        handler.removeCallbacks(nextStationRunnable);
        if (canPlay()) {
            // post the next run immediately
            handler.post(nextStationRunnable);
        } else {
            // post the reset after 30 seconds
            handler.postDelayed(resetRunnable, 30 * 1000);
        }
    }

    /**
     * False whenever the view model or the playback state is missing. Otherwise it needs the
     * resumed flag, STATE_PLAYING and the title preview setting all at once.
     */
    public final boolean canPlay() {
        if (viewModel == null) {
            return false;
        }
        PlaybackStateCompat state = viewModel.playbackState.getValue();
        if (state == null) {
            return false;
        }
        return resumed
                && state.getState() == PlaybackStateCompat.STATE_PLAYING
                && AppPreferences.isTitlePreviewEnabled(activity);
    }

    /**
     * Loads the favorite stations and starts a new round.
     */
    public final void loadStations() {
        // Re-read at the start of every round, so favorite changes take effect from the next round
        // on.
        stations = StationRepository.getInstance(activity).favorites;
        // prepare new run through; a lookup of the previous round must not play into this one
        stationIndex = -1;
        if (resolver != null) {
            resolver.cancel(true);
        }

        // immediately load next station
        handler.post(nextStationRunnable);
    }

    /**
     * Stores the flag. When this makes playback possible, any pending hop or reset is dropped and
     * a round starts from the first station. When it does not, pending hops end at their next
     * scheduleUpdate.
     */
    public void setResumed(boolean resumed) {
        this.resumed = resumed;
        // if the state changed to resumed if we can play now
        if (canPlay()) {
            if (handler != null) {
                handler.removeCallbacks(nextStationRunnable);
                handler.removeCallbacks(resetRunnable);
            }
            loadStations();
        }
    }

    /**
     * Player event listener that moves on to the next station and collects the stream titles.
     */
    public AnalyticsListener playerListener = new AnalyticsListener() {
        @Override
        public void onPlayerStateChanged(AnalyticsListener.EventTime eventTime, boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                // Both states hop on, so a station is left once its stream is ready or ends, even
                // if no title arrived.
                case Player.STATE_READY:
                case Player.STATE_ENDED:
                    scheduleUpdate();
                    break;
            }
        }

        @Override
        public void onPlayerError(AnalyticsListener.EventTime eventTime, PlaybackException error) {
        }

        @Override
        public void onLoadError(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        }

        @Override
        public void onAudioUnderrun(AnalyticsListener.EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        }

        @Override
        public void onMetadata(AnalyticsListener.EventTime eventTime, Metadata metadata) {
            // A null event schedules nothing; the hop then depends on a later player state change.
            if (metadata == null) {
                return;
            }
            int metadataCount = metadata.length();
            if (metadataCount > 0) {
                for (int i = 0; i < metadataCount; i++) {
                    Metadata.Entry metadataEntry = metadata.get(i);
                    if (metadataEntry instanceof IcyInfo) {
                        IcyInfo streamInfoEntry = (IcyInfo) metadataEntry;

                        String musicData = null;
                        if (streamInfoEntry != null) {
                            musicData = RadioPlayer.cleanTitle(streamInfoEntry.title);
                        }
                        // Outside a load the station keeps its description, but the hop below is
                        // still scheduled.
                        if (!loading) {
                            musicData = currentStation.name;
                        } else {
                            if (musicData.isEmpty()) {
                                // no title in the stream: mark the station with a placeholder
                                if (currentStation.genre == null || currentStation.genre.isEmpty()) {
                                    currentStation.genre = "---";
                                }
                            } else {
                                // The ignored-word check uses the raw stream title, not the
                                // cleaned one. A hit leaves the description unchanged.
                                if (currentStation == null || !currentStation.containsIgnoredWord(streamInfoEntry.title)) {
                                    String songTitle = RadioDialogs.extractTitle(activity, musicData, currentStation.name);
                                    if (songTitle != null) {
                                        musicData = songTitle;
                                        currentStation.genre = musicData;
                                    } else {
                                        // otherwise keep the cleaned stream title
                                        currentStation.genre = musicData;
                                    }
                                }
                            }
                        }
                        // Runs for every stream info entry. Because scheduleUpdate removes before
                        // posting, several entries still leave one pending hop.
                        scheduleUpdate();
                    }
                }
            }
        }
    };

    private void loadAndPlayMusic(final String streamUrl) {
        Uri uri = Uri.parse(streamUrl);
        // hand the stream to the player
        int result = -1;
        // loading becomes true only when the stream really reaches the player.
        if (uri != null && player != null) {
            loading = true;
            player.setMediaItem(MediaItem.fromUri(uri));
            player.prepare();
            result = 0;
        }
        // result stays -1 when the URI or the player is null. The station is then skipped right
        // away instead of waiting for a player event.
        if (result == -1) {
            // if loading a new station has failed -> directly schedule update
            scheduleUpdate();
        }
    }
}
