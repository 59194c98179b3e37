/*
 * Handles the save button of the nickname dialog. It reads the edited text and treats empty text
 * as clearing the nickname. A nickname that findStation resolves to a different station is refused
 * with an error dialog. Otherwise it stores the station, refreshes the filtered list and updates
 * the current station when that is the edited one.
 */
package app.player;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.av.android.radionator.R;

public class NicknameSaveListener implements DialogInterface.OnClickListener {
    public final EditText nicknameInput;
    public final Activity activity;
    public final Station station;
    public final StationsViewModel viewModel;

    public NicknameSaveListener(final EditText nicknameInput
            , final Activity activity
            , final Station station
            , final StationsViewModel viewModel
    ) {
        this.nicknameInput = nicknameInput;
        this.activity = activity;
        this.station = station;
        this.viewModel = viewModel;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String newNickname = nicknameInput.getText().toString();
        // Empty input becomes null, so the nickname is removed rather than stored as an empty
        // string.
        if (newNickname.isEmpty()) {
            newNickname = null;
        } else {
            StationRepository repository = StationRepository.getInstance(activity);
            // A nickname that findStation matches with another station is rejected, and
            // nothing is saved.
            Station existingStation = repository.findStation(newNickname);
            // A match on the same station passes because the names are equal; for example, saving
            // an unchanged nickname is allowed.
            if (existingStation != null && !existingStation.name.equals(station.name)) {
                RadioDialogs.showInfoDialog(activity
                        , activity.getString(R.string.string_error)
                        , activity.getString(R.string.error_message_this_station_name_already_exists));
                return;
            }
        }
        station.nickname = newNickname;
        AppPreferences.saveStation(station);
        viewModel.refreshFilteredStations();
        Station currentStation = viewModel.currentStation.getValue();
        // The station is pushed again only when it is the current one, so observers of the current
        // station see the new nickname.
        if ((currentStation != null) && currentStation.name.equals(station.name)) {
            viewModel.setCurrentStation(station);
        }
    }
}
