/*
 * Home-screen widget showing station, title and cover, with play, pause, next and previous
 * buttons. onUpdate fills a RemoteViews for each widget id from AppPreferences and
 * MusicService.lastCover. The station and title texts swap places when PREF_KEY_SWAP_STATION_TITLE
 * is set. Each button sends a broadcast back to this provider. onReceive forwards any action
 * starting with "HOME_SCREEN_WIDGET_INTENT" to MusicService as a service start.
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

public class WidgetHomeProvider extends AppWidgetProvider
{
  public PendingIntent buildActionIntent(final Context context, final String action) 
  {
    // The explicit target means the broadcast reaches only this provider's class, where onReceive
    // forwards it.
    Intent intent = new Intent(context, getClass());

    intent.setAction(action);

    // All buttons use request code 0 and differ only by action. Intent equality includes the
    // action, so each button gets its own PendingIntent. FLAG_UPDATE_CURRENT keeps an existing
    // one, which the buttons of the other widgets of this kind still hold.
    return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public void onEnabled(Context context)
  {
    super.onEnabled(context);

    // The preferences are prepared as soon as the first widget of this kind appears.
    AppPreferences.init(context);
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // The base call routes the standard widget broadcasts to onUpdate, onEnabled and the rest.
    // Button actions match none of these and fall through to the check below.
    super.onReceive(context, intent);

    String action = intent.getAction();

    // forward widget button actions to the music service
    if ((action != null) && action.startsWith("HOME_SCREEN_WIDGET_INTENT"))
    {
      Intent i = new Intent(context,MusicService.class);

      i.setAction(action);

      // From Android 8, a start from a broadcast must go through startForegroundService, and the
      // service must then call startForeground soon.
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

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
  {
    super.onUpdate(context, appWidgetManager, appWidgetIds);

    // A widget update can run without any app screen having started, so the preferences are
    // initialized before they are read.
    AppPreferences.init(context);

    for (int i = 0; i < appWidgetIds.length; i++)
    {
      RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.widget_home);

      // When nothing is saved yet, the defaults fill both texts. The flag only chooses which text
      // view gets which value.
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

      // A recycled bitmap cannot be sent to the widget. In that case, or if sending fails, the
      // widget keeps its layout's cover.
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

      // Tapping the cover opens MainActivity. This activity PendingIntent does not clash with the
      // broadcast ones, because its type and intent differ.
      remoteViews.setOnClickPendingIntent(R.id.ivHomeWidgetCover, PendingIntent.getActivity(context, 0,
                                                                                            new Intent(context, MainActivity.class),
                                                                                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
      remoteViews.setOnClickPendingIntent(R.id.ivHomeWidgetPlay     , buildActionIntent(context,"HOME_SCREEN_WIDGET_INTENT_PLAY"));
      remoteViews.setOnClickPendingIntent(R.id.ivHomeWidgetPause    , buildActionIntent(context,"HOME_SCREEN_WIDGET_INTENT_PAUSE"));
      remoteViews.setOnClickPendingIntent(R.id.ivHomeWidgetSkipNext , buildActionIntent(context,"HOME_SCREEN_WIDGET_INTENT_SKIP_TO_NEXT"));
      remoteViews.setOnClickPendingIntent(R.id.ivHomeWidgetSkipPrevious, buildActionIntent(context, "HOME_SCREEN_WIDGET_INTENT_SKIP_TO_PREVIOUS"));

      try
      {
        // A failed update for one widget is ignored, and the loop goes on to the rest.
        appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
      }
      catch(Exception e)
      {
      }
    }
  }
}
