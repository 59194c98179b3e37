/*
 * Shows and stores the alarm settings (on/off, hour and minute, rising volume) and schedules the
 * alarm with AlarmManager. The activity builds its screen in code and fills it from the
 * preferences. Turning the switch saves the flag and calls scheduleAlarm, which either sets both
 * wake-up PendingIntents for the next matching time or cancels them. The time picker hands the
 * chosen time to AlarmTimeListener.
 */
package com.av.android.radionator;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.util.Calendar;

import app.player.AlarmTimeListener;
import app.player.AppPreferences;

/**
 * Alarm clock screen: on/off (AlarmOnOff), time (AlarmHour, AlarmMinute) and the slowly rising
 * volume (PREF_KEY_ALARM_INCREASE_VOLUME). When the alarm fires, MusicService gets ALARM_STARTED
 * and MainActivity the extra AlarmClockReceiver.
 */
public class AlarmClock extends AppCompatActivity
{
  /**
   * Fields, so refreshAlarmUi can set them again after the time or the flag changes.
   */
  public SwitchCompat onOffSwitch;
  public TextView     timeText;
  public CheckBox     increaseVolume;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The theme is set before any view is created, so the views built below use it.
    setTheme(AppPreferences.getThemeStyle());

    int pad = (int) (16 * getResources().getDisplayMetrics().density);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(pad, pad, pad, pad);

    onOffSwitch = new SwitchCompat(this);
    onOffSwitch.setText("Wecker");
    layout.addView(onOffSwitch);

    timeText = new TextView(this);
    timeText.setTextSize(48);
    timeText.setPadding(0, pad, 0, pad);
    timeText.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The picker opens at the stored time, 07:00 when none is stored, in 24-hour format.
        new TimePickerDialog(AlarmClock.this, new AlarmTimeListener(AlarmClock.this),
            AppPreferences.getInt("AlarmHour", 7), AppPreferences.getInt("AlarmMinute", 0), true).show();
      }
    });
    layout.addView(timeText);

    increaseVolume = new CheckBox(this);
    increaseVolume.setText("Lautstärke langsam erhöhen");
    layout.addView(increaseVolume);

    // Filled before the listeners are attached, so setting the stored state does not write it back
    // or schedule the alarm again.
    refreshAlarmUi();

    onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        AppPreferences.setBoolean("AlarmOnOff", isChecked);
        // The application context is used, so the PendingIntents do not depend on this activity.
        scheduleAlarm(getApplicationContext());
      }
    });
    increaseVolume.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        AppPreferences.setBoolean("PREF_KEY_ALARM_INCREASE_VOLUME", isChecked);
      }
    });

    setContentView(layout);
  }

  public void refreshAlarmUi()
  {
    onOffSwitch.setChecked(AppPreferences.getBoolean("AlarmOnOff", false));
    // Zero-padded 24-hour time, for example hour 7 and minute 5 show as "07:05".
    timeText.setText(String.format("%02d:%02d", AppPreferences.getInt("AlarmHour", 7), AppPreferences.getInt("AlarmMinute", 0)));
    increaseVolume.setChecked(AppPreferences.getBoolean("PREF_KEY_ALARM_INCREASE_VOLUME", false));
  }

  /**
   * Arms the next AlarmHour:AlarmMinute (today if still ahead, else tomorrow), or cancels the alarm
   * when AlarmOnOff is off.
   */
  public static void scheduleAlarm(Context context)
  {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with new extras; from Android M on,
    // FLAG_IMMUTABLE is added.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);

    Intent serviceIntent = new Intent(context, MusicService.class).setAction("ALARM_STARTED");
    // From Android O on, a foreground-service PendingIntent is used, so the service may start
    // while the app is in the background.
    PendingIntent service = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? PendingIntent.getForegroundService(context, 1, serviceIntent, flags)
                                                          : PendingIntent.getService(context, 1, serviceIntent, flags);

    Intent activityIntent = new Intent(context, MainActivity.class).putExtra("AlarmClockReceiver", "true");
    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Request codes 1 and 2 tell the two PendingIntents apart, and cancel below finds them again
    // through the same intents and codes.
    PendingIntent activity = PendingIntent.getActivity(context, 2, activityIntent, flags);

    // The PendingIntents are built before this check because cancel needs matching ones to remove
    // the armed alarm.
    if (!AppPreferences.getBoolean("AlarmOnOff", false))
    {
      alarmManager.cancel(service);
      alarmManager.cancel(activity);
      return;
    }

    Calendar alarm = Calendar.getInstance();
    alarm.set(Calendar.HOUR_OF_DAY, AppPreferences.getInt("AlarmHour", 7));
    alarm.set(Calendar.MINUTE, AppPreferences.getInt("AlarmMinute", 0));
    alarm.set(Calendar.SECOND, 0);
    alarm.set(Calendar.MILLISECOND, 0);
    // Compared to the second: at 08:00 an alarm for 07:00 moves to tomorrow, and a time equal to
    // now also moves a day ahead.
    if (alarm.getTimeInMillis() <= System.currentTimeMillis())
      alarm.add(Calendar.DAY_OF_MONTH, 1);
    long time = alarm.getTimeInMillis();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      // Both PendingIntents go off at the same time; the AlarmClockInfo holds the activity
      // PendingIntent as the one the system offers for showing the alarm.
      alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(time, activity), service);
      alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(time, activity), activity);
    }
    else
    {
      // Before Lollipop, exact RTC_WAKEUP alarms wake the device at the same wall-clock time.
      alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, service);
      alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, activity);
    }
  }
}
