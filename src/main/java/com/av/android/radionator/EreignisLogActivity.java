/*
 * Shows the stored event log as a list. Every key and value of the "EREIGNIS_LOG_FILE_NAME"
 * preferences file is joined as "key:::value", sorted with ReverseStringComparator, and split back
 * into a timestamp and a message. Each entry becomes an "HH:mm:ss - message" row, and date header
 * rows mark day changes. The built rows back the ListView's adapter. One button clears the stored
 * log through EventLog.clear and then the adapter. The other joins the rows into one mail text.
 */
package com.av.android.radionator;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.player.AppPreferences;
import app.player.EventLog;
import app.player.ReverseStringComparator;

public class EreignisLogActivity extends AppCompatActivity
{
  public ArrayAdapter<String> logAdapter;

  @SuppressLint("SimpleDateFormat")
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setTheme(AppPreferences.getThemeStyle());
    setContentView(R.layout.activity_ereignis_log);

    List<String> values = new ArrayList<String>();

    // each entry is stored as "<timestamp>:::<message>"
    for (Map.Entry<String,?> entry : getSharedPreferences("EREIGNIS_LOG_FILE_NAME", MODE_PRIVATE).getAll().entrySet())
      values.add(entry.getKey() + ":::" + entry.getValue().toString());

    // ReverseStringComparator alone decides the order. A day gets a single header only if the sort
    // puts all of that day's entries next to each other.
    Collections.sort(values, new ReverseStringComparator());
    
    ArrayList<String> entries = new ArrayList<String>();
    // dd.MM.yyyy never yields day 00, so the first real entry always differs from this start value
    // and gets a header.
    String lastDate = "00.00.0000";

    for (int i = 0; i < values.size(); i++)
    {
      String[] entry = values.get(i).split(":::");

      // A stored empty message gives "123:::". Split drops the trailing empty string, so the
      // length is 1 and the entry is skipped. A message that itself contains ":::" keeps only its
      // part before that marker in entry[1].
      if (entry.length < 2)
      {

        continue;
      }

      // The preference key must be epoch milliseconds written as decimal digits, because it is
      // parsed as a long.
      long timeStamp = Long.parseLong(entry[0]);
      SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
      Calendar calendar = Calendar.getInstance();

      calendar.setTimeInMillis(timeStamp);

      String thisDate = sdf.format(calendar.getTime());

      // insert a date header whenever the day changes
      if (thisDate.equals(lastDate) == false)
      {
        lastDate = thisDate;
        entries.add(getString(R.string.event_log_date) + ": " + thisDate);
      }

      sdf = new SimpleDateFormat("HH:mm:ss");

      String thisTime = sdf.format(calendar.getTime());

      entries.add(thisTime + " - " + entry[1]);
    }

    logAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                                          android.R.id.text1, entries);

    ((ListView) findViewById(R.id.ereignis_log_list_view)).setAdapter(logAdapter);

    Button btn = findViewById(R.id.ereignis_log_clear_button);

    btn.setOnClickListener(
        new View.OnClickListener()
        {
          public void onClick(View v)
          {
            // The stored log and the shown rows are cleared separately. notifyDataSetChanged then
            // redraws the now empty list.
            EventLog.clear(getApplicationContext());
            logAdapter.clear();
            logAdapter.notifyDataSetChanged();
          }
        }
    );

    btn = findViewById(R.id.ereignis_log_send_mail);

    btn.setOnClickListener(
        new View.OnClickListener()
        {
          public void onClick(View v)
          {
            // Each row, the last one included, is followed by a newline.
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < entries.size(); i++)
            {
              sb.append(entries.get(i));
              sb.append("\n");
            }

            EmailActivity.sendEmail(getApplicationContext(), "feedback@mail.example", "Radionator Ereignis Log, Version 149(213)", sb.toString());
          }
        }
    );

  }
}
