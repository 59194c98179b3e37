/*
 * Shows a form with a fixed recipient, a subject and a message, and hands them to the device's
 * mail app. sendEmail is static, so it can also be called with any context, not just this screen.
 */
package com.av.android.radionator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.player.AppPreferences;
import app.player.RadioDialogs;

/**
 * Lets the user write an e-mail to the app's feedback address; sendEmail hands it to the mail app.
 */
public class EmailActivity extends AppCompatActivity
{
  /**
   * Shown as the recipient and always passed to sendEmail from this screen.
   */
  public static final String ADDRESS = "feedback@mail.example";

  /**
   * Opens the mail app with address, subject and text. Outside an activity (application context)
   * the intent needs a new task.
   */
  public static void sendEmail(Context context, String to, String subject, String body)
  {
    // ACTION_SENDTO with a "mailto:" URI is answered only by mail apps, and the recipient goes in
    // as an extra.
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, body);

    // Starting an activity from a context that is not an activity needs FLAG_ACTIVITY_NEW_TASK.
    if (!(context instanceof Activity))
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    // RadioDialogs.startActivitySafely is given the intent together with a German message saying
    // no mail app was found.
    RadioDialogs.startActivitySafely(intent, context, "Es wurde keine E-Mail-App gefunden.");
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setTheme(AppPreferences.getThemeStyle());

    int pad = (int) (16 * getResources().getDisplayMetrics().density);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(pad, pad, pad, pad);

    TextView to = new TextView(this);
    to.setText("An: " + ADDRESS);
    layout.addView(to);

    final EditText subject = new EditText(this);
    subject.setHint("Betreff");
    subject.setSingleLine(true);
    layout.addView(subject);

    final EditText message = new EditText(this);
    message.setHint("Nachricht");
    message.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    message.setMinLines(5);
    layout.addView(message);

    Button send = new Button(this);
    send.setText("Senden");
    send.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The fields are read when Send is tapped, so the text sent is whatever is typed at that
        // moment.
        sendEmail(EmailActivity.this, ADDRESS, subject.getText().toString(), message.getText().toString());
      }
    });
    layout.addView(send);

    setContentView(layout);
  }
}
