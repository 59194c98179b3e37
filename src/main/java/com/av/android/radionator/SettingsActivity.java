/*
 * Settings screen on PreferenceActivity that shows FavoritesSettingsFragment as its whole content.
 * onCreate applies the app theme and an up arrow, then registers a listener on the default
 * preferences. The listener tells the backup manager of every change. On Android 12 and later it
 * also undoes enabling Bluetooth autostart until BLUETOOTH_CONNECT is granted, and asks for that
 * permission with request code 1293483. onRequestPermissionsResult then sets the switch by the
 * answer. onActivityResult copies a picked file into private storage and stores its path and
 * display name in AppPreferences.
 */
package com.av.android.radionator;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import androidx.core.app.ActivityCompat;

import app.player.AppPreferences;
import app.player.EventLog;
import app.player.FavoritesSettingsFragment;

public class SettingsActivity extends android.preference.PreferenceActivity
{
  public SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
  public FavoritesSettingsFragment                          fragment;
  public AppCompatDelegate                                  delegate;
  public PreferenceActivity                                 activity;

  @SuppressWarnings("deprecation")
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultData)
  {
    super.onActivityResult(requestCode, resultCode, resultData);

    // Any request code with RESULT_OK is handled as a picked file, and a canceled pick changes
    // nothing.
    if (resultCode == Activity.RESULT_OK)
    {
      Uri fileUri = resultData.getData();

      if (fileUri == null)
      {
        return;
      }

      // Once set, error skips every later step, so a failed stage stores neither path nor name.
      boolean error = false;
      InputStream is = null;

      try
      {
        is = getContentResolver().openInputStream(fileUri);
      }
      catch (Exception e) 
      {
        error = true;
      }

      if (error == false)
      {
        // The directory is created on first use under the app's private files folder.
        File outFile = new File(getFilesDir(),"mp3Directory");

        if (outFile.exists() == false)
          outFile.mkdir();

        try
        {
          // The target name is fixed, so each new pick overwrites the previous copy.
          outFile = new File(outFile,"adblockMp3File.mp3");
        }
        catch (Exception e) 
        {

          try
          {
            is.close();
          }
          catch (Exception e2)
          {
          }

          error = true;
        }

        if (error == false)
        {
          // copy the selected file into the app's private storage
          outFile.setWritable(true,false);
          // try-with-resources closes both streams even when read or write throws.
          try (InputStream picked = is; OutputStream os = new FileOutputStream(outFile))
          {

            byte[] b = new byte[1024];
            int  chunkLength;

            while ((chunkLength = is.read(b)) > 0)
            {
              os.write(b, 0, chunkLength);
            }

            os.close();
            is.close();

            String targetAbsoluteFileName = outFile.getAbsolutePath();

            // The path is stored only after the whole file has been copied, and an IOException
            // leaves it unchanged.
            AppPreferences.setString("PREF_KEY_ADBLOCKER_MP3_FILE_PATH",targetAbsoluteFileName);
          }
          catch(IOException e)
          {
            error = true;
          }
        }
      }

      if (error == false)
      {
        String result = null;

        // Only content URIs are queried for a display name, and other schemes go straight to the
        // path fallback.
        if (fileUri.getScheme().equals("content")) 
        { 
          Cursor cursor = null;

          try 
          {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
              // This keeps read access to the picked URI across restarts. If it throws, the copied
              // file and its path stay stored, but no file name is set.
              getContentResolver().takePersistableUriPermission(fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            cursor = this.getContentResolver().query(fileUri, null, null, null, null);
          }
          catch (Exception e) 
          {
            error = true;
          }

          if (error == false)
          {
            try
            {
              // A null or empty cursor leaves result null, so the path fallback below takes over.
              if (cursor != null && cursor.moveToFirst())
              {
                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
              }
            }
            finally
            {
              if (cursor != null)
                cursor.close();
            }
          }
        } 

        // fall back to the last path segment of the uri
        if ((error == false) && (result == null)) 
        { 
          // Example: a path of "/storage/emulated/0/Music/song.mp3" cuts after the last '/' to
          // "song.mp3". A path with no '/' is used whole.
          result = fileUri.getPath();
          int cut = result.lastIndexOf('/');

          if (cut != -1) 
          {
            result = result.substring(cut+1);
          }
        }

        if (error == true)
          return;

        AppPreferences.setString("PREF_KEY_ADBLOCKER_MP3_FILENAME",null); // so that the same file picked again also reaches the listeners
        AppPreferences.setString("PREF_KEY_ADBLOCKER_MP3_FILENAME",result);
      }
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The theme must be set before super.onCreate so that the views are built with it.
    setTheme(AppPreferences.getThemeStyle());
    getTheme().applyStyle(R.style.SettingsActionBar, true); // the app themes have no action bar; this screen needs one for the up arrow

    super.onCreate(savedInstanceState);

    // The delegate is only used here to reach a support action bar for the up arrow. With no
    // action bar, the arrow is skipped.
    if (delegate == null)
      delegate = AppCompatDelegate.create(this, null);

    ActionBar ab = delegate.getSupportActionBar(); 

    if (ab != null)
    {
      ab.setDisplayHomeAsUpEnabled(true);
    }

    preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
      @TargetApi(Build.VERSION_CODES.S)
      public void onSharedPreferenceChanged(final SharedPreferences prefs, String key) 
      {
        AppPreferences.backupManager.dataChanged(); // MyBackupAgent backs up the changed settings
        switch (key)
        {
          case "PREF_KEY_BLUETOOTH_AUTOSTART":
                       // setChecked(false) below writes the preference and re-enters this
                       // listener. The listener then stops at this test because the value is
                       // false.
                       if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && 
                           (AppPreferences.getBoolean("PREF_KEY_BLUETOOTH_AUTOSTART",false) == true))
                       {
                         // autostart needs the bluetooth connect permission, so switch it off until granted
                         if (ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.BLUETOOTH_CONNECT) 
                               != PackageManager.PERMISSION_GRANTED) 
                         {
                           String errMsg = getString(R.string.ErrorMessageBluetoothPermissionDenied);
                           EventLog.log(getApplicationContext(),errMsg);
                           Toast.makeText(getApplicationContext(),errMsg,Toast.LENGTH_LONG).show();
                           ((android.preference.TwoStatePreference) fragment.findPreference("PREF_KEY_BLUETOOTH_AUTOSTART")).setChecked(false); // also turns the switch on screen

                           String[] permissions = new String[] {Manifest.permission.BLUETOOTH_CONNECT};
                           // 1293483 is matched in onRequestPermissionsResult, which sets the
                           // switch once the user answers.
                           ActivityCompat.requestPermissions(activity, permissions, 1293483);
                         }
                       }

                       break;
        }
      }
    };

    PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(preferenceChangeListener);

    // The listener and the permission callback read activity and fragment. Both only run after
    // onCreate returns, so these fields are set in time.
    activity = this;
    fragment = new FavoritesSettingsFragment();
    // The fragment gets a reference back to this screen.
    fragment.mSettingsActivity = this;

    getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // Unregistering once and nulling the field keeps a repeated onDestroy from unregistering
    // again.
    if (preferenceChangeListener != null)
    {
      PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
      preferenceChangeListener = null;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();

    // The up arrow closes this screen and returns to the one that opened it.
    if (id == android.R.id.home)
    {
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    switch (requestCode) 
    {
      case 1293483:
             // An empty grantResults, which means the request was interrupted, counts as denied.
             if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
             {
               ((android.preference.TwoStatePreference) fragment.findPreference("PREF_KEY_BLUETOOTH_AUTOSTART")).setChecked(true); // also turns the switch on screen
             } 
             else 
             {
               ((android.preference.TwoStatePreference) fragment.findPreference("PREF_KEY_BLUETOOTH_AUTOSTART")).setChecked(false); // also turns the switch on screen
               String errMsg = getString(R.string.ErrorMessageBluetoothPermissionDenied);
               EventLog.log(getApplicationContext(),errMsg);
               Toast.makeText(getApplicationContext(),errMsg,Toast.LENGTH_LONG).show();
             }
    }
  }
}
