/*
 * Builds and posts the media-style notification for MusicService. The constructor prepares the
 * transport actions as media-button PendingIntents, clears earlier notifications and, on Android
 * 8.0 and later, creates the low-importance channel once. buildNotification maps metadata,
 * playback state and several preferences to a Notification. showNotification posts it under one
 * fixed id, so each update replaces the previous notification instead of adding another.
 */
package app.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;

import com.av.android.radionator.MainActivity;
import com.av.android.radionator.MusicService;
import com.av.android.radionator.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationHelper {

    public final NotificationManager notificationManager;
    public final MusicService service;

    public final NotificationCompat.Action playAction;
    public final NotificationCompat.Action pauseAction;
    public final NotificationCompat.Action previousAction;
    public final NotificationCompat.Action nextAction;
    public final NotificationCompat.Action stopAction;

    public NotificationHelper(MusicService service) {

        this.service = service;

        this.notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // Each action sends a media-button event with its PlaybackStateCompat action, so a tap
        // reaches the session like a headset button press.
        this.playAction = new NotificationCompat.Action(R.drawable.ic_play_white, service.getString(R.string.label_play),
                MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PLAY));

        this.pauseAction = new NotificationCompat.Action(R.drawable.ic_pause_white, service.getString(R.string.label_pause),
                MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PAUSE));

        this.nextAction = new NotificationCompat.Action(R.drawable.ic_skip_next_white, service.getString(R.string.label_next),
                MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));

        this.previousAction = new NotificationCompat.Action(R.drawable.ic_skip_previous_white, service.getString(R.string.label_previous),
                MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));

        this.stopAction = new NotificationCompat.Action(R.drawable.ic_notification_stop, service.getString(R.string.label_stop),
                MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_STOP));

        // Removes any notification this app still shows before a new one is posted.
        notificationManager.cancelAll();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the (mandatory) notification channel when running on Android Oreo.
            try
            {
                // An existing channel is kept as it is, and a failing lookup also skips creation;
                // either return ends the constructor, which has nothing left to do.
                if (notificationManager.getNotificationChannel("com.av.android.radionator.channel") != null) {
                    return;
                }
            } catch(Exception ex) {
                return;
            }

            NotificationChannel channel = new NotificationChannel("com.av.android.radionator.channel",
                    service.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setDescription(service.getString(R.string.notification_channel_description));
            notificationManager.createNotificationChannel(channel);
        }
    }

    public Notification buildNotification(MediaMetadataCompat metadata, PlaybackStateCompat state, MediaSessionCompat.Token token) {
        // Connecting counts as playing, so the middle button offers pause while a stream is
        // starting.
        boolean isPlaying = (state.getState() == PlaybackStateCompat.STATE_PLAYING) ||
                (state.getState() == PlaybackStateCompat.STATE_CONNECTING);

        String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
        String stream = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);

        if(AppPreferences.getBoolean("PREF_KEY_SWAP_STATION_TITLE", false)){
            title = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
            stream = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
        }

        String description = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION);
        Bitmap logo = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON);

        // A subtitle equal to the wait-for-data message also counts as playing, so pause is
        // offered while data is awaited.
        boolean isBuffering = (stream != null) && stream.equals(service.getString(R.string.PlayerMessageWaitForData));
        if(isBuffering){
            isPlaying = true;
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "com.av.android.radionator.channel");
        builder.setColor(ContextCompat.getColor(service, AppPreferences.getThemeColor()));

        builder.setSmallIcon(R.drawable.ic_notification);

        // high priority
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);

        Intent intent = new Intent(service, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with the same request code, and
        // FLAG_IMMUTABLE meets the Android 12 rule that each PendingIntent declares its
        // mutability. SINGLE_TOP reuses the activity when it is already on top.
        PendingIntent pending = PendingIntent.getActivity(
                service,
                501,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(pending);

        // Swiping the notification away sends a stop, the same as the stop action.
        PendingIntent pendingCancelIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_STOP);
        builder.setDeleteIntent(pendingCancelIntent);

        if(AppPreferences.getBoolean("PREF_KEY_SWAP_STATION_TITLE", false)){
            builder.setContentTitle(stream);
            builder.setContentText(title);
        } else {
            builder.setContentTitle(title);
            builder.setContentText(stream);
        }

        if (logo != null) {
            try {
                builder.setLargeIcon(logo);
            } catch (Exception ex) {
                EventLog.log(service, "Fehler beim Icon setzen");
            }
        }

        if (description != null && !description.isEmpty()) {
            builder.setSubText(description);
        }

        //Layout Options
        String layout = AppPreferences.getString("PREF_KEY_NOTIFICATION_LAYOUT", "1");
        // The layout preference must be numeric; a value such as "abc" throws
        // NumberFormatException out of this method, outside the try around build().
        int layoutOption = Integer.parseInt(layout);

        // Layouts 2 and 3 split the current song into artist and song and show those as title and
        // text; layout 1 keeps the texts set above.
        if(layoutOption > 1){

            String currentSong = RadioDialogs.extractTitle(service, stream, title);

            if(currentSong != null) {
                // The first group is greedy, so the split happens at the last " - ": "A - B - C"
                // gives artist "A - B" and song "C". Text without that separator leaves the title
                // and text set above.
                Pattern pattern = Pattern.compile("^(.+) [-] (.+)$");
                Matcher matcher = pattern.matcher(currentSong);

                if (matcher.matches()) {
                    String artist = matcher.group(1);
                    String song = matcher.group(2);
                    String stationName = title;

                    // Layout 3 puts the station name in the sub text; layout 2 keeps the description.
                    if(layoutOption == 3)
                        builder.setSubText(stationName);

                    builder.setContentTitle(artist);
                    builder.setContentText(song);
                }
            }
        }

        // Action order fixes the indices: 0 previous, 1 play or pause, 2 next and 3 the optional
        // stop.
        builder.addAction(previousAction);
        builder.addAction(isPlaying ? pauseAction : playAction);
        builder.addAction(nextAction);

        final boolean showCancelButton = AppPreferences.getBoolean("PREF_KEY_SHOW_NOTIFICATION_CLOSE_BUTTON", false);

        if(showCancelButton)
            builder.addAction(stopAction);

        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
        style.setMediaSession(token);
        // The compact view shows indices 0 to 2, so the stop action, when added, appears only in
        // the expanded view.
        style.setShowActionsInCompactView(new int[] {
                0, 1, 2
        });

        // Before API 21 the media style draws its own cancel button, wired to stop below.
        if (Build.VERSION.SDK_INT < 21)
            style.setShowCancelButton(true);

        style.setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_STOP));

        builder.setStyle(style);
        builder.setShowWhen(false);

        // A build failure is logged and yields null, which showNotification skips.
        try {
            return builder.build();
        } catch (Exception ex) {
            EventLog.log(service, "Error: Could not create notification!");
        }
        return null;
    }

    public void showNotification(MediaMetadataCompat metadata, PlaybackStateCompat state, MediaSessionCompat.Token token) {
        // Nothing is posted until metadata, state and session token are all available.
        if ((metadata == null) || (state == null) || (token == null))
            return;

        final Notification notification = buildNotification(metadata, state, token);
        if (notification != null){
            try {
                notificationManager.notify(412, notification);
            } catch (Exception ex) {
                EventLog.log(service, "Fehler beim Anzeigen der Benachrichtigung.");
            }
        }
    }
}
