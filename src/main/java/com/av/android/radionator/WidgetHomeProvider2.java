/*
 * Second home-screen widget with the same station, title and cover texts, but with a single
 * play/pause area. onUpdate builds one RemoteViews for each widget id, taking the texts from
 * AppPreferences and the cover from MusicService.lastCover. It swaps the texts when
 * PREF_KEY_SWAP_STATION_TITLE is set. Tapping the left area sends a broadcast back to this
 * provider. onReceive forwards any action starting with "HOME_SCREEN_WIDGET_INTENT" to
 * MusicService.
 */
package com.av.android.radionator;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

import app.player.AppPreferences;

public class WidgetHomeProvider2 extends AppWidgetProvider
{
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
  {
    super.onUpdate(context, appWidgetManager, appWidgetIds);

    // The update can run in a process where no app screen has started, so the preferences are
    // prepared before the lookups.
    AppPreferences.init(context);

    for (int i = 0; i < appWidgetIds.length; i++)
    {
      RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_home_2);

      // Both texts fall back to fixed defaults when nothing is saved. The flag only decides which
      // view shows which.
      if (AppPreferences.getBoolean("PREF_KEY_SWAP_STATION_TITLE",false) == false)
      {
        remoteViews.setTextViewText(R.id.tvHomeWidgetStationName, AppPreferences.getString("LastStationName",
                                                                                           "Sender in der App auswählen"));
        remoteViews.setTextViewText(R.id.tvHomeWidgetTitle, AppPreferences.getString("PREF_KEY_LAST_TITLE_NAME",
                                                                                     "Angehalten"));
                                    }
                                    else
                                    {
        remoteViews.setTextViewText(R.id.tvHomeWidgetTitle, AppPreferences.getString("LastStationName", 
                                                                                     "Sender in der App auswählen"));
        remoteViews.setTextViewText(R.id.tvHomeWidgetStationName, AppPreferences.getString("PREF_KEY_LAST_TITLE_NAME", 
                                                                                           "Angehalten"));
      }

      Bitmap b = MusicService.lastCover;

      // A recycled bitmap is not sent, and a failed send leaves the layout's cover in place.
      if ((b != null) && (b.isRecycled() == false))
      {
        try
        {
          remoteViews.setImageViewBitmap(R.id.ivHomeWidgetCover,MusicService.lastCover);
        }
        catch(Exception e)
        {
        }
      }

      // Tapping the cover opens MainActivity.
      remoteViews.setOnClickPendingIntent(R.id.ivHomeWidgetCover, PendingIntent.getActivity(context, 0,
                                                                                            new Intent(context, MainActivity.class),
                                                                                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

      // The explicit target brings the broadcast back to this provider. Its action starts with the
      // prefix onReceive forwards.
      Intent intent = new Intent(context, getClass());

      intent.setAction("HOME_SCREEN_WIDGET_INTENT_PLAY_PAUSE");
      // This class builds only one broadcast PendingIntent, so request code 0 leads to no clash
      // here.
      remoteViews.setOnClickPendingIntent(R.id.layoutLeft, PendingIntent.getBroadcast(context, 0, intent,
                                                                                      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

      try
      {
        // A failed update for one widget is ignored, and the others are still updated.
        appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
      }
      catch(Exception e)
      {
      }
    }
  }

  public void onEnabled(Context context)
  {
    super.onEnabled(context);

    AppPreferences.init(context);
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // The base call handles the standard widget broadcasts first. The play/pause action matches
    // none of them.
    super.onReceive(context, intent);

    String action = intent.getAction();

    // forward widget button actions to the music service
    if ((action != null) && action.startsWith("HOME_SCREEN_WIDGET_INTENT"))
    {
      Intent i = new Intent(context,MusicService.class);

      i.setAction(action);

      // From Android 8, the start must go through startForegroundService, and the service then has
      // to call startForeground soon.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        context.startForegroundService(i);
      else
        context.startService(i);
    }
  }

  @Override
  public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds)
  {
    super.onRestored(context, oldWidgetIds, newWidgetIds);
  }
}
