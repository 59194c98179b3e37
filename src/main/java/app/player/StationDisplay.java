/*
 * Drives the player's display panel by binding its text views, volume bar and control buttons, and
 * then mirroring StationsViewModel LiveData (stream title, subtitle, station, playback state) into
 * them. The constructor's order matters: it merges two old preference flags, binds views, attaches
 * listeners, creates the buffering dialog, and only then registers observers and a preference
 * listener. AppPreferences is shared state: clicks and the seek bar write keys, and
 * preferenceListener reacts to those keys by refreshing visibility, rebinding listeners or
 * rebinding views. While playback is in the playing state, a Handler reposts detailsUpdater every
 * two seconds to refresh the country, codec, bit-rate and buffer line.
 */
package app.player;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.exoplayer2.ExoPlayer;

import com.av.android.radionator.R;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class StationDisplay {
    public View rootView;
    public TextView streamTitle;
    public TextView details;
    public TextView year;
    public TextView stationName;
    public SeekBar volumeSeekBar;
    public ImageView volumeLowIcon;
    public ImageView volumeHighIcon;
    public ImageView favoriteButton;
    public ImageView skipPreviousButton;
    public ImageView playPauseButton;
    public ImageView skipNextButton;
    public ImageView playRandomButton;


    public AppCompatActivity activity;
    public StationsViewModel viewModel;
    public Station currentStation;

    public Handler handler;

    public ProgressDialog bufferingDialog;

    public StationDisplay(Context context, AppCompatActivity activity) {
        this.activity = activity;
        this.handler = new Handler();
        // If either the country-name flag or the bit-rate flag is set, the single details flag is
        // turned on and both are reset to false. The next construction therefore skips this block.
        if (AppPreferences.getBoolean("PREF_KEY_SHOW_DISPLAY_SHOW_COUNTRY_NAME", false)
                || AppPreferences.getBoolean("PREF_KEY_SHOW_BIT_RATE", false)) {
            AppPreferences.setBoolean("PREF_KEY_DISPLAY_SHOW_DETAILS", true);
            AppPreferences.setBoolean("PREF_KEY_SHOW_DISPLAY_SHOW_COUNTRY_NAME", false);
            AppPreferences.setBoolean("PREF_KEY_SHOW_BIT_RATE", false);
        }
        // bindViews and bindListeners throw IllegalStateException when this view is missing, so it
        // must be looked up first.
        this.rootView = activity.findViewById(R.id.Display);
        this.bindViews();
        this.bindListeners();

        // Created before the observers are registered below, because the playback observer uses it
        // and LiveData can deliver a value as soon as observe is called on a started activity.
        this.bufferingDialog = new ProgressDialog(this.activity, R.style.CustomDialog);

        if (stationName != null) {
            stationName.setText("");
        }
        if (streamTitle != null) {
            streamTitle.setText("");
        }
        if (year != null) {
            year.setText("");
        }
        if (viewModel != null) {
            viewModel.streamTitle.setValue("");
        }

        // set evergreen data immediately
        stationName.setText(AppPreferences.getString("LastStationName", context.getString(R.string.Default_Sendername)));


        // model is retained between activity lifecycles
        viewModel = new ViewModelProvider(activity).get(StationsViewModel.class);
        // Removing each observer before observing again keeps one registration per observer on
        // this activity.
        viewModel.streamTitle.removeObserver(streamTitleObserver);
        viewModel.streamTitle.observe(this.activity, streamTitleObserver);
        viewModel.subtitle.removeObserver(yearObserver);
        viewModel.subtitle.observe(this.activity, yearObserver);
        viewModel.currentStation.removeObserver(stationObserver);
        viewModel.currentStation.observe(this.activity, stationObserver);
        // observe the playback state
        viewModel.playbackState.removeObserver(playbackStateObserver);
        viewModel.playbackState.observe(this.activity, playbackStateObserver);

        // The listener lives in a field, so it stays referenced for as long as this display does.
        PreferenceManager.getDefaultSharedPreferences(context)
                .registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Looks up every view from rootView and applies the title-size and swap preferences. It runs
     * from the constructor and again when the size or swap preference changes, so the listeners
     * set here are attached again each time.
     */
    public final void bindViews() {
        String stationFontSize = AppPreferences.getString("PREF_KEY_TITLE_SIZE", "Normal");

        // throw early
        if (rootView == null) { throw new IllegalStateException(); }

        volumeSeekBar   = rootView.findViewById(R.id.displayVolumeControl);
        volumeLowIcon = rootView.findViewById(R.id.DisplayVolumeLow);
        volumeHighIcon = rootView.findViewById(R.id.DisplayVolumeHigh);

        updateVolumeControls();

        // Only user drags write the volume preference. setProgress in updateVolumeControls reports
        // fromUser as false, so it does not write the key again through the preference listener.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar arg0) {}

            @Override public void onStopTrackingTouch(SeekBar arg0) { }

            @Override
            public void onProgressChanged(SeekBar aSeekBar, int position, boolean fromUser) {
                if (fromUser) {
                    AppPreferences.setInt("PREF_KEY_VOLUME_VALUE", aSeekBar.getProgress());
                }
            }
        });

        // The icons jump straight to 0 or 100; the preference listener then calls
        // updateVolumeControls, which moves the seek bar to match.
        volumeLowIcon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { AppPreferences.setInt("PREF_KEY_VOLUME_VALUE", 0); }
        });

        volumeHighIcon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { AppPreferences.setInt("PREF_KEY_VOLUME_VALUE", 100); }
        });


        // top
        stationName = this.rootView.findViewById(R.id.tvDisplayStationName);
        details = this.rootView.findViewById(R.id.tvDetails);
        streamTitle = this.rootView.findViewById(R.id.tvDisplayStreamTitle);
        // Selection is set on the view found as tvDisplayStreamTitle, before any swap takes place.
        streamTitle.setSelected(true);
        year = this.rootView.findViewById(R.id.tvDisplayYear);
        // When swapped, the fields point at each other's views, so the station name is written
        // into the stream-title view and the reverse; observers and updateStation write through
        // these fields.
        if (AppPreferences.getBoolean("PREF_KEY_SWAP_STATION_TITLE", false)) {
            stationName = this.rootView.findViewById(R.id.tvDisplayStreamTitle);
            streamTitle = this.rootView.findViewById(R.id.tvDisplayStationName);
        }
        // Sizes in sp for name, title, details and year: "Groß" gives 24/21/21/18, "Sehr groß"
        // gives 32/28/28/24, and any other value gives 17/15/15/13. They are applied after the
        // swap, so the largest size follows the station name.
        if(stationFontSize.equals("Groß")) {
            stationName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            streamTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            details.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            year.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } else if(stationFontSize.equals("Sehr groß")) {
            stationName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            streamTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            details.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            year.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        } else { // Normaler Text
            stationName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            streamTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            details.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            year.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        }


        // controls
        favoriteButton = this.rootView.findViewById(R.id.DisplayFavorite);
        skipPreviousButton = this.rootView.findViewById(R.id.DisplaySkipPrevious);
        playPauseButton   = this.rootView.findViewById(R.id.DisplayPlayPause);
        skipNextButton     = this.rootView.findViewById(R.id.DisplaySkipNext);
        playRandomButton = this.rootView.findViewById(R.id.DisplayPlayRandom);
        updateControlVisibility();
    }


    /**
     * Attaches one shared long-click copier and one shared play/pause click handler to the text
     * views, plus the button handlers. viewModel is read when a click happens, not while binding,
     * so this can run before viewModel is assigned in the constructor.
     */
    public final void bindListeners () {
        // we require the root view
        if (rootView == null) { throw new IllegalStateException(); }

        View.OnLongClickListener clip = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Always copies the stream title, even when the station name or details view is
                // the one long-pressed.
                String currentText = viewModel.streamTitle.getValue();
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(currentText, currentText));
                Toast.makeText(activity, "Titel wurde in die Zwischenablage kopiert", Toast.LENGTH_SHORT).show();
                return true;
            }
        };

        View.OnClickListener playPause = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLog.log(activity, activity.getString(R.string.event_log_pressed_play_pause));
                MediaSessionHelper.sendClickedStation(null);
            }
        };

        if (stationName != null) {
            stationName.setOnLongClickListener(clip);

            // This is the same condition that shows the volume bar in updateVolumeControls. While
            // the bar is shown, tapping the station name does nothing; otherwise the tap toggles
            // play and pause.
            if (AppPreferences.getBoolean("PREF_KEY_SHOW_VOLUME_CONTROL", true)
                    && !AppPreferences.getBoolean("PREF_KEY_CARMODE_ON_OFF", false))
            {
                stationName.setOnClickListener(null);
            } else {
                stationName.setOnClickListener(playPause);
            }
        }

        if (details != null) {
            details.setOnLongClickListener(clip);
            details.setOnClickListener(playPause);
        }

        if (streamTitle != null) {
            streamTitle.setOnLongClickListener(clip);
            streamTitle.setOnClickListener(playPause);
        }

        this.playPauseButton.setOnClickListener(playPause);

        this.skipNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without transport controls the tap is ignored, and nothing is logged either.
                if (MediaSessionHelper.getTransportControls() != null) {
                    EventLog.log(activity, activity.getString(R.string.event_log_pressed_next_favorite));
                    MediaSessionHelper.getTransportControls().skipToNext();
                }
            }
        });

        this.skipPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MediaSessionHelper.getTransportControls() != null) {
                    EventLog.log(activity, activity.getString(R.string.event_log_pressed_previous_favorite));
                    MediaSessionHelper.getTransportControls().skipToPrevious();
                }
            }
        });
        this.playRandomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLog.log(activity, "Zufallssender gedrückt");
                MediaControllerCompat controller = MediaSessionHelper.mediaController;
                // The random-station command is sent only when a media controller exists.
                if (controller != null) {
                    controller.sendCommand("COMMAND_PLAY_RANDOM_STATION", null, null);
                }
            }
        });


        this.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggleFavorite acts on the LiveData's current station. The redraw uses the
                // currentStation field, which stationObserver keeps set to that same LiveData
                // value.
                Station station = viewModel.currentStation.getValue();
                if (station != null) {
                    viewModel.toggleFavorite(station);
                    updateStation(StationDisplay.this, currentStation);
                }
            }
        });
    }


    /**
     * Returns without changes when any needed view, the view model or the station is null. A
     * nickname takes precedence over the name; for example, a null nickname with name "X" shows
     * "X".
     */
    public static void updateStation(StationDisplay aDisplay, Station aStation) {
        if (   aDisplay.stationName == null
                || aDisplay.viewModel == null
                || aDisplay.favoriteButton == null
                || aStation == null
        ) { return; }

        aDisplay.stationName.setText(aStation.nickname != null ? aStation.nickname : aStation.name);
        aDisplay.favoriteButton.setImageResource(aStation.favorite ? R.drawable.ic_favorite_red : R.drawable.ic_favorite_border_white);
    }

    /**
     * Builds a comma-joined line from the country display name, codec, bit rate and buffered
     * seconds, skipping empty parts. For example: no country code, codec "aac", bit rate "128
     * kbps" and 4500 ms buffered give ", aac, 128 kbps, <label>: 4 s", and the leading separator
     * is then stripped. The details view is hidden when the preference is off.
     */
    public static void updateDetails(StationDisplay aDisplay) {

        if (aDisplay.details != null) {
            if (AppPreferences.getBoolean("PREF_KEY_DISPLAY_SHOW_DETAILS", false)) {
                aDisplay.details.setVisibility(View.VISIBLE);

                String detailString = "";

                if (aDisplay.currentStation != null) {
                    String countryCode = aDisplay.currentStation.getCountryCode();
                    String countryName = "";

                    if (countryCode != null) {
                        // A Locale with an empty language and only a country turns the code into a
                        // country name in the device's display language.
                        Locale loc = new Locale("", countryCode);
                        countryName = loc.getDisplayCountry();
                    }

                    if (countryName != null && !countryName.isEmpty()) {
                        detailString = detailString + countryName;
                    }
                }

                if (!RadioPlayer.codecName.isEmpty()) {
                    detailString = detailString + ", " + RadioPlayer.codecName;
                }

                String bitrateSource = RadioPlayer.bitrateLabel;

                if (bitrateSource != null) {
                    // A label of "0" means no bit rate is known and is left out, just like an
                    // empty label.
                    if (!bitrateSource.equals("0") && !bitrateSource.isEmpty()) {
                        detailString = detailString + ", " + bitrateSource;
                    }
                }

                // show the buffered duration of the player
                ExoPlayer player = RadioPlayer.exoPlayer;
                if (player != null) {
                    long bufferedPosition = player.getTotalBufferedDuration();
                    // Integer division truncates, so anything under 1000 ms gives 0 and adds no
                    // buffer entry.
                    long bufferedSeconds = bufferedPosition / 1000;
                    if (bufferedSeconds > 0) {
                        detailString = detailString + ", " + aDisplay.activity.getString(R.string.display_details_buffer) + ": " + bufferedSeconds + " s";
                    }
                }
                // Without a country name the line would start with the separator.
                if (detailString.startsWith(", ")) detailString = detailString.substring(2);
                aDisplay.details.setText(detailString);
            } else {
                aDisplay.details.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the details line and reposts itself every 2000 ms. Among the playback cases, only
     * PAUSED removes it from the handler.
     */
    public Runnable detailsUpdater = new Runnable() {
        @Override
        public void run() {
            updateDetails(StationDisplay.this);
            handler.postDelayed(detailsUpdater, 2000); // 2 seconds
        }
    };

    public final Observer<String> streamTitleObserver = new Observer<String>() {
        @Override
        public void onChanged(String value) { StationDisplay.this.streamTitle.setText(value);
        }
    };

    public final Observer<String> yearObserver = new Observer<String>() {
        @Override
        public void onChanged(String value) { StationDisplay.this.year.setText(value);
        }
    };

    /**
     * Keeps currentStation in step with the LiveData, which both updateDetails and the favorite
     * click rely on.
     */
    public final Observer<Station> stationObserver = new Observer<Station>() {
        @Override
        public void onChanged(Station station) {
            StationDisplay.this.currentStation = station;
            updateStation(StationDisplay.this, station);
        }
    };



    /**
     * PLAYING sets the pause icon, closes the buffering dialog and restarts the details refresh.
     * PAUSED sets the play icon, stops the refresh and updates the details once. STOPPED only
     * closes the dialog. BUFFERING sets the pause icon and shows the dialog only for configured
     * buffers of at least 10 s.
     */
    public final Observer<PlaybackStateCompat> playbackStateObserver = new Observer<PlaybackStateCompat>() {
        @Override
        public void onChanged(PlaybackStateCompat state) {
            if (state != null) {

                switch(state.getState()) {
                    case PlaybackStateCompat.STATE_PLAYING:
                        StationDisplay.this.playPauseButton.setImageResource(R.drawable.ic_pause_white);
                        if (StationDisplay.this.bufferingDialog.isShowing()) { StationDisplay.this.bufferingDialog.cancel(); }
                        if (handler != null) {
                            // Removing before posting keeps only one self-reposting chain;
                            // otherwise each PLAYING event would add another one and refresh more
                            // often.
                            handler.removeCallbacks(detailsUpdater);
                            handler.post(detailsUpdater);
                        }
                        break;
                    case PlaybackStateCompat.STATE_PAUSED:
                        StationDisplay.this.playPauseButton.setImageResource(R.drawable.ic_play_white);
                        if (StationDisplay.this.bufferingDialog.isShowing()) { StationDisplay.this.bufferingDialog.cancel(); }
                        if (handler != null) {
                            handler.removeCallbacks(detailsUpdater);
                        }
                        updateDetails(StationDisplay.this);
                        break;
                    case PlaybackStateCompat.STATE_STOPPED:
                        if (StationDisplay.this.bufferingDialog.isShowing()) { StationDisplay.this.bufferingDialog.cancel(); }
                        break;
                    case PlaybackStateCompat.STATE_BUFFERING:
                        StationDisplay.this.playPauseButton.setImageResource(R.drawable.ic_pause_white);
                        // buffering dialog showing the configured buffer length
                        String bufferString = AppPreferences.getString("PREF_KEY_BUFFER_TIME", "5");
                        // PREF_KEY_BUFFER_TIME must hold an integer string, since parseInt throws
                        // NumberFormatException otherwise. With the default of "5" no dialog
                        // appears; "15" shows the message followed by "15s".
                        int buffer = Integer.parseInt(bufferString);
                        if(buffer>=10) {
                            StationDisplay.this.bufferingDialog.setMessage(
                                    StationDisplay.this.activity.getString(R.string.ProgressTextWhileBuffering) + " " + buffer + "s");
                            StationDisplay.this.bufferingDialog.setIndeterminate(true);
                            StationDisplay.this.bufferingDialog.setCancelable(true);
                            StationDisplay.this.bufferingDialog.show();
                        }
                        break;
                }
            }
        }
    };

    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // Volume, control-suppression and car-mode keys refresh visibility and rebind
            // listeners, because the station name's click handler depends on them. The details key
            // triggers one refresh. The size and swap keys rebind the views.
            switch (key) {
                case "PREF_KEY_VOLUME_VALUE":
                case "PREF_KEY_SHOW_VOLUME_CONTROL":
                case "PREF_KEY_SUPPRESS_CONTROLS":
                case "PREF_KEY_CARMODE_ON_OFF":
                    updateVolumeControls();
                    updateControlVisibility();
                    bindListeners();
                    break;
                case "PREF_KEY_DISPLAY_SHOW_DETAILS":
                    updateDetails(StationDisplay.this);
                    break;
                case "PREF_KEY_TITLE_SIZE":
                case "PREF_KEY_SWAP_STATION_TITLE":
                    bindViews();
                    // rebind observers
                    if (   viewModel != null
                            && activity != null
                            && streamTitleObserver != null
                            && stationObserver != null
                    ) {
                        // A fresh registration on a started activity redelivers the current value,
                        // so the rebound or swapped views receive the current title and station
                        // right away. Only these two observers are registered again.
                        viewModel.streamTitle.removeObserver(streamTitleObserver);
                        viewModel.streamTitle.observe(activity,streamTitleObserver);
                        viewModel.currentStation.removeObserver(stationObserver);
                        viewModel.currentStation.observe(activity,stationObserver);
                    }
                    break;

            }
        }
    };


    /**
     * The controls are visible only when the show-volume preference is on and car mode is off. The
     * stored volume, defaulting to 100, is pushed to the seek bar only when the controls are
     * visible. Before the views are bound, this method does nothing.
     */
    public final void updateVolumeControls() {
        if (   volumeSeekBar == null
                || volumeLowIcon == null
                || volumeHighIcon == null
        ) {
            return;
        }

        int visibility = AppPreferences.getBoolean("PREF_KEY_SHOW_VOLUME_CONTROL", true)
                && !AppPreferences.getBoolean("PREF_KEY_CARMODE_ON_OFF", false)
                ? View.VISIBLE
                : View.GONE;

        if (visibility == View.VISIBLE) {
            volumeSeekBar.setProgress(AppPreferences.getInt("PREF_KEY_VOLUME_VALUE", 100));
        }
        volumeSeekBar.setVisibility(visibility);
        volumeLowIcon.setVisibility(visibility);
        volumeHighIcon.setVisibility(visibility);
    }

    /**
     * Suppressing the controls or turning on car mode hides all five buttons; otherwise they are
     * shown. Before binding, this method returns without doing anything.
     */
    public final void updateControlVisibility() {
        if (   favoriteButton == null
                || playPauseButton == null
                || skipPreviousButton == null
                || skipNextButton == null
                || playRandomButton == null
                || year == null
                ) {
            return;
        }

        boolean carModeEnabled = AppPreferences.getBoolean("PREF_KEY_CARMODE_ON_OFF", false);

        int visibility = AppPreferences.getBoolean("PREF_KEY_SUPPRESS_CONTROLS", false) || carModeEnabled
                ? View.GONE
                : View.VISIBLE;


        favoriteButton.setVisibility(visibility);
        playPauseButton.setVisibility(visibility);
        skipPreviousButton.setVisibility(visibility);
        skipNextButton.setVisibility(visibility);
        playRandomButton.setVisibility(visibility);
    }
}
