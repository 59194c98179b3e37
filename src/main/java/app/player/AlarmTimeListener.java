package app.player;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.av.android.radionator.AlarmClock;

public class AlarmTimeListener implements TimePickerDialog.OnTimeSetListener {

    public final com.av.android.radionator.AlarmClock clock;

    /**
     * Constructs a new listener for the time picker that is called when the
     * user sets the alarm time.
     */
    public AlarmTimeListener(com.av.android.radionator.AlarmClock clock) {
        this.clock = clock;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {

        // The time picker delivers the hour as 0–23. Both values are stored before the UI refresh
        // so it reads the new time.
        AppPreferences.setInt("AlarmHour", hour);
        AppPreferences.setInt("AlarmMinute", minute);

        clock.refreshAlarmUi();

        // Alarm neu planen, falls er eingeschaltet ist
        if (AppPreferences.getBoolean("AlarmOnOff", false))
            com.av.android.radionator.AlarmClock.scheduleAlarm(clock.getApplicationContext());
    }
}
