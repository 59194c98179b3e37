/*
 * Click handler that, on any click of the view it is attached to, asks the given main activity to
 * show its sleep timer dialog.
 */
package app.player;

import android.view.View;

import androidx.annotation.NonNull;

import com.av.android.radionator.MainActivity;

public class ActivityActionListener implements View.OnClickListener {
    public final MainActivity activity;
    public ActivityActionListener(@NonNull MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        activity.showSleepTimerDialog();
    }
}
