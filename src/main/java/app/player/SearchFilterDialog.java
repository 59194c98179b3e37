/*
 * Builds an alert dialog from the searchfilter_dialog layout and fills its list view with a
 * CountryAdapter that is handed the context, the dialog and the station adapter. A discard text
 * view in the same layout closes the dialog.
 */
package app.player;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.av.android.radionator.R;

public class SearchFilterDialog {
    public Context context;
    public AlertDialog dialog;
    public CountryAdapter adapter;

    public SearchFilterDialog(Context context, StationAdapter stationAdapter) {
        this.context = context;

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        View view = LayoutInflater.from(this.context).inflate(R.layout.searchfilter_dialog, null);
        ListView listView = view.findViewById(R.id.searchfilter_list_view);
        // The dialog has to exist before the adapter is built, because the adapter receives this
        // dialog instance.
        this.dialog = builder.setView(view).create();
        this.adapter = new CountryAdapter(context, this.dialog ,stationAdapter);
        listView.setAdapter(adapter);

        TextView discardTextView = view.findViewById(R.id.searchfilter_discard);
        discardTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog only; the station adapter is not touched here.
                dialog.dismiss();
            }
        });
    }
}
