package com.av.android.radionator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;

import app.player.AppPreferences;
import app.player.Station;
import app.player.StationRepository;

/**
 * Lets the user choose what replaces advertisements: nothing, noise, an MP3 file or a radio
 * station. The choice is stored under PREF_KEY_ADBLOCKER_SELECTED_STRING as one of the German
 * option keys. The MP3 file is picked through settingsActivity, whose onActivityResult copies it.
 */
public class AdBlockSelectionPreferences extends Preference
{
  public static final String[] OPTIONS = {"Nicht ersetzen", "Ersetzen mit Rauschen", "Ersetzen mit MP3", "Ersetzen mit Radiosender"};

  public Activity settingsActivity;
  public String   selectedOption;

  // Held here because SharedPreferences keeps its listeners only weakly.
  public SharedPreferences.OnSharedPreferenceChangeListener mp3Listener = new SharedPreferences.OnSharedPreferenceChangeListener()
  {
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
      // SettingsActivity stores the name once the picked file is copied.
      String mp3FileName = prefs.getString("PREF_KEY_ADBLOCKER_MP3_FILENAME", null);
      if ("PREF_KEY_ADBLOCKER_MP3_FILENAME".equals(key) && mp3FileName != null && !isVolume())
      {
        setSelectedOption("Ersetzen mit MP3");
        setSummary(getContext().getString(R.string.adblocker_summary_replace_with_mp3) + " " + mp3FileName);
      }
    }
  };

  public AdBlockSelectionPreferences(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(mp3Listener);
  }

  public void setSelectedOption(String option)
  {
    selectedOption = option;
    AppPreferences.setString("PREF_KEY_ADBLOCKER_SELECTED_STRING", option);
  }

  /** The ad-break volumes (PREF_KEY_ADBLOCKER_VOLUME_STATION / _ADBLOCKER) use this class as a seek bar 0..100 stored as an int. */
  public boolean isVolume()
  {
    return getKey().startsWith("PREF_KEY_ADBLOCKER_VOLUME_");
  }

  @Override
  protected void onClick()
  {
    if (isVolume())
    {
      SeekBar seekBar = new SeekBar(getContext());
      seekBar.setMax(100);
      // the defaults of the readers: the station is muted during ads, the replacement plays at full volume
      seekBar.setProgress(getPersistedInt(getKey().endsWith("STATION") ? 0 : 100));
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) { persistInt(progress); }
        @Override public void onStartTrackingTouch(SeekBar bar) { }
        @Override public void onStopTrackingTouch(SeekBar bar) { }
      });
      new AlertDialog.Builder(getContext()).setTitle(getTitle()).setView(seekBar).setPositiveButton("OK", null).show();
      return;
    }

    int checked = Arrays.asList(OPTIONS).indexOf(AppPreferences.getString("PREF_KEY_ADBLOCKER_SELECTED_STRING", "Ersetzen mit Radiosender"));

    new AlertDialog.Builder(getContext())
        .setTitle(getTitle())
        .setSingleChoiceItems(OPTIONS, checked, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
            switch (which)
            {
              case 0: setSelectedOption(OPTIONS[0]);
                      setSummary(getContext().getString(R.string.adblocker_summary_do_not_replace));
                      break;
              case 1: setSelectedOption(OPTIONS[1]);
                      setSummary(getContext().getString(R.string.adblocker_summary_replace_with_noise));
                      break;
              case 2: pickMp3File();
                      break;
              case 3: pickStation();
                      break;
            }
          }
        })
        .setNegativeButton("Abbrechen", null)
        .show();
  }

  public void pickMp3File()
  {
    Activity activity = (settingsActivity != null) ? settingsActivity : (Activity) getContext();

    // The MP3 replacement is only used with read permission (AdBlocker, FavoritesSettingsFragment).
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 4711);

    // A document picker grants the persistable permission that SettingsActivity takes.
    Intent intent = new Intent((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("audio/mpeg");
    activity.startActivityForResult(intent, 4712);
  }

  public void pickStation()
  {
    final ArrayList<Station> stations = new ArrayList<>(StationRepository.getInstance(getContext()).favorites);
    if (stations.isEmpty())
      stations.addAll(StationRepository.getInstance(getContext()).stations);

    String[] names = new String[stations.size()];
    for (int i = 0; i < names.length; i++)
      names[i] = stations.get(i).name;

    new AlertDialog.Builder(getContext())
        .setTitle(OPTIONS[3])
        .setItems(names, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            Station station = stations.get(which);
            // Name and URL are stored first, so the players read them when the selection changes.
            AppPreferences.setString("PREF_KEY_ADBLOCKER_STATION_NAME", station.name);
            AppPreferences.setString("PREF_KEY_ADBLOCKER_STATION_URL", station.getStreamUrl(getContext()));
            setSelectedOption(OPTIONS[3]);
            setSummary(getContext().getString(R.string.adblocker_summary_replace_with_favorite) + " " + station.name);
          }
        })
        .setNegativeButton("Abbrechen", null)
        .show();
  }
}
