/*
 * Plays internet radio streams through one static ExoPlayer that all instances share, and reports
 * state and titles to a UiListener. play checks the network and audio focus, then hands the URL to
 * StreamUrlResolver. Its callback, playlistListener, loads the resolved URL into the player.
 * playerListener turns player events into state updates, retries and title changes, and passes ICY
 * metadata to handleStreamInfoEntry, which cleans titles, detects ad breaks and times them with
 * adEndRunnable. Failures post retryRunnable after 2000 ms. stop cancels every posted runnable and
 * releases the receivers, the preference listener, the Wi-Fi lock and audio focus. The constructor
 * must run before play, because it creates the handlers, the receivers and, the first time, the
 * player.
 */
package app.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import listener.UiListener;

import com.av.android.radionator.R;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RadioPlayer {
 /**
  * Length in milliseconds of the current ad break, counted from lastUpdateMillis. A value of 0
  * means no ad timer is running. Ad entries that arrive while it is positive are added to it
  * instead of starting a new timer.
  */
 public int adRemainingMs = 0;
 public AdBlocker adVolumeController;
 public Context context;
 public Handler handler;
 public Handler mainHandler;
 public NoisyReceiver noisyReceiver;
 public NetworkReceiver networkReceiver;
 public UiListener uiListener;
 public final AudioManager audioManager;
 public int errorCount = 0;
 public int loadErrorCount = 0;
 public final WifiManager.WifiLock wifiLock;
 /**
  * Wall-clock time at which the current ad timer started. adEndRunnable adds adRemainingMs to it
  * and compares the sum with the current time.
  */
 public long lastUpdateMillis;
 public Equalizer equalizer;
 public SharedPreferences prefs;
 public boolean wifiConnected;
 /**
  * Title that arrived during an ad break and is held back until adEndRunnable ends the break. Both
  * null and "" mean nothing is held back; only a non-null value is sent to the UI.
  */
 public String pendingTitle;
 public String coverUrl;
 /**
  * Last title that handleStreamInfoEntry accepted, kept so repeated metadata can be dropped.
  * updateState and stop reset it to null, so the first entry after a state change is always shown.
  */
 public String currentTrack;
 /**
  * Set while audio focus is transiently lost. While it is true, the end of an ad break does not
  * restore full volume.
  */
 public boolean ducked;
 public boolean replaceAdsWithAudio;
 public String streamUrl;
 /**
  * Marks an ad break that was recognized by its title rather than by raw metadata. It stays set
  * until a title arrives that isAdTitle rejects.
  */
 public boolean inAdBreak = false;
 public String lastTitle;
 /**
  * Holds a PlaybackStateCompat constant. It is written only by updateState, and the listeners read
  * it to ignore late callbacks after a pause or stop.
  */
 public int playbackState;
 public boolean released;
 /**
  * Codec and bitrate labels are static, so they follow the shared player. play clears them when
  * the station URL changes.
  */
 public static String codecName = "";
 public static String bitrateLabel = "";
 /**
  * isAdTitle searches the text of this whole list for the title as a substring. Each constructor
  * run adds the fixed title once.
  */
 public final ArrayList<String> adTitles = new ArrayList<>();
 /**
  * Shared by every RadioPlayer. It is built only when it is still null, so only the first
  * constructor run configures it and attaches its listener.
  */
 public static ExoPlayer exoPlayer;
 public Runnable retryRunnable = new Runnable() {
     @Override
     public void run() {
         // Removes any further queued copies of this runnable, so several failures inside the 2 s
         // delay lead to a single retry.
         RadioPlayer.this.handler.removeCallbacks(RadioPlayer.this.retryRunnable);
         // When Wi-Fi is required but missing, only the output stops and errorCount stays
         // unchanged. Otherwise errorCount rises, which silences repeated log lines and the
         // CONNECTING state in later attempts, stop(null) tears everything down, and the state is
         // set back to PLAYING.
         if (RadioDialogs.isWifiRequiredButUnavailable(RadioPlayer.this.context)) {
             RadioPlayer.this.stopOutput();
         } else {
             RadioPlayer.this.errorCount = RadioPlayer.this.errorCount + 1;
             RadioPlayer.this.stop(null);
             RadioPlayer.this.updateState(PlaybackStateCompat.STATE_PLAYING, null);
         }
         // The URL the stored last station reports now takes precedence. streamUrl is used only
         // when no station is stored. Calling play again closes the retry loop.
         Station lastStation = AppPreferences.getLastStation(RadioPlayer.this.context);
         if (lastStation != null) {
             RadioPlayer.this.play(lastStation.getStreamUrl(RadioPlayer.this.context));
         } else {
             RadioPlayer.this.play(RadioPlayer.this.streamUrl);
         }
     }
 };
 public Runnable adEndRunnable = new Runnable() {
     @Override
     public void run() {
         // Time left in the break. For example, a timer started at 10 000 with adRemainingMs 30
         // 000, checked at 35 000, leaves 5 000 ms, and the runnable posts itself again for that
         // long. If adRemainingMs grew in the meantime, the later check picks that up.
         long remainingMs = (RadioPlayer.this.lastUpdateMillis + RadioPlayer.this.adRemainingMs) - System.currentTimeMillis();
         // Less than one second left counts as the end. The timer is reset, the ad controller is
         // switched off, full volume comes back unless ducked, and a held-back title is shown with
         // its cover.
         if (remainingMs < 1000) {
             RadioPlayer.this.adRemainingMs = 0;
             if (RadioPlayer.this.adVolumeController != null) {
                 RadioPlayer.this.adVolumeController.disable();
             }
             if (!RadioPlayer.this.ducked) {
                 RadioPlayer.this.setVolume(1.0f);
             }
             if (RadioPlayer.this.pendingTitle != null) {
                 RadioPlayer.this.lastTitle = RadioPlayer.this.pendingTitle;
                 RadioPlayer.this.uiListener.onTitleChanged(RadioPlayer.this.lastTitle, RadioPlayer.this.coverUrl);
             }
             // Set to "" rather than null, so a later break end cannot show the same title again.
             RadioPlayer.this.pendingTitle = "";
             return;
         }
         RadioPlayer.this.handler.postDelayed(RadioPlayer.this.adEndRunnable, remainingMs);
     }
 };
 /**
  * Posted on the main handler when an ad break starts and ads are to be replaced. It sets the
  * player to the user volume times the ad volume. With an ad-volume preference of 30, the factor
  * is 0.3.
  */
 public Runnable volumeRunnable = new Runnable() {
     @Override
     public void run() {
         float finalVolume = AppPreferences.getVolume() * RadioPlayer.this.getAdVolume();
         if (RadioPlayer.exoPlayer != null) {
             RadioPlayer.exoPlayer.setVolume(finalVolume);
         }
         if (RadioPlayer.this.adVolumeController != null) {
             RadioPlayer.this.adVolumeController.enable();
         }
     }
 };
 public StreamUrlResolver.ResolveCallback playlistListener = new StreamUrlResolver.ResolveCallback() {
     @Override
     public void onUrlResolved(String url) {
         // A result that arrives after the user paused or stopped is ignored, so a slow resolve
         // cannot restart playback.
         if (RadioPlayer.this.playbackState != PlaybackStateCompat.STATE_PAUSED && RadioPlayer.this.playbackState != PlaybackStateCompat.STATE_STOPPED) {
             RadioPlayer.this.loadErrorCount = 0;
             if (RadioPlayer.exoPlayer != null) {
                 // The CONNECTING state and an empty title are shown only on a first attempt, not
                 // on retries.
                 if (RadioPlayer.this.errorCount < 1) {
                     RadioPlayer.this.lastTitle = "";
                     RadioPlayer.this.updateState(PlaybackStateCompat.STATE_CONNECTING, RadioPlayer.this.lastTitle);
                 }
                 // The constructor set playWhenReady, so preparing the item starts playback as
                 // soon as the player is ready.
                 RadioPlayer.exoPlayer.setMediaItem(MediaItem.fromUri(url));
                 RadioPlayer.exoPlayer.prepare();
             }
         }
     }

     @Override
     public void onError(String error) {
         if (RadioPlayer.this.playbackState != PlaybackStateCompat.STATE_PAUSED && RadioPlayer.this.playbackState != PlaybackStateCompat.STATE_STOPPED) {
             if (RadioPlayer.this.errorCount < 1) {
                 EventLog.log(RadioPlayer.this.context, "Fehler: callbackM3UList: onError(): " + error);
             }
             // An error beginning with "Error: " is final. The word is replaced by the localized
             // error string, the state becomes PAUSED, and no retry is posted.
             if (error.startsWith("Error: ")) {
                 EventLog.log(RadioPlayer.this.context, error);
                 RadioPlayer.this.updateState(PlaybackStateCompat.STATE_PAUSED, error.replace("Error", RadioPlayer.this.context.getString(R.string.string_error)));
                 return;
             }
             RadioPlayer.this.loadErrorCount = RadioPlayer.this.loadErrorCount + 1;
             // The message alternates case: odd failure counts show it in lowercase and even
             // counts show it unchanged, so consecutive retries visibly change the title.
             String errorMessage = RadioPlayer.this.loadErrorCount % 2 == 0 ? RadioPlayer.this.context.getString(R.string.PlayerOnLoadError) : RadioPlayer.this.context.getString(R.string.PlayerOnLoadError).toLowerCase();
             RadioPlayer.this.uiListener.onTitleChanged(errorMessage, null);
             RadioPlayer.scheduleRetry(RadioPlayer.this);
         }
     }
 };
 /**
  * When the player is PLAYING: CAN_DUCK drops the volume to 0.2, TRANSIENT drops it to 0, and LOSS
  * stops with a message, which also clears ducked. GAIN always restores full volume. setVolume
  * then scales each of these values by the user volume, and by the ad volume while the ad
  * controller is on.
  */
 public final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
     @Override
     public void onAudioFocusChange(int focusChange) {
         switch (focusChange) {
             case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                 EventLog.log(RadioPlayer.this.context, "Audiofokus kurz verloren");
                 if (RadioPlayer.this.playbackState == PlaybackStateCompat.STATE_PLAYING) {
                     RadioPlayer.this.ducked = true;
                     RadioPlayer.this.setVolume(0.2f);
                     return;
                 }
                 return;
             case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                 EventLog.log(RadioPlayer.this.context, "Audiofokus länger verloren");
                 if (RadioPlayer.this.playbackState == PlaybackStateCompat.STATE_PLAYING) {
                     RadioPlayer.this.ducked = true;
                     RadioPlayer.this.setVolume(0.0f);
                     return;
                 }
                 return;
             case AudioManager.AUDIOFOCUS_LOSS:
                 if (RadioPlayer.this.playbackState == PlaybackStateCompat.STATE_PLAYING) {
                     EventLog.log(RadioPlayer.this.context, "Audiofokus komplett verloren");
                     RadioPlayer.this.stop(RadioPlayer.this.context.getString(R.string.PlayerFocusLoss));
                     return;
                 }
                 return;
             case AudioManager.AUDIOFOCUS_GAIN:
                 EventLog.log(RadioPlayer.this.context, "Audiofokus zurück");
                 RadioPlayer.this.ducked = false;
                 RadioPlayer.this.setVolume(1.0f);
                 return;
             default:
                 return;
         }
     }
 };
 /**
  * Registered when the player reaches READY and unregistered in stop, so it reacts only during an
  * active session.
  */
 public SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
     @Override
     public void onSharedPreferenceChanged(SharedPreferences p, String key) {
         switch (key) {
             case "ReplaceAdvertismentWithAudio":
                 RadioPlayer.this.replaceAdsWithAudio = AppPreferences.getBoolean("ReplaceAdvertismentWithAudio", true);
                 return;
             case "PREF_KEY_SIGNAL_STATION_LIST_CREATED":
             case "PREF_KEY_STREAM_QUALITY":
                 // Changes to the quality or station list restart playback only when the station's
                 // URL really differs from the one playing.
                 RadioPlayer.restartIfUrlChanged(RadioPlayer.this);
                 return;
             case "PREF_KEY_VOLUME_VALUE":
                 // Reapplies full volume, which takes the newly stored user volume into account.
                 RadioPlayer.this.setVolume(1.0f);
                 if (RadioPlayer.this.adVolumeController == null) {
                     return;
                 }
                 RadioPlayer.this.adVolumeController.setVolume(1.0f);
                 return;
             case "PREF_KEY_ADBLOCKER_VOLUME_STATION":
                 // The new station volume during ads is applied only while the ad controller is
                 // on.
                 if (RadioPlayer.this.adVolumeController != null && RadioPlayer.this.adVolumeController.enabled) {
                     float finalVolume = AppPreferences.getVolume() * RadioPlayer.this.getAdVolume();
                     if (RadioPlayer.exoPlayer != null) {
                         RadioPlayer.exoPlayer.setVolume(finalVolume);
                         return;
                     }
                     return;
                 }
                 return;
             case "PREF_KEY_ADBLOCKER_VOLUME_ADBLOCKER":
                 if (RadioPlayer.this.adVolumeController != null && RadioPlayer.this.adVolumeController.enabled) {
                     RadioPlayer.this.adVolumeController.setVolume(1.0f);
                     return;
                 }
                 return;
             // Any equalizer key reapplies the on/off switch and all five bands.
             case "PREF_KEY_EQUALIZER_ON":
             case "PREF_KEY_EQUALIZER_SEEKBAR_X0":
             case "PREF_KEY_EQUALIZER_SEEKBAR_X1":
             case "PREF_KEY_EQUALIZER_SEEKBAR_X2":
             case "PREF_KEY_EQUALIZER_SEEKBAR_X3":
             case "PREF_KEY_EQUALIZER_SEEKBAR_X4":
                 RadioPlayer.this.applyEqualizer();
                 return;
             case "WlanOnly":
                 // If Wi-Fi-only is switched on while playing without Wi-Fi, retryRunnable is
                 // posted. It finds Wi-Fi required but missing, stops the output, and play then
                 // waits for Wi-Fi.
                 if (RadioDialogs.isWlanOnly()) {
                     if (RadioDialogs.isWifiConnected(RadioPlayer.this.context) || RadioPlayer.this.playbackState != PlaybackStateCompat.STATE_PLAYING) {
                         RadioDialogs.isWifiConnected(RadioPlayer.this.context);
                         return;
                     } else if (RadioPlayer.this.handler != null) {
                         RadioPlayer.this.handler.postDelayed(RadioPlayer.this.retryRunnable, 2000);
                         return;
                     } else {
                         return;
                     }
                 }
                 return;
             default:
                 return;
         }
     }
 };
 public AnalyticsListener playerListener = new AnalyticsListener() {
     @Override
     public void onMetadata(AnalyticsListener.EventTime eventTime, Metadata metadata) {
         if (metadata != null) {
             int len = metadata.length();
             if (len > 0) {
                 for (int i = 0; i < len; i++) {
                     Metadata.Entry entryRaw = metadata.get(i);
                     if (entryRaw instanceof IcyInfo) {
                         IcyInfo entry = (IcyInfo) entryRaw;
                         if (entry != null) {
                             RadioPlayer.this.handleStreamInfoEntry(entry);
                         }
                     }
                 }
             }
         }
     }

     @Override
     public void onPlaybackStateChanged(AnalyticsListener.EventTime eventTime, int playbackState) {
         switch (playbackState) {
             case Player.STATE_BUFFERING:
                 RadioPlayer.this.updateState(PlaybackStateCompat.STATE_BUFFERING, "");
                 return;
             case Player.STATE_READY:
                 // Reaching READY ends the error streak. It takes the Wi-Fi lock, registers both
                 // receivers and the preference listener, and records the Wi-Fi state that
                 // NetworkReceiver later compares against.
                 RadioPlayer.this.errorCount = 0;
                 if (RadioPlayer.this.wifiLock != null && !RadioPlayer.this.wifiLock.isHeld()) {
                     RadioPlayer.this.wifiLock.acquire();
                 }
                 if (!(RadioPlayer.this.context == null || RadioPlayer.this.noisyReceiver == null)) {
                     RadioPlayer.this.context.registerReceiver(RadioPlayer.this.noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
                 }
                 if (!(RadioPlayer.this.prefs == null || RadioPlayer.this.prefsListener == null)) {
                     RadioPlayer.this.prefs.registerOnSharedPreferenceChangeListener(RadioPlayer.this.prefsListener);
                 }
                 if (!(RadioPlayer.this.context == null || RadioPlayer.this.networkReceiver == null)) {
                     RadioPlayer.this.context.registerReceiver(RadioPlayer.this.networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
                 }
                 RadioPlayer.this.updateState(PlaybackStateCompat.STATE_PLAYING, RadioPlayer.this.lastTitle);
                 RadioPlayer.this.wifiConnected = RadioDialogs.isWifiConnected(RadioPlayer.this.context);
                 return;
             // A live stream that reports its end is treated as a failure: a timing error is shown
             // and a retry is posted.
             case Player.STATE_ENDED:
                 EventLog.log(RadioPlayer.this.context, "onPlayerStateChanged(STATE_ENDED)");
                 if (RadioPlayer.this.uiListener != null) {
                     RadioPlayer.this.uiListener.onTitleChanged(RadioPlayer.this.context.getString(R.string.PlayerErrorAudioTimingError), null);
                 }
                 RadioPlayer.scheduleRetry(RadioPlayer.this);
                 return;
             default:
                 return;
         }
     }

     @Override
     public void onLoadStarted(AnalyticsListener.EventTime eventTime, LoadEventInfo load, MediaLoadData media) {
         // A load that starts while Wi-Fi is required but missing posts a retry, and that retry
         // stops the output.
         if (RadioDialogs.isWifiRequiredButUnavailable(RadioPlayer.this.context)) {
             RadioPlayer.scheduleRetry(RadioPlayer.this);
         }
     }

     @Override
     public void onLoadError(AnalyticsListener.EventTime event, LoadEventInfo load, MediaLoadData media, IOException e, boolean wasCanceled) {
         String errorText;
         // This text is used only when the exception is null. It reads the player's state
         // directly, so exoPlayer must not be null here.
         String stateText = new StringBuilder().append("Player::onLoadError: mExoPlayer playbackstate = ").append(RadioPlayer.exoPlayer.getPlaybackState()).append(", internal playback state = ").append(RadioPlayer.this.playbackState).toString();
         if (e != null) {
             errorText = e.getMessage();
         } else {
             errorText = stateText;
         }
         if (RadioPlayer.this.errorCount < 1) {
             EventLog.log(RadioPlayer.this.context, "Warnung: Player onLoadError(): " + errorText);
         }
         // A stream with no matching extractor stops for good. Other load errors post a retry only
         // when the player is not READY; while READY they are only logged.
         if (errorText != null && errorText.startsWith("None of the available extractors")) {
             RadioPlayer.this.stop(RadioPlayer.this.context.getString(R.string.PlayerErrorFormatNotSupported));
         } else if (RadioPlayer.exoPlayer.getPlaybackState() != Player.STATE_READY) {
             // The error title is suppressed when the cause is a missing Wi-Fi connection, but the
             // retry is still posted.
             if (!RadioDialogs.isWifiRequiredButUnavailable(RadioPlayer.this.context)) {
                 if (!(RadioPlayer.this.uiListener == null)) {
                     RadioPlayer.this.uiListener.onTitleChanged(RadioPlayer.this.context.getString(R.string.PlayerOnLoadError), null);
                 }
             }
             RadioPlayer.scheduleRetry(RadioPlayer.this);
         }
     }

     @Override
     public void onAudioUnderrun(AnalyticsListener.EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
         EventLog.log(RadioPlayer.this.context, "Pufferunterlauf");
     }

     @Override
     public void onAudioInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
         RadioPlayer.codecName = "";
         // Takes the text between "audio/" and the next comma in the format description. For
         // example, "mp4a-latm" contains "mp4" and becomes AAC.
         Matcher matcher = Pattern.compile(".*audio/(.+?),.*").matcher(format.toString());
         if (matcher.matches()) {
             String code = matcher.group(1);
             // MP3 is the default when no other codec is recognized, because the early return
             // leaves it in place. If the pattern does not match, the label stays "".
             RadioPlayer.codecName = "MP3";
             String tempCodecName;
             if (code.contains("aac") || code.contains("mp4") || code.contains("3gpp") || code.contains("mpeg4")) {
                 tempCodecName = "AAC";
             } else if (code.contains("ogg") || code.contains("vorbis")) {
                 tempCodecName = "Ogg Vorbis";
             } else if (code.contains("opus")) {
                 tempCodecName = "Opus";
             } else if (!code.contains("flac")) {
                 return;
             } else {
                 tempCodecName = "FLAC";
             }
             RadioPlayer.codecName = tempCodecName;
         }
     }

     @Override
     public void onTracksChanged(AnalyticsListener.EventTime eventTime, Tracks tracksInfo) {
         ListIterator<Tracks.Group> it = tracksInfo.getGroups().listIterator();
         while (it.hasNext()) {
             Tracks.Group group = it.next();
             if (group.getType() == C.TRACK_TYPE_METADATA) {
                 TrackGroup trackGroup = group.getMediaTrackGroup();
                 for (int i = 0; i < trackGroup.length; i++) {
                     Metadata formatMetadata = trackGroup.getFormat(i).metadata;
                     if (formatMetadata != null) {
                         RadioPlayer.bitrateLabel = "";
                         // Reads bitrates that end in 000. For example, "bitrate=128000" becomes
                         // "128 kbps", while "bitrate=96500" leaves the label empty. Each format
                         // with metadata overwrites the label, so the last one wins.
                         Matcher matcher = Pattern.compile(".*bitrate=(\\d+)000.*").matcher(formatMetadata.toString());
                         if (matcher.matches()) {
                             RadioPlayer.bitrateLabel = matcher.group(1) + " kbps";
                         }
                     }
                 }
             }
         }
     }

     @Override
     public void onPlayerError(AnalyticsListener.EventTime eventTime, PlaybackException error) {
         EventLog.log(RadioPlayer.this.context, "onPlayerError(): error = " + error);
         // Only an unrecognized format stops playback here. Other player errors are logged, and
         // any retries come from the other callbacks.
         if (error.toString().contains("UnrecognizedInputFormatException")) {
             RadioPlayer.this.stop(RadioPlayer.this.context.getString(R.string.PlayerErrorFormatNotSupported));
         }
     }
 };

 /**
  * Always returns true. Its effects are the fields it updates and the UI calls it makes.
  */
 private boolean handleStreamInfoEntry(IcyInfo entry) {
     // Decodes the raw ICY bytes with the platform default charset, only so that markers can be
     // searched for.
     String rawData = new String(entry.rawMetadata);
     Station lastStation = AppPreferences.getLastStation(this.context);
     // A title containing one of the station's ignored words drops the whole entry, including ad
     // detection.
     if (lastStation != null && lastStation.containsIgnoredWord(entry.title)) {
         return true;
     }
     String cleanedTitle = cleanTitle(entry.title);
     // Titles that hold a JSON status object are dropped.
     if (cleanedTitle.startsWith("{\"status\":")) {
         return true;
     }
     String cUrl = "";
     if (!(entry.url == null)) {
         // A cover URL is kept only when it matches this fixed pattern. The captured group ends at
         // ".jpg", which cuts off anything after it.
         Matcher mCoverart = Pattern.compile("^(https://cdn.energy.ch/energych-broadcast/covers.+\\.jpg).*$").matcher(entry.url);
         if (mCoverart.matches()) {
             cUrl = mCoverart.group(1);
         }
     }
     // The no-title placeholder is used only when there is no title, no cover, and no track since
     // the last state change.
     if (cleanedTitle.isEmpty() && cUrl.isEmpty() && this.currentTrack == null) {
         cleanedTitle = this.context.getString(R.string.PlayerMessageNoTitleInformation);
     }
     boolean isAd = false;
     int iAdDuration = 0;
     // Ads announced in the raw metadata carry their length. If the length cannot be parsed, it
     // stays 0.
     if (rawData.contains("adw_ad")) {
         isAd = true;
         // the stream announces the ad length in its raw metadata
         Matcher mAdw_ad = Pattern.compile(".*;durationMilliseconds='(\\d+?)';.*").matcher(rawData);
         if (mAdw_ad.matches()) {
             try {
                 iAdDuration = Integer.parseInt(mAdw_ad.group(1));
             } catch (Exception e) {
             }
             // Only the first ad of a break gets padding. A preroll adds the buffer time, so with
             // "5" a 30 000 ms ad becomes 35 000 ms; any other ad adds 1000 ms.
             if (this.adRemainingMs == 0) {
                 if (rawData.contains("preroll")) {
                     iAdDuration += Integer.parseInt(AppPreferences.getString("PREF_KEY_BUFFER_TIME", "5")) * 1000;
                 } else {
                     iAdDuration += 1000;
                 }
             }
         }
     } else if (!this.inAdBreak) {
         // An ad found by title gets a five-minute timer. It usually ends earlier, when a title
         // that is not an ad arrives.
         if (isAdTitle(cleanedTitle)) {
             this.inAdBreak = true;
             isAd = true;
             iAdDuration = 300000;
         }
     } else if (!isAdTitle(cleanedTitle)) {
         // The title-based break ends: the timer is reset and adEndRunnable is posted. It finds
         // less than a second left, restores the volume, and skips the title because pendingTitle
         // is null; the current title then continues below.
         this.inAdBreak = false;
         this.adRemainingMs = 0;
         this.pendingTitle = null;
         this.handler.post(this.adEndRunnable);
     }
     // A repeat of the current non-empty title, compared without regard to case, is dropped unless
     // it is an ad.
     if (!isAd && this.currentTrack != null && this.currentTrack.toLowerCase().equals(cleanedTitle.toLowerCase()) && !cleanedTitle.isEmpty()) {
         return true;
     }
     this.currentTrack = cleanedTitle;
     if (isAd) {
         // A further ad inside a running break extends the timer without posting the runnable
         // again.
         if (this.adRemainingMs > 0) {
             this.adRemainingMs += iAdDuration;
         } else {
             // A new break starts the timer, switches to the ad volume if ads are to be replaced,
             // and clears any held-back title.
             this.lastUpdateMillis = System.currentTimeMillis();
             this.adRemainingMs = iAdDuration;
             this.handler.postDelayed(this.adEndRunnable, iAdDuration);
             if (this.replaceAdsWithAudio) {
                 this.mainHandler.post(this.volumeRunnable);
             }
             this.pendingTitle = "";
         }
         // The title shown during an ad is chosen by the selected ad-blocker mode string. An
         // unknown value falls back to a fixed text.
         switch (AppPreferences.getString("PREF_KEY_ADBLOCKER_SELECTED_STRING", "Ersetzen mit Radiosender")) {
             case "Ersetzen mit Rauschen":
                 cleanedTitle = this.context.getString(R.string.adblocker_display_2);
                 break;
             case "Nicht ersetzen":
                 cleanedTitle = this.context.getString(R.string.adblocker_display_1);
                 break;
             case "Ersetzen mit MP3":
                 cleanedTitle = this.context.getString(R.string.adblocker_display_3) + " " + AppPreferences.getString("PREF_KEY_ADBLOCKER_MP3_FILENAME", "") + ")";
                 break;
             case "Ersetzen mit Radiosender":
                 cleanedTitle = this.context.getString(R.string.adblocker_display_4) + " " + AppPreferences.getString("PREF_KEY_ADBLOCKER_STATION_NAME", "Radio Swiss Pop") + ")";
                 break;
             default:
                 cleanedTitle = "Werbung";
                 break;
         }
     } else if (this.adRemainingMs > 0) {
         // shown once the ad break is over, with its own cover
         this.pendingTitle = cleanedTitle;
         this.coverUrl = cUrl;
         return true;
     }
     if (!(cleanedTitle == null)) {
         this.lastTitle = cleanedTitle;
         this.coverUrl = cUrl;
         // uiListener is called without a null check here, so it must be set before metadata
         // arrives.
         this.uiListener.onTitleChanged(cleanedTitle, cUrl);
     }
     return true;
 }

 public void play(String urlString) {
    // Builds one log line describing the station, URL, buffer, covers, volume, network mode,
    // equalizer and quality. It is logged only on a first attempt.
    String s = this.context.getString(R.string.event_log_start_station) + " " + AppPreferences.getString("LastStationName", "") + ", " + urlString + this.context.getString(R.string.event_log_buffer) + " " + AppPreferences.getString("PREF_KEY_BUFFER_TIME", "5") + "s" + this.context.getString(R.string.event_log_load_cover) + " ";
    boolean loadImages = AppPreferences.getBoolean("LoadImages", true);
    StringBuilder sb = new StringBuilder();
    sb.append(s);
    s = sb.append(loadImages ? this.context.getString(R.string.event_log_on) : this.context.getString(R.string.event_log_off)).toString() + this.context.getString(R.string.event_log_volume_control) + " " + AppPreferences.getInt("PREF_KEY_VOLUME_VALUE", 100) + "%";
    boolean wifiOnly = RadioDialogs.isWlanOnly();
    sb = new StringBuilder();
    sb.append(s);
    s = sb.append(wifiOnly ? this.context.getString(R.string.event_log_wifi_only) : this.context.getString(R.string.event_log_wifi_and_mobile_data)).toString();
    boolean equalizerEnabled = AppPreferences.getBoolean("PREF_KEY_EQUALIZER_ON", false);
    sb = new StringBuilder();
    sb.append(s);
    s = sb.append(equalizerEnabled ? this.context.getString(R.string.event_log_equalizer_on) : this.context.getString(R.string.event_log_equalizer_off)).toString();
    // The quality preference must parse as an integer. Values other than 1, 2 or 3 add nothing to
    // the log line.
    switch (Integer.parseInt(AppPreferences.getString("PREF_KEY_STREAM_QUALITY", "1"))) {
        case 1:
            sb = new StringBuilder();
            sb.append(s);
            s = sb.append(this.context.getString(R.string.event_log_always_high_bit_rate)).toString();
            break;
        case 2:
            sb = new StringBuilder();
            sb.append(s);
            s = sb.append(this.context.getString(R.string.event_log_always_low_bit_rate)).toString();
            break;
        case 3:
            sb = new StringBuilder();
            sb.append(s);
            s = sb.append(this.context.getString(R.string.event_log_dynamic_bit_rate)).toString();
            break;
    }
    if (this.errorCount < 1) {
        EventLog.log(this.context, s);
    }
    // Codec and bitrate labels are cleared only when the station changes, so a retry of the same
    // URL keeps them.
    if (this.streamUrl == null || this.streamUrl.isEmpty() || !this.streamUrl.equals(urlString)) {
        bitrateLabel = "";
        codecName = "";
    }
    this.streamUrl = urlString;
    // While Wi-Fi is required but missing, the output stops, the state stays PLAYING with a
    // waiting text, and play runs again every 2 s through retryRunnable.
    if (RadioDialogs.isWifiRequiredButUnavailable(this.context)) {
        String text = this.context.getString(R.string.PlayerMessageWaitForData);
        if (RadioDialogs.isWlanOnly() && this.uiListener != null) {
            text = this.context.getString(R.string.PlayerMessageWaitForWifi);
        }
        stopOutput();
        updateState(PlaybackStateCompat.STATE_PLAYING, text);
        this.handler.postDelayed(this.retryRunnable, 2000);
        this.uiListener.onTitleChanged(text, null);
        return;
    }
    updateState(PlaybackStateCompat.STATE_PLAYING, null);
    boolean hasNotFocus = true;
    if (this.audioManager != null) {
        int result;
        // Android O and later request focus with AudioFocusRequest, which allows a delayed gain. A
        // DELAYED result still counts as not granted, so play pauses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes playbackAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(playbackAttributes).setAcceptsDelayedFocusGain(true).setOnAudioFocusChangeListener(this.focusListener).build();
            result = this.audioManager.requestAudioFocus(focusRequest);
        } else {
            result = this.audioManager.requestAudioFocus(this.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            hasNotFocus = false;
        } else {
            EventLog.log(this.context, "AudioFocus nicht bekommen.");
        }
    } else {
        // Without an AudioManager, playback goes ahead without focus.
        hasNotFocus = false;
    }
    if (hasNotFocus) {
        EventLog.log(this.context, "Fehler: Audiofocus nicht bekommen.");
        updateState(PlaybackStateCompat.STATE_PAUSED, this.context.getString(R.string.PlayerErrorGotNoFocus));
        return;
    }
    URL url = null;
    try {
        // A malformed URL throws MalformedURLException, which is an IOException, so it pauses with
        // a message.
        url = new URL(urlString);
    } catch (IOException e) {
        updateState(PlaybackStateCompat.STATE_PAUSED, this.context.getString(R.string.ToastMessageStreamUrlNotCorrect));
        return;
    }
    // Resets the volume, rereads the ad option and clears the held-back title before the
    // asynchronous resolve. Its result arrives in playlistListener.
    setVolume(1.0f);
    this.replaceAdsWithAudio = AppPreferences.getBoolean("ReplaceAdvertismentWithAudio", true);
    this.pendingTitle = "";
    new StreamUrlResolver(this.playlistListener).execute(new URL[]{url});
}

 public void updateState(int newState, String message) {
     long actions;
     // Clearing currentTrack lets the next metadata entry through even if it repeats the last
     // title.
     this.currentTrack = null;
     this.playbackState = newState;
     // PLAYING offers pause and every other state offers play; stop and skipping are always
     // offered. The position is fixed at 0 with speed 1.
     if (this.playbackState == PlaybackStateCompat.STATE_PLAYING) {
         actions = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
     } else {
         actions = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
     }
     long elapsedRealtime = SystemClock.elapsedRealtime();
     if (!(this.uiListener == null)) {
         PlaybackStateCompat pb = new PlaybackStateCompat.Builder().setState(this.playbackState, 0L, 1.0f, elapsedRealtime).setActions(actions).build();
         this.uiListener.onPlaybackStateChanged(pb, message);
     }
 }

 public void setVolume(float volume) {
     // Clamps the value to 0..1. While the ad controller is on, the value also goes to the
     // controller, and the player gets user volume times value times ad volume. With value 1 and
     // an ad preference of 25, that is 0.25 of the user volume.
     if (volume < 0.0f) {
         volume = 0.0f;
     }
     if (volume > 1.0f) {
         volume = 1.0f;
     }
     if (this.adVolumeController == null || !this.adVolumeController.enabled) {
         if (exoPlayer != null) {
             exoPlayer.setVolume(AppPreferences.getVolume() * volume);
         }
     } else {
         this.adVolumeController.setVolume(volume);
         if (exoPlayer != null) {
             float adVolume = getAdVolume();
             exoPlayer.setVolume((AppPreferences.getVolume() * volume) * adVolume);
         }
     }
 }

 public final void stop(String message) {
     if (message != null) {
         EventLog.log(this.context, message);
     }
     // stop(null) comes from retries and keeps errorCount and a ducked volume; any message counts
     // as a deliberate stop.
     if (message != null) {
         this.errorCount = 0;
         this.ducked = false;
     }
     this.currentTrack = null;
     // Cancels every pending timer and retry, so nothing restarts playback after the stop.
     if (!(this.handler == null || this.adEndRunnable == null)) {
         this.handler.removeCallbacks(this.adEndRunnable);
     }
     if (!(this.handler == null || this.retryRunnable == null)) {
         this.handler.removeCallbacks(this.retryRunnable);
     }
     if (!(this.mainHandler == null || this.volumeRunnable == null)) {
         this.mainHandler.removeCallbacks(this.volumeRunnable);
     }
     // Each unregister is wrapped in a try block, because unregistering a receiver that is not
     // registered throws.
     if (!(this.context == null || this.noisyReceiver == null)) {
         try {
             this.context.unregisterReceiver(this.noisyReceiver);
         } catch (Exception e) {
         }
     }
     if (!(this.prefs == null || this.prefsListener == null)) {
         try {
             this.prefs.unregisterOnSharedPreferenceChangeListener(this.prefsListener);
         } catch (Exception e) {
         }
     }
     if (!(this.context == null || this.networkReceiver == null)) {
         try {
             this.context.unregisterReceiver(this.networkReceiver);
         } catch (Exception e) {
         }
     }
     // Resets the ad timer, stops the player and releases the Wi-Fi lock and audio focus. The
     // final state is always PAUSED, never STOPPED.
     this.adRemainingMs = 0;
     stopOutput();
     if (this.wifiLock != null && this.wifiLock.isHeld()) {
         this.wifiLock.release();
     }
     if (this.audioManager != null) {
         this.audioManager.abandonAudioFocus(this.focusListener);
     }
     updateState(PlaybackStateCompat.STATE_PAUSED, message == null ? "" : message);
 }

 public final boolean isAdTitle(String title) {
     // Null or empty titles are never ads. Matching is by substring, so "BREAK" matches the list
     // text "[THIS STATION WILL CONTINUE TO PLAY AFTER THIS BREAK]".
     if (!(title == null || title.isEmpty())) {
         if (!(this.adTitles == null || !this.adTitles.toString().contains(title))) {
             return true;
         }
         Station lastStation = AppPreferences.getLastStation(this.context);
         if (!(lastStation == null)) {
             String triggers = lastStation.adTriggerStrings;
             if (triggers == null) {
                 triggers = "";
             }
             // The station's trigger text is also searched for the title as a substring. A null
             // trigger text counts as empty and never matches.
             if (!triggers.isEmpty() && triggers.contains(title)) {
                 return true;
             }
         }
     }
     return false;
 }

 public static String cleanTitle(String title) {
     String cutted;
     String cutted2;
     if (title == null) {
         cutted = "";
     } else if (title.equals(" - ")) {
         cutted = "";
     } else {
         cutted = title;
     }
     // When the first pattern matches, the title is rebuilt by RegexGroupJoiner.joinGroups from
     // groups 1 and 2 with " - ". The second pattern passes groups 2 and 1 in that order.
     Matcher mAntr = Pattern.compile("(.+) - text=\"(.+)\" song_spot.*").matcher(cutted);
     if (mAntr.matches()) {
         cutted2 = RegexGroupJoiner.joinGroups(mAntr, 1, new StringBuilder(), " - ", 2);
     } else {
         cutted2 = cutted;
     }
     Matcher mNauta = Pattern.compile("(.+)~(.+)~.+~\\d+~~\\d.*").matcher(cutted2);
     if (mNauta.matches()) {
         cutted2 = RegexGroupJoiner.joinGroups(mNauta, 2, new StringBuilder(), " - ", 1);
     }
     // Decodes HTML entities and tags, e.g. "&amp;" becomes "&".
     return Html.fromHtml(cutted2).toString();
 }

 public final float getAdVolume() {
     // Clamps the percentage to 0..100 and divides by 100, so 150 gives 1.0 and 40 gives 0.4. The
     // default of 0 silences the station during ads.
     int adVol = AppPreferences.getInt("PREF_KEY_ADBLOCKER_VOLUME_STATION", 0);
     if (adVol < 0) {
         adVol = 0;
     }
     if (adVol > 100) {
         adVol = 100;
     }
     return adVol / 100.0f;
 }

 /**
  * Registered when the player reaches READY. When audio becomes noisy during PLAYING or
  * CONNECTING, it stops playback unless the preference, which defaults to true, is off.
  */
 public class NoisyReceiver extends BroadcastReceiver {
     public NoisyReceiver() {
     }

     @Override
     public void onReceive(Context context, Intent intent) {
         if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction())) {
             if ((RadioPlayer.this.playbackState == PlaybackStateCompat.STATE_PLAYING || RadioPlayer.this.playbackState == PlaybackStateCompat.STATE_CONNECTING) && AppPreferences.getBoolean("StopOnBecomingNoise", true)) {
                 RadioPlayer.this.stop(RadioPlayer.this.context.getString(R.string.PlayerBecomingNoise));
             }
         }
     }
 }

 public class NetworkReceiver extends BroadcastReceiver {
     public NetworkReceiver() {
     }

     @Override
     public void onReceive(Context context, Intent intent) {
         RadioDialogs.isWifiConnected(RadioPlayer.this.context);
         // When the player is not PLAYING, only the Wi-Fi state is recorded. While PLAYING with a
         // usable network, a change in Wi-Fi state restarts playback, but only for stations whose
         // hasLqStream() is true, with the URL returned now by getStreamUrl.
         if (RadioPlayer.this.playbackState != PlaybackStateCompat.STATE_PLAYING) {
             RadioPlayer.this.wifiConnected = RadioDialogs.isWifiConnected(RadioPlayer.this.context);
         } else if (!RadioDialogs.isWifiRequiredButUnavailable(RadioPlayer.this.context) && RadioPlayer.this.wifiConnected != RadioDialogs.isWifiConnected(RadioPlayer.this.context)) {
             RadioPlayer.this.wifiConnected = RadioDialogs.isWifiConnected(RadioPlayer.this.context);
             Station station = AppPreferences.getLastStation(RadioPlayer.this.context);
             if (station != null && station.hasLqStream()) {
                 EventLog.log(RadioPlayer.this.context, "Senderneustart nach Netzwechsel");
                 RadioPlayer.this.play(station.getStreamUrl(RadioPlayer.this.context));
             }
         }
     }
 }

 /**
  * Restarts only when the player is not STOPPED and the old URL is known and differs from the new
  * one. A null streamUrl leaves playback unchanged.
  */
 public static void restartIfUrlChanged(RadioPlayer rp) {
     Station lastStation = AppPreferences.getLastStation(rp.context);
     if (lastStation != null) {
         String newUrl = lastStation.getStreamUrl(rp.context);
         if (rp.playbackState != PlaybackStateCompat.STATE_STOPPED) {
             String oldUrl = rp.streamUrl;
             if (oldUrl != null && !oldUrl.equals(newUrl)) {
                 EventLog.log(rp.context, "Senderneustart nach Wechsel der Stream URL");
                 rp.play(newUrl);
             }
         }
     }
 }

 /**
  * Posts without removing earlier posts. Duplicates collapse because retryRunnable removes its
  * queued copies when it runs.
  */
 public static void scheduleRetry(RadioPlayer rp) {
     rp.handler.postDelayed(rp.retryRunnable, 2000);
 }

 /**
  * Stops the player and the ad controller only. Receivers, focus and the Wi-Fi lock stay in place,
  * which lets play wait for Wi-Fi and resume.
  */
 public final void stopOutput() {
     if (exoPlayer != null) {
         exoPlayer.stop();
     }
     if (this.adVolumeController != null) {
         this.adVolumeController.disable();
     }
 }

 public final void applyEqualizer() {
     if (this.equalizer != null) {
         boolean enabled = AppPreferences.getBoolean("PREF_KEY_EQUALIZER_ON", false);
         if (enabled) {
             for (int i = 0; i < 5; i++) {
                 try {
                     // Each band level is the device's minimum level plus the stored progress.
                     // With a minimum of -1500 mB and the default progress of 1500, the level is 0
                     // mB. A failing band is logged and the remaining bands are still set.
                     int progress = AppPreferences.getInt("PREF_KEY_EQUALIZER_SEEKBAR_X" + i, 1500);
                     short minLevel = this.equalizer.getBandLevelRange()[0];
                     this.equalizer.setBandLevel((short) i, (short) (minLevel + progress));
                 } catch (Exception e) {
                     EventLog.log(this.context, this.context.getString(R.string.error_internal_error_equalizer_get_band_level_range));
                 }
             }
             // Switches the effect on or off only when its current state differs from the
             // preference.
             if (!this.equalizer.getEnabled()) {
                 this.equalizer.setEnabled(true);
                 return;
             }
             return;
         } else if (this.equalizer.getEnabled()) {
             this.equalizer.setEnabled(false);
             return;
         } else {
             return;
         }
     }
 }

 public RadioPlayer(Context context, UiListener uiListener) {
     // Stores the application context. handler uses the calling thread's looper and mainHandler
     // uses the main looper.
     this.context = context.getApplicationContext();
     this.uiListener = uiListener;
     this.handler = new Handler();
     this.mainHandler = new Handler(context.getMainLooper());
     this.audioManager = (AudioManager) this.context.getSystemService("audio");
     this.adVolumeController = new AdBlocker(this.context);
     this.noisyReceiver = new NoisyReceiver();
     this.networkReceiver = new NetworkReceiver();
     this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
     // Mode 1 is WifiManager.WIFI_MODE_FULL.
     this.wifiLock = ((WifiManager) this.context.getApplicationContext().getSystemService("wifi")).createWifiLock(1, "myWifLock");
     if (exoPlayer == null) {
         // Converts the buffer preference from seconds to milliseconds, so "5" becomes 5000. That
         // value is the buffer needed both to start and to resume after a rebuffer, with 50 000 ms
         // as the minimum and maximum buffer.
         int mediaBufferMs = Integer.parseInt(AppPreferences.getString("PREF_KEY_BUFFER_TIME", "5")) * 1000;
         ExoPlayer.Builder builder = new ExoPlayer.Builder(this.context);
         DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
         DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setAllocator(allocator).setBufferDurationsMs(50000, 50000, mediaBufferMs, mediaBufferMs).setTargetBufferBytes(C.LENGTH_UNSET).setPrioritizeTimeOverSizeThresholds(false).setBackBuffer(0, false).build();
         builder.setLoadControl(loadControl);
         DefaultHttpDataSource.Factory defaultHttpDataSourceFactory = new DefaultHttpDataSource.Factory();
         defaultHttpDataSourceFactory.setUserAgent("Exoplayer 2.14.0");
         DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
         DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(defaultHttpDataSourceFactory, extractorsFactory);
         builder.setMediaSourceFactory(mediaSourceFactory);
         try {
             exoPlayer = builder.build();
         } catch (Exception buildException) {
             RadioDialogs.showInfoDialog(this.context, this.context.getString(R.string.string_error), this.context.getString(R.string.error_message_could_not_create_exoplayer) + buildException.getMessage());
             exoPlayer = null;
             updateState(PlaybackStateCompat.STATE_STOPPED, this.context.getString(R.string.string_error));
             EventLog.log(this.context, this.context.getString(R.string.error_message_could_not_create_exoplayer) + buildException.getMessage());
             setVolume(1.0f);
             this.adTitles.add("THIS STATION WILL CONTINUE TO PLAY AFTER THIS BREAK");
             return;
         }
         // default audio attributes, without the player's own audio focus handling
         exoPlayer.setAudioAttributes(com.google.android.exoplayer2.audio.AudioAttributes.DEFAULT, false);
         // Only the instance that builds the player attaches its listener. playWhenReady makes
         // every later prepare start playback.
         exoPlayer.addAnalyticsListener(this.playerListener);
         exoPlayer.setPlayWhenReady(true);
         try {
             int audioSessionId = exoPlayer.getAudioSessionId();
             // Attaches an equalizer with priority 1000 to the player's audio session. If that
             // fails, equalizer stays null and applyEqualizer does nothing.
             this.equalizer = new Equalizer(1000, audioSessionId);
             applyEqualizer();
         } catch (RuntimeException e) {
         }
     }
     setVolume(1.0f);
     this.adTitles.add("THIS STATION WILL CONTINUE TO PLAY AFTER THIS BREAK");
 }
}
