/*
 * Builds the equalizer screen from a separate Equalizer instance that only supplies band and
 * preset data. Presets and seek-bar moves are handled by EqualizerPresetAdapter and
 * EqualizerSeekBarListener, which write the levels to preferences. levelListener then moves the
 * bars to match. If the device has no equalizer, the screen shows a toast and closes.
 */
package com.av.android.radionator;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;

import app.player.AppPreferences;
import app.player.EqualizerPresetAdapter;
import app.player.EqualizerSeekBarListener;
import app.player.EqualizerSwitchListener;

/**
 * Equalizer screen: the two own sets and the device's presets, one vertical bar per band (at most
 * five, as RadioPlayer applies five) and the on/off switch. Everything is stored in the preferences,
 * and RadioPlayer applies it to the player's equalizer.
 */
public class EqualizerActivity extends AppCompatActivity
{
  public EqualizerPresetAdapter presetAdapter;
  // Own instance on a separate audio session: it supplies bands and presets without taking the
  // control of the player's equalizer.
  public Equalizer equalizer;
  /**
   * Starts empty, so levelListener does nothing until onCreate has built the bars.
   */
  public VerticalSeekBar[] seekBars = new VerticalSeekBar[0];

  // Moves the bars when a preset writes the levels.
  public SharedPreferences.OnSharedPreferenceChangeListener levelListener = new SharedPreferences.OnSharedPreferenceChangeListener()
  {
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
      if (key != null && key.startsWith("PREF_KEY_EQUALIZER_SEEKBAR_X"))
      {
        // The band number is the key's suffix, for example "PREF_KEY_EQUALIZER_SEEKBAR_X3" gives
        // band 3.
        int band = Integer.parseInt(key.substring("PREF_KEY_EQUALIZER_SEEKBAR_X".length()));
        // Levels for bands beyond the bars shown are ignored.
        if (band < seekBars.length)
          seekBars[band].setProgress(AppPreferences.getInt(key, 1500));
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setTheme(AppPreferences.getThemeStyle());

    try
    {
      // From Lollipop on, a new session id is generated for this instance; on older versions
      // session 0 is used.
      int audioSession = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? ((AudioManager) getSystemService(AUDIO_SERVICE)).generateAudioSessionId() : 0;
      equalizer = new Equalizer(0, audioSession);
    }
    catch (RuntimeException e)
    {
      // Creating the equalizer fails on devices without one; the return stops onCreate from
      // reading a null equalizer.
      Toast.makeText(this, R.string.ToastMessageNotSupported, Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    int pad = (int) (16 * getResources().getDisplayMetrics().density);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(pad, pad, pad, pad);

    SwitchCompat onOffSwitch = new SwitchCompat(this);
    onOffSwitch.setText("Equalizer");
    onOffSwitch.setChecked(AppPreferences.getBoolean("PREF_KEY_EQUALIZER_ON", false));
    onOffSwitch.setOnCheckedChangeListener(new EqualizerSwitchListener(this));
    layout.addView(onOffSwitch);

    // The two own sets come first, so device preset i shows at list position i + 2.
    ArrayList<String> presets = new ArrayList<>();
    presets.add("Eigene Einstellung 1");
    presets.add("Eigene Einstellung 2");
    for (short i = 0; i < equalizer.getNumberOfPresets(); i++)
      presets.add(equalizer.getPresetName(i));

    presetAdapter = new EqualizerPresetAdapter(this, presets, equalizer);
    ListView presetList = new ListView(this);
    presetList.setAdapter(presetAdapter);
    layout.addView(presetList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

    LinearLayout bars = new LinearLayout(this);
    bars.setOrientation(LinearLayout.HORIZONTAL);
    layout.addView(bars, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

    short[] range = equalizer.getBandLevelRange();
    // With fewer bands the array is shorter, so each bar index is a valid band.
    seekBars = new VerticalSeekBar[Math.min(equalizer.getNumberOfBands(), 5)];
    for (short band = 0; band < seekBars.length; band++)
    {
      LinearLayout column = new LinearLayout(this);
      column.setOrientation(LinearLayout.VERTICAL);
      column.setGravity(Gravity.CENTER_HORIZONTAL);
      bars.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

      // Progress is the offset from the lowest level, as RadioPlayer applies it.
      VerticalSeekBar seekBar = new VerticalSeekBar(this, null);
      // For a level range of -1500..1500 the maximum is 3000, and the default progress of 1500 is
      // the middle.
      seekBar.setMax(range[1] - range[0]);
      seekBar.setProgress(AppPreferences.getInt("PREF_KEY_EQUALIZER_SEEKBAR_X" + band, 1500));
      seekBar.setOnSeekBarChangeListener(new EqualizerSeekBarListener(this, band));
      column.addView(seekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1f));
      seekBars[band] = seekBar;

      TextView label = new TextView(this);
      // getCenterFreq gives milliHertz, so dividing by 1000 gives Hz; 14000000 becomes 14000 Hz
      // and shows as "14 kHz", cut down by integer division.
      int hz = equalizer.getCenterFreq(band) / 1000;
      label.setText(hz >= 1000 ? (hz / 1000) + " kHz" : hz + " Hz");
      column.addView(label);
    }

    setContentView(layout);
    // Registered only after seekBars is filled, so a change always finds its bar.
    PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(levelListener);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // The listener is removed before the equalizer is released; equalizer stays null when creation
    // failed.
    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(levelListener);
    if (equalizer != null)
      equalizer.release();
  }
}
