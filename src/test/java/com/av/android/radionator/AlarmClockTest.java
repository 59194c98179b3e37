/*
 * Drives the alarm clock screen and AlarmClock.scheduleAlarm against the shadow AlarmManager, then
 * fires the armed intents into MusicService and MainActivity. Each arming holds two alarms: one
 * whose PendingIntent starts the service in the foreground and one that opens the main window;
 * armed picks one of them. setUp resets the static player, repository and preference state and
 * stores the last station that a fired alarm resumes; log reads the event log so the tests can
 * check what the service recorded.
 */
package com.av.android.radionator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Calendar;

import app.player.AppPreferences;
import app.player.EventLog;
import app.player.RadioPlayer;
import app.player.StationRepository;

/** The alarm clock screen, the alarm as AlarmManager holds it, and what happens when it fires. */
@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest {
    Context app;
    ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppPreferences.prefs = null;
        StationRepository.instance = null;
        // Cleared so the fade test reads the player that the service creates.
        RadioPlayer.exoPlayer = null;
        EventLog.lastMessage = "";
        AppPreferences.init(app);
        // The fired alarm resumes this station, and the log check looks for its name.
        AppPreferences.setString("LastStationName", "Weckradio");
        AppPreferences.setString("PREF_KEY_LAST_STATION_STREAM_URL", "http://radio.example/weck");
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    String log() {
        // Joins all stored log entries into one string, so checks use contains.
        return app.getSharedPreferences("EREIGNIS_LOG_FILE_NAME", 0).getAll().values().toString();
    }

    /** The intent the armed alarm delivers: to the service, or to the main window. */
    Intent armed(boolean toService) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The two armed alarms differ only in whether their operation starts a foreground
            // service.
            if (shadowOf(alarm.operation).isForegroundService() == toService) {
                return shadowOf(alarm.operation).getSavedIntent();
            }
        }
        return null;
    }

    @Test
    public void screenArmsTheAlarmThatStartsTheServiceAndTheMainWindow() {
        AlarmClock screen = ScreensTest.openFromDrawer(R.id.navigation_drawer_alarm_clock, AlarmClock.class);
        screen.increaseVolume.performClick();
        assertTrue(AppPreferences.getBoolean("PREF_KEY_ALARM_INCREASE_VOLUME", false));
        // Setting an option arms nothing; only the switch does.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        screen.onOffSwitch.performClick();
        // Switching on arms both alarms at once.
        assertEquals(2, alarms.getScheduledAlarms().size());

        // a new time while on moves the armed alarm
        screen.timeText.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 2);
        // Seconds and milliseconds are zeroed because the picker sets only hour and minute, so the
        // trigger time equals at exactly.
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Zero-padded hours and minutes, the form the screen and the toolbar show.
        String time = String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        assertEquals(time, screen.timeText.getText().toString());
        assertEquals(2, alarms.getScheduledAlarms().size());
        // The new time replaces the armed alarms rather than adding two more.
        assertEquals(at.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals("ALARM_STARTED", armed(true).getAction());

        // Starting the service with the alarm intent plays the last station and starts it ducked
        // for the fade-in.
        MusicService service = Robolectric.buildService(MusicService.class, armed(true)).create().startCommand(0, 1).get();
        assertTrue(log().contains("startLastStation(): Weckradio"));
        assertTrue(service.player.ducked);

        AppStartTest.bindMusicService(app);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, armed(false));
        main.create().start().postCreate(null).resume();
        // The flag is still set after resume; it is cleared only once the window is visible and
        // the looper has run.
        assertTrue(AppPreferences.getBoolean("Alarm", false));
        main.visible();
        ShadowLooper.idleMainLooper();
        // the connected session helper has resumed the last station and cleared the flag
        assertFalse(AppPreferences.getBoolean("Alarm", false));
        TextView shown = main.get().findViewById(R.id.toolbar_tv_alarm_clock);
        // The toolbar shows the alarm time next to the station.
        assertEquals(time, shown.getText().toString());
        assertEquals(View.VISIBLE, shown.getVisibility());

        // Switching off removes both alarms and hides the toolbar time.
        screen.onOffSwitch.performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(View.GONE, shown.getVisibility());
    }

    @Test
    public void nextAlarmIsTodayBeforeTheSetMinuteAndTomorrowFromIt() {
        AppPreferences.setBoolean("AlarmOnOff", true);
        // Two minutes ahead, the current minute and one minute back.
        for (int shift : new int[] {2, 0, -1}) {
            Calendar at = Calendar.getInstance();
            at.add(Calendar.MINUTE, shift);
            at.set(Calendar.SECOND, 0);
            at.set(Calendar.MILLISECOND, 0);
            AppPreferences.setInt("AlarmHour", at.get(Calendar.HOUR_OF_DAY));
            AppPreferences.setInt("AlarmMinute", at.get(Calendar.MINUTE));
            AlarmClock.scheduleAlarm(app);
            // A set minute that is the current one or already past goes to tomorrow. At 08:15:40,
            // shift 0 gives 08:15:00, which is past, so tomorrow; shift 2 gives 08:17:00 today.
            if (shift < 1) {
                at.add(Calendar.DAY_OF_MONTH, 1);
            }
            assertEquals(2, alarms.getScheduledAlarms().size());
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // Both alarms fire at the same moment.
                assertEquals(at.getTimeInMillis(), alarm.triggerAtTime);
            }
        }
    }

    @Test
    public void alarmFadesInOverSixtySecondsAndIsIgnoredWhilePlaying() {
        AppPreferences.setBoolean("AlarmOnOff", true);
        AppPreferences.setBoolean("PREF_KEY_ALARM_INCREASE_VOLUME", true);
        AlarmClock.scheduleAlarm(app);
        MusicService service = Robolectric.buildService(MusicService.class, armed(true)).create().startCommand(0, 1).get();
        assertTrue(service.player.ducked);
        // One fade step per second over 60 steps: after one second the volume is 1/60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1 / 60f, RadioPlayer.exoPlayer.getVolume(), 0.001f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        // After 30 seconds in all, 30/60 gives 0.5.
        assertEquals(0.5f, RadioPlayer.exoPlayer.getVolume(), 0.001f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // At 60 seconds the volume is full, ducking is over and the step count stops at 60.
        assertEquals(1f, RadioPlayer.exoPlayer.getVolume(), 0.001f);
        assertFalse(service.player.ducked);
        assertEquals(60, service.fadeStep);

        // Fakes a playing state, so the next alarm start finds a station already playing.
        service.playbackState = new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0, 1).build();
        // A second alarm start while playing changes nothing but the log.
        service.onStartCommand(armed(true), 0, 2);
        assertFalse(service.player.ducked);
        assertTrue(log().contains("Der Wecker wurde ignoriert da gerade ein Sender gehört wird."));
    }
}
