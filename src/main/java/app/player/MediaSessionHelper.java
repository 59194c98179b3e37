/*
 * Connects an activity's view model to the app's media session through a media browser. When the
 * browser connects, BrowserConnectionCallback creates a controller via
 * registerMediaControllerCallback and seeds the view model with the current metadata and playback
 * state. It may then restart the last station with the custom command from sendClickedStation, and
 * MetadataCallback forwards later changes to the view model. The controller is static and shared
 * by all instances. The constructor does not set browser or viewModel, and registration does
 * nothing until browser is assigned.
 */
package app.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.appcompat.app.AppCompatActivity;

public class MediaSessionHelper {

    /**
     * Pushes playback state and metadata from the controller into the view model's data holders.
     */
    public class MetadataCallback extends MediaControllerCompat.Callback {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat newState) {
            viewModel.playbackState.setValue(newState);
            // The raw state number is also stored in preferences, so the last playback state can
            // be read without a controller.
            AppPreferences.setInt("PREF_KEY_PLAYBACK_STATE_CHANGE", newState.getState());
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata){
            // Prüfe, ob das ViewModel nicht null ist.
            if(viewModel == null)
            {
                return;
            }

            try{
                String description = null;
                String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
                String stream = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);

                // With the swap preference on, the two display fields trade places before any
                // lookup, so the station lookup below then uses the subtitle.
                if(AppPreferences.getBoolean("PREF_KEY_SWAP_STATION_TITLE", false)) {
                    title = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
                    stream = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
                }

                description = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION);

                String coverId = metadata.getString("COVER_LOADED");

                if(title != null)
                {
                        // The title is matched against known stations by name; no match leaves the
                        // current station unchanged.
                        Station station = StationRepository.getInstance(viewModel.context).findStation(title);
                        if(station != null) {
                            viewModel.setCurrentStation(station);
                        }
                }

                if(stream != null) {
                    viewModel.streamTitle.setValue(stream);
                }

                if(description != null){
                    // Description and cover are pushed only when they differ from the last value
                    // seen. Both start as an empty string, so the first non-empty value is pushed:
                    // "" then "News" pushes "News", and a repeated "News" pushes nothing.
                    if((lastDescription != null) && !description.equals(lastDescription)){
                        lastDescription = description;
                        viewModel.subtitle.setValue(description);
                    }
                }

                if (coverId != null){
                    if((lastCoverId != null) && !coverId.equals(lastCoverId)) {
                        lastCoverId = coverId;
                        Bitmap coverBitmap = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON);

                        if (coverBitmap != null) {
                            viewModel.artwork.setValue(coverBitmap);
                        }
                    }
                }

            } catch (Exception ex){
                // Any failure, including null metadata, is logged and leaves the rest of the view
                // model update undone.
                EventLog.log(mContext, "Fehler in MediaControllerCallback::onMetadataChanged(): " + ex.getMessage());
            }
        }

        @Override
        public void onSessionDestroyed(){
            // Registration is tried again; it only replaces the controller if the browser now
            // reports a token different from the stored one.
            MediaSessionHelper.registerMediaControllerCallback(MediaSessionHelper.this);
        }
    }

    public class BrowserConnectionCallback extends  MediaBrowserCompat.ConnectionCallback {

        @Override
        public void onConnected()
        {

            registerMediaControllerCallback(MediaSessionHelper.this);

            if(mediaController == null){
                EventLog.log(mContext, "Fehler: kein MediaController vorhanden.");
                return;
            }

            // Calling the callback directly fills the view model at once instead of waiting for
            // the next change.
            metadataCallback.onMetadataChanged(mediaController.getMetadata());
            metadataCallback.onPlaybackStateChanged(mediaController.getPlaybackState());

            String lastStationName = AppPreferences.getString("LastStationName","");

            // A station that is already playing is left alone, and a pending alarm flag is cleared
            // without resuming anything.
            if (mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                if(AppPreferences.getBoolean("Alarm", false))
                    AppPreferences.setBoolean("Alarm", false);
                return;
            }

            //Automatic start of last played station
            // Resuming needs a stored station name. An alarm start always resumes and clears the
            // flag; otherwise ResumePlaying, default true, decides.
            if(!lastStationName.isEmpty()){
                if(AppPreferences.getBoolean("Alarm", false) == true)
                    AppPreferences.setBoolean("Alarm", false);
                else if(!AppPreferences.getBoolean("ResumePlaying", true))
                    return;
            } else
                return;

            sendClickedStation(lastStationName);

        }
    }

    public static void registerMediaControllerCallback(MediaSessionHelper helper) {

        try {
            MediaBrowserCompat browser = helper.browser;

            if (browser == null)
                return;

            MediaSessionCompat.Token newToken = browser.getSessionToken();

            // The same token means the current controller already serves this session, so it is
            // kept and no second callback is registered.
            if (helper.sessionToken != null && helper.sessionToken.equals(newToken)) {
                return;
            }

            if (mediaController != null) {
                // The callback is removed from the old controller first, so updates from a
                // replaced session stop reaching the view model.
                mediaController.unregisterCallback(helper.metadataCallback);
            }

            helper.sessionToken = newToken;
            mediaController = new MediaControllerCompat(helper.mContext, helper.sessionToken);
            mediaController.registerCallback(helper.metadataCallback);

        } catch(Exception ex){
        }
    }

    public MediaSessionHelper(Context context, AppCompatActivity activity) {
        this.mContext = context;
        this.activity = activity;
    }

    /**
     * Asks the session to play the named station with a custom command; it does nothing before a
     * controller exists, and no result is requested.
     */
    public static void sendClickedStation(String stationName) {

        if (mediaController == null) {
            return;
        }

        Bundle data = new Bundle();
        data.putString("COMMAND_CLICKED_STATION_BUNDLE_STATION_NAME", stationName);
        mediaController.sendCommand("COMMAND_CLICKED_STATION", data, null);

    }



    /**
     * Returns null until a controller has been created, so callers must check the result.
     */
    public static MediaControllerCompat.TransportControls getTransportControls(){
        MediaControllerCompat mediaController = MediaSessionHelper.mediaController;

        if(mediaController == null)
            return null;

        MediaControllerCompat.TransportControls controls = mediaController.getTransportControls();
        return controls;
    }


    public final Context mContext;

    public AppCompatActivity activity;

    public MediaBrowserCompat browser;
    public static MediaControllerCompat mediaController;

    public StationsViewModel viewModel;

    public MediaSessionCompat.Token sessionToken;

    public final MediaSessionHelper.BrowserConnectionCallback browserCallback =
            new MediaSessionHelper.BrowserConnectionCallback();

    public final MediaSessionHelper.MetadataCallback metadataCallback =
            new MediaSessionHelper.MetadataCallback();

    /**
     * Last description and cover id pushed to the view model, compared in onMetadataChanged to
     * suppress repeats.
     */
    public String lastDescription = "";
    public String lastCoverId = "";
}
