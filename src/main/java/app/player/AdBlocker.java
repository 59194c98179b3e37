/*
 * Plays a replacement audio source while the ad blocker is on, using its own looping ExoPlayer.
 * resolveAdBlockUri turns the stored replacement choice into a URI. enable loads that URI and
 * starts playback; for a radio station it resolves the station address asynchronously and loads
 * the result through streamCallback. disable only pauses. sourceUri records what the player holds,
 * so enable and the preference listener can skip reloading an unchanged source.
 */
package app.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import com.av.android.radionator.R;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class AdBlocker {

    public AdBlocker(Context context){
        this.context = context;

        ExoPlayer.Builder builder = new ExoPlayer.Builder(context);

        player = builder.build();
        // Repeat-all makes a short replacement, such as the noise clip or an MP3, loop for as long
        // as the blocker stays enabled.
        player.setRepeatMode(Player.REPEAT_MODE_ALL);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // SharedPreferences keeps registered listeners only weakly, so the listener is held in a
        // field of this object to stay registered.
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Starts from the stored station address and overrides it by choice: "Nicht ersetzen" gives
     * null, "Ersetzen mit Rauschen" the bundled noise resource, "Ersetzen mit MP3" the stored
     * file. Any other choice, including the radio station option and an empty value, returns the
     * station address. The permission check uses the context parameter, not the field.
     */
    public final Uri resolveAdBlockUri(Context context){
        Uri adBlockUri;
        String res = "";
        String defaultRadioStationUrl = "http://stream.srg-ssr.ch/m/rsp/mp3_128";

        adBlockUri = Uri.parse(AppPreferences.getString("PREF_KEY_ADBLOCKER_STATION_URL", defaultRadioStationUrl));
        res = AppPreferences.getString("PREF_KEY_ADBLOCKER_SELECTED_STRING", "");

        switch (res){
            case "Nicht ersetzen" :
                adBlockUri = null;
                break;

            case "Ersetzen mit Rauschen" :
                adBlockUri = RawResourceDataSource.buildRawResourceUri(R.raw.white_noise);
                break;

            // Without the read permission, or with an empty stored path, this case keeps the
            // station address read above.
            case "Ersetzen mit MP3" :
                int permission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE);
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    String mp3Path = AppPreferences.getString("PREF_KEY_ADBLOCKER_MP3_FILE_PATH", "");
                    if (!mp3Path.isEmpty())
                        adBlockUri = Uri.fromFile(new File(mp3Path));
                }
                break;
        }

        return adBlockUri;
    }

    /**
     * Null only forgets the current source and leaves the player as it is; playback itself is
     * started by setPlayWhenReady in enable.
     */
    public final void setPlayerSource(Uri src) {

        if (src == null) {
            sourceUri = null;
            return;
        }

        // With no player the URI is not recorded, so a later enable tries to load it again.
        if (player == null) return;

        sourceUri = src;
        player.setMediaItem(MediaItem.fromUri(src));
        this.player.prepare();

    }

    public void setVolume(float targetVolume)
    {

        // Both inputs are clamped before use: a stored 150 becomes 100 and a target of 1.5 becomes
        // 1.0. Example: 80 percent, target 0.5 and a global volume of 0.5 give 0.8 × 0.5 × 0.5 =
        // 0.2.
        int adBlockerVolume = AppPreferences.getInt("PREF_KEY_ADBLOCKER_VOLUME_ADBLOCKER", 100);

        if (adBlockerVolume < 0)
            adBlockerVolume = 0;
        else if (adBlockerVolume > 100)
            adBlockerVolume = 100;

        if (targetVolume < 0.0F)
            targetVolume = 0.0F;
        else if (targetVolume > 1.0F)
            targetVolume = 1.0F;

        float newVolume = (adBlockerVolume / 100.0F) * targetVolume * AppPreferences.getVolume();
        player.setVolume(newVolume);
    }

    public void enable(){
        enabled = true;
        Uri adBlockUri = resolveAdBlockUri(context);

        // With no replacement the method returns before setVolume and player.setPlayWhenReady(true), so the
        // player stays off.
        if(adBlockUri == null){
            sourceUri = null;
            return;
        } else {
            String res = AppPreferences.getString("PREF_KEY_ADBLOCKER_SELECTED_STRING", "");

            // File and noise sources load immediately, and only when they differ from what the
            // player holds, so re-enabling with the same choice resumes the prepared source
            // instead of restarting it.
            if(!res.equals("Ersetzen mit Radiosender")) {

                if (sourceUri == null || !adBlockUri.equals(sourceUri))
                    setPlayerSource(adBlockUri);

            } else {
                try {
                    URL url = new URL(adBlockUri.toString());
                    // Resolution runs through StreamUrlResolver and streamCallback loads the
                    // result later, while playback is already requested below and begins once that
                    // source is prepared.
                    StreamUrlResolver streamUrlResolver = new StreamUrlResolver(streamCallback);
                    streamUrlResolver.execute(url);
                }
                catch(IOException ex)
                {
                    // A malformed station address leaves the replacement off, as no replacement does.
                    EventLog.log(context, "Fehler: Werbeersatz-Sender: " + ex.getMessage());
                    return;
                }
            }
        }
        setVolume(1.0F);
        player.setPlayWhenReady(true);
    }

    /**
     * Only pauses; sourceUri and the loaded media stay, which lets the next enable skip reloading
     * an unchanged file or noise source.
     */
    public void disable(){
        enabled = false;
        player.setPlayWhenReady(false);
    }

    public ExoPlayer player;
    public Context context;
    public Uri sourceUri;
    public boolean enabled;


    public SharedPreferences preferences;
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only a change of the replacement choice matters, and only while enabled; a disabled
            // blocker picks up the new choice on its next enable.
            switch (key) {
                case "PREF_KEY_ADBLOCKER_SELECTED_STRING":
                    Uri changedUri = resolveAdBlockUri(context);
                    if(enabled) {
                        if (changedUri == null) {
                            player.setPlayWhenReady(false);
                            sourceUri = null;
                            return;
                        }

                        // A different source is applied by a full disable and enable, so
                        // resolution, volume and playWhenReady all run again.
                        if (sourceUri == null || !changedUri.equals(sourceUri)) {
                            disable();
                            enable();
                        }
                    }
                    break;
            }
        }
    };

    public StreamUrlResolver.ResolveCallback streamCallback = new StreamUrlResolver.ResolveCallback(){
        @Override
        public void onUrlResolved(String url) {
            // Records the resolved stream address and loads it; setPlayerSource stores it into
            // sourceUri a second time.
            sourceUri = Uri.parse(url);
            setPlayerSource(sourceUri);
        }
        @Override
        public void onError(String reason){
        }
    };
}
