package listener;

import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Receives the player's state changes and stream titles.
 */
public abstract class UiListener {
    public UiListener(int id) {
    }

    public abstract void onPlaybackStateChanged(PlaybackStateCompat state, String message);

    public abstract void onTitleChanged(String title, String coverUrl);
}
