/*
 * Opens the options dialog for one favorite station, titled with its name, with four entries in a
 * fixed order. StationOptionsItemListener acts on that order by index. The report entry's label
 * and a details text are prepared here and passed along for the report email.
 */
package app.player;

import android.app.AlertDialog;
import android.view.View;

import com.av.android.radionator.R;

import java.util.ArrayList;
import java.util.List;

public class StationOptionsClickListener implements View.OnClickListener {
    public final FavoriteStationAdapter host;
    public final Station station;

    public StationOptionsClickListener(final FavoriteStationAdapter host, final Station station) {
        this.host = host;
        this.station = station;
    }

    @Override
    public void onClick(View v) {
        FavoriteStationAdapter host = this.host;
        final Station station = this.station;
        // Building a dialog on a missing or finishing activity would fail, so the click is ignored
        // then.
        if (host.activity == null || host.activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(host.activity);
        builder.setTitle(station.name);
        List<String> options = new ArrayList<>();
        options.add(host.activity.getString(R.string.favorites_remove_from_favorites));
        options.add(host.activity.getString(R.string.dialog_set_station_nickname));
        final String title = host.activity.getString(R.string.favorites_report_error);
        options.add(title);
        // For example, the details read as the report label, a newline, the station name and a
        // trailing newline.
        final String details = title + "\n" + station.name + "\n";
        options.add("Details");
        // The order of the adds fixes the indexes: 0 remove, 1 nickname, 2 report, 3 details.
        builder.setItems(options.toArray(new String[0]), new StationOptionsItemListener(host, station, title, details));
        builder.setNegativeButton(host.activity.getString(R.string.CANCEL_BUTTON), new CancelClickListener(host));
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
