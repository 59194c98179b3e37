/*
 * Backs the country picker list shown inside an AlertDialog. Callers append rows with addCountry.
 * getView shows each row as a flag, the localized country name and a station count, or as one of
 * two special filter options. Tapping a row stores its code under PREF_KEY_COUNTRY_CODE, re-runs
 * the StationAdapter's filter with its current filterText, and dismisses the dialog.
 */
package app.player;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.av.android.radionator.R;

import java.util.ArrayList;
import java.util.Locale;

public class CountryAdapter extends BaseAdapter {

    public Context context;
    public ArrayList<CountryItem> countries;
    public AlertDialog dialog;
    public StationAdapter listener;

    public CountryAdapter(Context context, AlertDialog dialog, StationAdapter listener) {
        super();
        this.context = context;
        this.dialog = dialog;
        this.listener = listener;
        this.countries = new ArrayList<>();
    }

    /**
     * A null code is dropped. Rows are appended in call order, and duplicates are kept.
     */
    public final void addCountry(String countryCode, int count) {
        if (countryCode == null)
            return;

        // Only two-letter codes are upper-cased, with Locale.ROOT so the result does not depend on
        // the device language. The longer special keys are stored exactly as given.
        if (countryCode.length() == 2) {
            countryCode = countryCode.toUpperCase(Locale.ROOT);
        }
        countries.add(new CountryItem(countryCode, count));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryItem countryItem = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.country_item, parent, false);
        }

        TextView codeTextView = convertView.findViewById(R.id.country_code_text_view);
        String countryStr;
        // For a two-letter code, a Locale with an empty language gives the country name in the
        // device's default locale. For example, "DE" with 12 stations shows the flag, then
        // "Germany" on an English device, then 12, each separated by two spaces.
        if (countryItem.countryCode.length() == 2) {
            Locale locale = new Locale("", countryItem.countryCode);
            countryStr = locale.getDisplayCountry();

            countryStr = Station.countryCodeToFlagEmoji(countryItem.countryCode) + "  " + countryStr + "  " + countryItem.stationCount;
            codeTextView.setText(countryStr);
        }
        else if (countryItem.countryCode.equals("COUNTRY_CODE_SHOW_ALL")) {
            countryStr = context.getString(R.string.ShowAllStations) + "  " + countryItem.stationCount;
            codeTextView.setText(countryStr);
        }
        else if (countryItem.countryCode.equals("COUNTRY_CODE_SHOW_ONLY_NO_AD_STATIONS")) {
            countryStr = context.getString(R.string.ShowOnlyAdFreeStations) + "  " + countryItem.stationCount;
            codeTextView.setText(countryStr);
        }

        // Set an onClickListener to the inflated view
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferences.setString("PREF_KEY_COUNTRY_CODE", countryItem.countryCode);

                // Let the listener refresh after the country selection changed
                listener.filter(listener.filterText);

                // Dismiss the dialog when an item is clicked
                dialog.dismiss();
            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public CountryItem getItem(int position) {
        // A position past the end yields null instead of throwing. A negative position is not
        // checked and goes straight to ArrayList.get.
        if (position >= countries.size()) {
            return null;
        }
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * One picker row: either an upper-cased two-letter country code or a special key, plus the
     * station count shown beside it.
     */
    public static class CountryItem {
        public String countryCode;
        public int stationCount;

        public CountryItem(String countryCode, int count) {
            this.countryCode = countryCode;
            this.stationCount = count;
        }
    }
}
