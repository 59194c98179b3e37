/*
 * Hosts the station grid. A single static instance, obtained through getInstance, creates one
 * StationAdapter and one SearchFilterDialog and keeps them when its view is re-created. A label
 * above the grid shows the active country filter; tapping it recounts the stations per country
 * code into the dialog's CountryAdapter and then opens the dialog. A SharedPreferences listener,
 * registered in onCreate and removed in onDestroy, refreshes the label when the country code
 * changes. It also marks display settings as changed, so that onResume detaches and re-attaches
 * the fragment to redraw every row.
 */
package app.player;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.av.android.radionator.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class StationsFragment extends androidx.fragment.app.Fragment {
    /**
     * Set only when getInstance creates a new instance; later calls with another activity leave it
     * unchanged.
     */
    public static androidx.appcompat.app.AppCompatActivity host;

    public StationAdapter adapter;
    public SearchFilterDialog filterPanel;

    /**
     * Set by the preference listener and consumed once by onResume.
     */
    public boolean settingsChanged = false;
    public TextView filterLabel;

    /**
     * Cleared in onDestroy, so the next getInstance call builds a fresh fragment.
     */
    public static StationsFragment instance = null;

    public static StationsFragment getInstance(androidx.appcompat.app.AppCompatActivity activity) {
        if (instance == null) {
            host = activity;
            instance = new StationsFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The listener registered here is unregistered in onDestroy().
        p.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getContext());
        p.unregisterOnSharedPreferenceChangeListener(preferenceListener);

        // Dropping the static reference lets getInstance create a new fragment instead of
        // returning this destroyed one.
        instance = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Detach and re-attach the fragment to redraw all station list items
        if (settingsChanged) {
            settingsChanged = false;

            if (instance == null)
                instance = new StationsFragment();

            // Detaching and re-attaching destroys and re-creates the view through onCreateView,
            // which reuses the same adapter and rebinds every row with the new settings.
            if (instance != null && instance.isAdded()) {
                androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
                androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.detach(instance);
                ft.attach(instance);
                ft.commit();
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The adapter and the dialog survive view re-creation, so the adapter's LiveData observers
        // are registered only once per fragment object.
        if (adapter == null) {
            adapter = new StationAdapter(getActivity());
        }

        if (filterPanel == null) {
            filterPanel = new SearchFilterDialog(getContext(), adapter);
        }

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_stations, container, false);

        final GridView gridView = v.findViewById(R.id.stations_list);
        gridView.setAdapter(adapter);

        // The fast scroller takes its letters from the adapter's SectionIndexer methods.
        gridView.setFastScrollEnabled(true);

        filterLabel = v.findViewById(R.id.textViewFilterOnOff);
        int labelTextColor = RadioDialogs.resolveThemeAttribute(getActivity(), R.attr.colorStationText);
        filterLabel.setTextColor(labelTextColor);

        updateFilterLabel();

        filterLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchFilterDialog panel = StationsFragment.this.filterPanel;
                CountryAdapter countryAdapter = panel.adapter;

                // Update membership: count the stations per country code
                StationRepository repo = StationRepository.getInstance(countryAdapter.context);
                if (repo != null) {
                    countryAdapter.countries.clear();
                    ArrayList<Station> stations = repo.stations;
                    countryAdapter.addCountry("COUNTRY_CODE_SHOW_ALL", stations.size());
                    HashMap<String, Integer> counts = new HashMap<>();
                    int adFreeCount = 0;
                    for (int i = 0; i < stations.size(); i++) {
                        Station station = stations.get(i);
                        String code = station.getCountryCode();
                        // Stations without a country code are counted under a null key, which
                        // HashMap accepts.
                        counts.put(code, counts.containsKey(code) ? counts.get(code) + 1 : 1);
                        if (station.isNoAds() || station.isMusicOnly()) {
                            adFreeCount++;
                        }
                    }
                    countryAdapter.addCountry("COUNTRY_CODE_SHOW_ONLY_NO_AD_STATIONS", adFreeCount);
                    // The country entries are ordered by EntryValueComparator before being
                    // appended after the two fixed entries.
                    Object[] entries = counts.entrySet().toArray();
                    Arrays.sort(entries, new EntryValueComparator(countryAdapter));
                    for (int i = 0; i < entries.length; i++) {
                        Map.Entry entry = (Map.Entry) entries[i];
                        countryAdapter.addCountry((String) entry.getKey(), (Integer) entry.getValue());
                    }
                }
                // The dialog's list is refreshed before it is shown, so it displays the new
                // counts.
                panel.adapter.notifyDataSetChanged();

                // Show
                panel.dialog.show();
            }
        });

        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            AppPreferences.setInt("LastFragment", 2);
        }
    }

    /**
     * Does nothing until onCreateView has set the label. An unknown preference value returns early
     * and leaves the previous text in place.
     */
    public final void updateFilterLabel() {
        if (filterLabel != null) {
            String filterLabelStr = getContext().getString(R.string.SearchFilterHeader);
            String advFilter = AppPreferences.getString("PREF_KEY_COUNTRY_CODE", "COUNTRY_CODE_SHOW_ALL");

            if (advFilter.equals("COUNTRY_CODE_SHOW_ALL")) {
                // Even if this is not really a search filter, display a message here
                StringBuilder sb = new StringBuilder(filterLabelStr);
                sb.append(getContext().getString(R.string.ShowAllStations));
                filterLabelStr = sb.toString();
            } else if (advFilter.equals("COUNTRY_CODE_SHOW_ONLY_NO_AD_STATIONS")) {
                StringBuilder sb = new StringBuilder(filterLabelStr);
                sb.append(getContext().getString(R.string.ShowOnlyAdFreeStations));
                filterLabelStr = sb.toString();
            } else if (advFilter.length() == 2) {
                // A locale built from a region code alone yields the country's display name; for
                // example, "DE" gives "Germany" when the default locale is English.
                Locale loc = new Locale("", advFilter);
                String countryName = loc.getDisplayCountry();

                StringBuilder sb = new StringBuilder(filterLabelStr);
                sb.append(getContext().getString(R.string.StationsFrom));
                sb.append(Station.countryCodeToFlagEmoji(advFilter));
                sb.append(" ");
                sb.append(countryName);
                filterLabelStr = sb.toString();
            } else {
                return;
            }

            // The trailing " ... " is appended after every text built above.
            filterLabel.setText(filterLabelStr + " ... ");
        }
    }

    // Implementation of the preference listener
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        // The listener is a field, so it already exists when onCreate registers it. A country-code
        // change updates the label immediately.
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

            switch (key) {
                case "PREF_KEY_COUNTRY_CODE":
                    StationsFragment.this.updateFilterLabel();
                    break;

                // These will be reflected by re-attaching the fragment on resume
                case "PREF_KEY_SHOW_FLAGS":
                case "PREF_KEY_SHOW_TAGS":
                case "PREF_KEY_SUPPRESS_FAVORITE_LQ_HQ":
                case "PREF_KEY_STATION_FONT_SIZE":
                    // These settings only affect how rows are drawn, so they are applied by the
                    // detach and attach in the next onResume.
                    StationsFragment.this.settingsChanged = true;
                    break;

                default:
                    break;
            }
        }
    };
}
