package app.player;

import android.support.v4.media.session.MediaControllerCompat;
import android.view.MotionEvent;
import android.view.View;

/**
 * Swipe on the cover: right to left skips to the next station, left to right to the previous one,
 * the same as the player panel's buttons. Mostly vertical or short moves do nothing.
 */
public class SwipeTouchListener implements View.OnTouchListener {

    public final DetailsFragment fragment;

    public SwipeTouchListener(DetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            fragment.touchStartX = event.getX();
            fragment.touchStartY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - fragment.touchStartX;
            float dy = event.getY() - fragment.touchStartY;
            MediaControllerCompat.TransportControls controls = MediaSessionHelper.getTransportControls();
            if (controls != null && Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > view.getWidth() / 4f) {
                if (dx < 0)
                    controls.skipToNext();
                else
                    controls.skipToPrevious();
            }
        }
        return true;
    }
}
