/*
 * Acts on the entry picked in the station options dialog, switching on its index. Index 0 toggles
 * the station's favorite state through the view model, 1 opens a nickname editor, 2 starts an
 * error report email and 3 opens the station dialog. The nickname editor's save button is handled
 * by NicknameSaveListener. Indexes outside 0 to 3 do nothing.
 */
package app.player;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.av.android.radionator.EmailActivity;
import com.av.android.radionator.R;

public class StationOptionsItemListener implements DialogInterface.OnClickListener {
    public final FavoriteStationAdapter host;
    public final Station station;
    public final String title;
    public final String details;

    public StationOptionsItemListener(final FavoriteStationAdapter host
            , final Station station
            , final String title
            , final String details
    ) {
        this.host = host;
        this.station = station;
        this.title = title;
        this.details = details;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0: {
                // remove this station from favorites list
                host.viewModel.toggleFavorite(station);
                break;
            }
            case 1: {
                FavoriteStationAdapter host = this.host;
                Activity act = host.activity;
                final Station station = this.station;
                StationsViewModel viewModel = host.viewModel;
                // Without an activity, station and view model the editor can't be built or saved,
                // so the failure is logged and nothing else happens.
                if ((act == null) || act.isFinishing() || (station == null) || (viewModel == null)) {
                    EventLog.log(act, "Fehler in showEditStationDialog()");
                    break;
                }
                LayoutInflater inflater = act.getLayoutInflater();
                // Inflated with no parent because the dialog supplies the container through
                // setView.
                View dialogView = inflater.inflate(R.layout.edit_nickname, null);
                if (dialogView == null) {
                    EventLog.log(act, "Fehler in showEditNicknameDialog()");
                    break;
                }
                EditText nicknameInput = dialogView.findViewById(R.id.etNickName);
                if (nicknameInput != null) {
                    // Prefills the current nickname, or the station name when none is set, so
                    // saving unchanged text stores the name as nickname.
                    nicknameInput.setText(station.nickname == null ? station.name : station.nickname);
                }
                AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(act);
                dialogbuilder.setView(dialogView);
                dialogbuilder.setCancelable(true);
                dialogbuilder.setTitle(act.getString(R.string.dialog_set_station_nickname));
                dialogbuilder.setNegativeButton(act.getString(R.string.CANCEL_BUTTON), new EmptyDialogClickListener());
                dialogbuilder.setPositiveButton(act.getString(R.string.SAVE_BUTTON),
                        new NicknameSaveListener(nicknameInput, act, station, viewModel));
                dialogbuilder.show();
                break;
            }
            case 2: {
                // The subject is the report label and the body is the details text built by
                // StationOptionsClickListener.
                EmailActivity.sendEmail(host.activity, "support@mail.example", title,
                        details);
                break;
            }
            case 3: {
                // show the station details
                RadioDialogs.showEditStationDialog(host.activity, station, host.viewModel);
                break;
            }
            default:
                break;
        }
    }
}
