/*
 * Click handler that opens the AlarmClock activity from the main activity.
 */
package app.player;

import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import com.av.android.radionator.AlarmClock;
import com.av.android.radionator.MainActivity;

public class AlarmClockClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public AlarmClockClickListener(@NonNull MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        // The explicit intent, built on the application context, names the target class directly;
        // the launch itself goes through the activity's startActivity.
        Intent startIntent = new Intent(activity.getApplicationContext(), AlarmClock.class);
        activity.startActivity(startIntent);
    }
}
