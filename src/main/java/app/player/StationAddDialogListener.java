/*
 * Validates and saves a station the user types into an add-station dialog. Once the dialog is
 * shown, onShow replaces the positive button's click handler. Each press reads the five text
 * fields, checks name and stream URL, and rejects a name the station repository already holds. It
 * then saves the station and refreshes the shared view model. On any error it logs the message,
 * shows an info dialog and leaves the add dialog open; on success it dismisses it.
 */
package app.player;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.av.android.radionator.MainActivity;
import com.av.android.radionator.R;

public class StationAddDialogListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText nameField;
    public final EditText streamUrlField;
    public final EditText lqStreamUrlField;
    public final EditText logoUrlField;
    public final EditText countryField;

    public StationAddDialogListener(@NonNull MainActivity activity,
                             @NonNull AlertDialog dialog,
                             @NonNull EditText  nameField,
                             @NonNull EditText  streamUrlField,
                             @NonNull EditText  lqStreamUrlField,
                             @NonNull EditText  logoUrlField,
                             @NonNull EditText  countryField){
        this.activity = activity;
        this.dialog = dialog;
        this.nameField = nameField;
        this.streamUrlField = streamUrlField;
        this.lqStreamUrlField = lqStreamUrlField;
        this.logoUrlField = logoUrlField;
        this.countryField = countryField;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {

        // The button exists only once the dialog is shown, and setting its listener directly
        // replaces AlertDialog's default handler, which would close the dialog on every press,
        // invalid input included.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                final String name =  nameField.getText().toString();
                String streamUrl =  streamUrlField.getText().toString();
                String lqStreamUrl = lqStreamUrlField.getText().toString();
                String logoUrl = logoUrlField.getText().toString();
                String countryCode = countryField.getText().toString();

                String errorString = null;
                // Both static values must be set; otherwise no check runs and the fixed message
                // below is reported instead.
                if (MainActivity.appContext != null && MainActivity.stationViewModel != null) {
                    errorString = RadioDialogs.getStationInputError(MainActivity.appContext, name, streamUrl);
                    if (errorString == null) {
                        // input ok so far, check for a duplicate name
                        boolean nameIsInCurrentList = false;
                        // Any station found under the same name counts as a duplicate, whatever
                        // its other fields hold.
                        Station st = StationRepository.getInstance(MainActivity.appContext).findStation(name);
                        if (st != null) {
                            nameIsInCurrentList = true;
                        }
                        if (nameIsInCurrentList) {
                            errorString = MainActivity.appContext.getString(R.string.ErrorMessageAddStationNameDuplicate);
                        } else {
                            // save the station if name and stream URL is ok
                            EventLog.log(MainActivity.appContext, MainActivity.appContext.getString(R.string.event_log_added_user_station) + " " +
                                    name + ", stream URL = " + streamUrl);
                            // Entries saved here are flagged as custom, and the optional fields
                            // are applied only when they pass the checks below.
                            Station station = new Station(name, streamUrl, true);
                            station.custom = true;
                            // Only the length is checked: "at" or "XY" are passed on as typed,
                            // while an empty field, "AUT" or a single letter fall back to the
                            // default.
                            if (countryCode == null || countryCode.length() != 2) {
                                // default to Germany
                                station.setCountryCode("DE");
                            }
                            else {
                                station.setCountryCode(countryCode);
                            }
                            if (logoUrl != null && logoUrl.startsWith("http")) {
                                station.setLogo(logoUrl);
                            }
                            if (lqStreamUrl != null && lqStreamUrl.startsWith("http")) {
                                station.setLqStreamUrl(lqStreamUrl);
                            }
                            AppPreferences.saveStation(station);
                            // The refresh follows the save, so the view model rebuilds its
                            // filtered stations after the new station is stored.
                            MainActivity.stationViewModel.refreshFilteredStations();
                        }
                    }
                }
                else {
                    errorString = "Fehler: context oder view model nicht initialisiert";
                }
                // Errors are both logged and shown to the user; the dialog stays open so the
                // fields can be corrected and submitted again.
                if (errorString != null) {
                    EventLog.log(activity.getApplicationContext(), errorString);
                    RadioDialogs.showInfoDialog(activity.mainActivity,
                            activity.mainActivity.getString(R.string.string_error), errorString);
                }
                else {
                    // all good, let's dismiss the dialog
                    dialog.dismiss();
                }
            }
        });
    }
}
