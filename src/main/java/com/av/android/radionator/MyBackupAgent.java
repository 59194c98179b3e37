/*
 * Registers two SharedPreferencesBackupHelper instances with the backup framework, each under its
 * own key. One covers the "StationPreferences" file. The other covers the default preferences
 * file, named after the package plus "_preferences". onBackup and onRestore only pass through to
 * the base class.
 */
package com.av.android.radionator;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class MyBackupAgent extends BackupAgentHelper
{
  @Override
  public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                       ParcelFileDescriptor newState) throws IOException
  {
    super.onBackup(oldState,data,newState);
  }

  @Override
  public void onCreate()
  {
    // The helpers must be added here, before the framework calls onBackup or onRestore and hands
    // each helper its keyed data.
    addHelper("PREFS_BACKUP_KEY_STATIONS", new SharedPreferencesBackupHelper(this, "StationPreferences"));
    addHelper("PREFS_BACKUP_KEY_SHARED"  , new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences"));
  }

  @Override
  public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
    throws IOException
  {
    super.onRestore(data,appVersionCode,newState);
  }
}
