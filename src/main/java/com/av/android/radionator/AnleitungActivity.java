/*
 * Shows a fixed German text of instructions, scrollable, in the user's chosen theme, with no other
 * input or state.
 */
package com.av.android.radionator;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.player.AppPreferences;

/**
 * Shows the instructions for the app as plain text.
 */
public class AnleitungActivity extends AppCompatActivity
{
  /**
   * One string in sections, each starting with its topic and separated by blank lines: stations,
   * favorites, details, controls, sleep timer, alarm, equalizer, car mode, ads, settings, event
   * log, widgets and quitting.
   */
  public static final String ANLEITUNG =
      "Anleitung\n\n"
    + "Sender: Im Reiter \"Sender\" stehen alle Sender. Die Suche in der Titelleiste und der Länderfilter "
    + "schränken die Liste ein. Ein Tipp auf einen Sender startet ihn.\n\n"
    + "Favoriten: Im Reiter \"Favoriten\" stehen die eigenen Sender. Über die Optionen eines Favoriten kann er "
    + "entfernt werden, einen Spitznamen bekommen, ein Fehler gemeldet oder die Senderdetails geändert werden. "
    + "Eigene Sender werden im Menü mit \"Sender hinzufügen\" angelegt.\n\n"
    + "Details: Zeigt den laufenden Titel mit Cover, den Link zum Liedtext und die Liste der zuletzt "
    + "gespielten Titel.\n\n"
    + "Lautstärke und Steuerung: Die Anzeige oben enthält Start/Pause, vorheriger und nächster Favorit sowie "
    + "die Lautstärke.\n\n"
    + "Sleep-Timer: Im Menü oder über die Anzeige in der Titelleiste. Nach Ablauf der Minuten wird die "
    + "Wiedergabe angehalten. Auf Wunsch startet jede Wiedergabe mit dem Timer.\n\n"
    + "Wecker: Im Menü Weckzeit einstellen und einschalten. Zur Weckzeit spielt der zuletzt gehörte Sender, "
    + "auf Wunsch mit langsam steigender Lautstärke.\n\n"
    + "Equalizer: Im Menü einschalten, eine Voreinstellung wählen oder die Regler verschieben. Ein langer "
    + "Druck auf \"Eigene Einstellung 1\" oder \"2\" speichert die aktuellen Regler.\n\n"
    + "Automodus: Blendet die Reiter aus und zeigt ein Auto-Symbol. Ein Tipp auf das Auto-Symbol beendet ihn.\n\n"
    + "Werbung: In den Einstellungen kann Werbung durch nichts, Rauschen, eine MP3-Datei oder einen anderen "
    + "Sender ersetzt werden.\n\n"
    + "Einstellungen: Aussehen, Streamqualität, Puffer, Anzeige, Bluetooth-Autostart sowie Import und Export "
    + "der Favoriten (M3U, PLS, XSPF), alle Favoriten löschen oder alphabetisch sortieren.\n\n"
    + "Ereignis-Log: Zeigt die Meldungen der App, neueste zuerst. Es kann gelöscht oder per E-Mail "
    + "gesendet werden.\n\n"
    + "Widgets: Auf dem Startbildschirm steuern die Widgets die Wiedergabe.\n\n"
    + "Beenden: Zweimal \"Zurück\" drücken oder im Menü \"Beenden\" wählen.";

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Set before the views are built, so the text follows the light or dark choice.
    setTheme(AppPreferences.getThemeStyle());

    // 16 dp turned into pixels, for example 32 px at a density of 2.
    int pad = (int) (16 * getResources().getDisplayMetrics().density);
    TextView text = new TextView(this);
    text.setPadding(pad, pad, pad, pad);
    text.setTextSize(16);
    text.setText(ANLEITUNG);

    // The text is placed inside a ScrollView, because it can be taller than the screen.
    ScrollView scrollView = new ScrollView(this);
    scrollView.addView(text);
    setContentView(scrollView);
  }
}
