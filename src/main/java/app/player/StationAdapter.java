/*
 * Feeds a station grid from two lists: allStations, loaded from StationRepository, and
 * shownStations, the subset the grid actually draws. Country-code filtering runs synchronously in
 * applyCountryFilter. Name searches go through the shared StationFilter, whose worker-thread
 * result is published on the UI thread into shownStations. Each change to shownStations is
 * followed by buildSectionIndex, which maps first letters to positions for the fast scroller's
 * SectionIndexer calls. LiveData observers on the activity's StationsViewModel re-run the
 * filtering when the repository or favorites change, and redraw the grid when the current station
 * changes.
 */
package app.player;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.av.android.radionator.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class StationAdapter extends BaseAdapter implements SectionIndexer {

    public FragmentActivity activity = null;

    public StationsViewModel viewModel = null;

    /**
     * The list that getCount, getItem, getView and the section index read; when no country filter
     * applies it is the very same object as allStations.
     */
    public ArrayList<Station> shownStations;
    public ArrayList<Station> allStations;

    /**
     * Last search term given to filter, possibly null; applyCountryFilter and the observers
     * re-apply it after the station list changes.
     */
    public CharSequence filterText;

    /// One filter for every search, so a newer term cancels a pending one instead of racing it
    public final StationFilter stationFilter = new StationFilter();

    /// Alphabetical section index
    public HashMap<String, Integer> sectionIndex = null;
    /**
     * Keys of sectionIndex in insertion order. Both fields stay null until buildSectionIndex first
     * runs, and the SectionIndexer methods need that to have happened.
     */
    public String[] sectionTitles = null;

    public StationAdapter(final FragmentActivity activity) {

        this.activity = activity;

        shownStations = new ArrayList<>();
        allStations = new ArrayList<>();

        // The provider is scoped to the activity, so every adapter of that activity gets the same
        // StationsViewModel and shares its favorites and current station.
        viewModel = new ViewModelProvider(activity).get(StationsViewModel.class);
        // The three observer fields are initialised before this constructor body runs, so they are
        // non-null here. Each is removed before it is observed so it stays registered only once,
        // bound to the activity's lifecycle.
        viewModel.favoriteStations.removeObserver(stationListObserver);
        viewModel.favoriteStations.observe(activity, stationListObserver);
        viewModel.stationSet.removeObserver(repositoryObserver);
        viewModel.stationSet.observe(activity, repositoryObserver);
        viewModel.currentStation.removeObserver(currentStationObserver);
        viewModel.currentStation.observe(activity, currentStationObserver);
    }


    public class StationFilter extends Filter {

        /**
         * Both the search term and every station name pass through here, so spelling variants
         * meet: "Muenchen" and "München" both become "münchen", and "Rock-Radio.FM" becomes
         * "rockradiofm".
         */
        public final String normalize(String inp) {

            String resultStr = inp.toLowerCase();

            resultStr = resultStr.replace(".", "");
            resultStr = resultStr.replace("/", "");
            resultStr = resultStr.replace(",", "");
            resultStr = resultStr.replace("-", "");
            resultStr = resultStr.replace("ue","ü");
            resultStr = resultStr.replace("ae","ä");
            resultStr = resultStr.replace("oe","ö");
            resultStr = resultStr.replace(" ","");

            return resultStr;
        }

        // Invoked in a worker thread to filter the data according
        // to the constraint.
        @Override
        public FilterResults performFiltering(CharSequence constraintCS){

            String constraint = constraintCS.toString();
            // An empty term normalizes to "", and contains("") is true for any name, so an empty
            // search keeps every station that the branch accepts.
            constraint = normalize(constraint);

            ArrayList<Station> keptStations = new ArrayList<>();

            // The preference is read again on the worker thread for each search, so a country
            // change between searches takes effect on the next search.
            String selectedCode = AppPreferences.getString("PREF_KEY_COUNTRY_CODE", "COUNTRY_CODE_SHOW_ALL");

            // Apply user text search and filter the all of all stations by country code

            if (selectedCode.equals("COUNTRY_CODE_SHOW_ALL")) {
                for (int i = 0; i < allStations.size(); ++i) {
                    String currStationName = normalize(allStations.get(i).name);
                    if (currStationName.contains(constraint)) {
                        keptStations.add(allStations.get(i));
                    }
                }

            } else if (selectedCode.equals("COUNTRY_CODE_SHOW_ONLY_NO_AD_STATIONS")) {
                for (int i = 0; i < allStations.size(); ++i) {
                    Station currentStation = allStations.get(i);
                    String currStationName = normalize(currentStation.name);
                    if (currStationName.contains(constraint) && (currentStation.isMusicOnly() || currentStation.isNoAds())) {
                        keptStations.add(currentStation);
                    }
                }
            }

            // This loop runs whatever the branch above did: it adds stations whose country code
            // equals the selected value, and it skips null entries and stations that have no code.
            for (int i = 0; i < allStations.size(); ++i) {
                Station station = allStations.get(i);
                if (station != null) {
                    String name = normalize(station.name);
                    if (name.contains(constraint)) {
                        String currentCode = station.getCountryCode();
                        if (currentCode == null) {
                            // The station has no assigned country
                        } else if (currentCode.equals(selectedCode)) {
                            keptStations.add(station);
                        }
                    }
                }
            }

            // The framework passes this object to publishResults on the UI thread.
            FilterResults results = new FilterResults();
            results.values = keptStations;
            results.count = keptStations.size();

            return results;
        }

        // Invoked in the UI thread to publish the filtering results in the UI.
        @Override
        public void publishResults(CharSequence constraint,
                                   FilterResults results) {
            // The cast holds because performFiltering always stores an ArrayList<Station>. The
            // index is rebuilt before notifying, so the grid and the fast scroller see matching
            // sections.
            shownStations = (ArrayList<Station>) results.values;
            buildSectionIndex(StationAdapter.this);
            notifyDataSetChanged();
        }
    }

    /**
     * Sets shownStations from allStations according to the country-code preference and redraws at
     * once. When the search term has two or more characters, the StationFilter then runs, and its
     * later published result replaces this list. A one-character term is not re-applied here.
     */
    public void applyCountryFilter() {
        String selectedCode = AppPreferences.getString("PREF_KEY_COUNTRY_CODE", "COUNTRY_CODE_SHOW_ALL");

        if (selectedCode.equals("COUNTRY_CODE_SHOW_ALL")) {
            // Show all stations, keeping the search filter
            this.shownStations = this.allStations;
            notifyDataSetChanged();

            // Re-apply a search term of at least two characters
            if (this.filterText != null && this.filterText.length() >= 2) {
                stationFilter.filter(this.filterText);
            }
        } else if (selectedCode.equals("COUNTRY_CODE_SHOW_ONLY_NO_AD_STATIONS")) {
            ArrayList<Station> stations = new ArrayList<>();
            for (int i = 0; i < this.allStations.size(); ++i) {
                Station currentStation = this.allStations.get(i);
                if (currentStation.isMusicOnly() || currentStation.isNoAds())
                    stations.add(currentStation);
            }
            this.shownStations = stations;
            notifyDataSetChanged();

            // Re-apply a search term of at least two characters
            if (this.filterText != null && this.filterText.length() >= 2) {
                stationFilter.filter(this.filterText);
            }
        } else if (selectedCode.length() == 2) {
            ArrayList<Station> filteredStations = new ArrayList<>();
            for (int i = 0; i < this.allStations.size(); ++i) {
                Station currentStation = this.allStations.get(i);
                if (currentStation != null && currentStation.getCountryCode() != null) {
                    if (currentStation.getCountryCode().equals(selectedCode)) {
                        filteredStations.add(currentStation);
                    }
                }
            }
            this.shownStations = filteredStations;
            notifyDataSetChanged();

            // Re-apply a search term of at least two characters
            if (this.filterText != null && this.filterText.length() >= 2) {
                stationFilter.filter(this.filterText);
            }
        }
        // Built synchronously from the list just set; if a search was started above,
        // publishResults rebuilds the index again when its results arrive.
        buildSectionIndex(this);
    }

    /**
     * Reloads allStations from the repository first, so each search runs over the current list. A
     * null or empty term applies only the country filter. Any other term, even a single character,
     * starts the asynchronous search, and shownStations changes only when its results are
     * published.
     */
    public void filter(CharSequence nameFilter) {

        allStations = StationRepository.getInstance(this.activity).stations;
        this.filterText = nameFilter;

        if (nameFilter == null || nameFilter.length() == 0) {
            applyCountryFilter();
        } else {
            stationFilter.filter(nameFilter);
        }
    }

    /**
     * The value observer for the station repository
     */
    public final Observer<StationRepository> repositoryObserver = new Observer<StationRepository>() {
        @Override
        public void onChanged(StationRepository repo) {
            // Here the station list comes from the repository delivered by LiveData, not from the
            // singleton lookup used by filter.
            allStations = repo.stations;

            // buildSectionIndex reads shownStations, so it must run after filter has replaced
            // them.
            filter(filterText);
            buildSectionIndex(StationAdapter.this);
        }
    };

    /**
     * The value observer for the mutable list of all station objects
     */
    public final Observer<ArrayList<Station>> stationListObserver = new Observer<ArrayList<Station>>() {
        @Override
        public void onChanged(ArrayList<Station> favorites) {
            // A favorites change re-reads the full station list from the repository and re-applies
            // the current search and country filter.
            StationRepository repo = StationRepository.getInstance(activity);
            allStations = repo.stations;

            filter(filterText);
            buildSectionIndex(StationAdapter.this);
        }
    };

    /**
     * The value observer for the current station
     */
    public final Observer<Station> currentStationObserver = new Observer<Station>() {
        @Override
        public void onChanged(Station station) {
            // Only the highlighting depends on the current station, so a redraw is enough and no
            // filtering is needed.
            notifyDataSetChanged();
        }
    };


    /**
     * Records, for each upper-cased first letter, the first position where it occurs in
     * shownStations. For "Alpha", "Apex", "Beta" this gives {A=0, B=2} and titles [A, B]. The
     * LinkedHashMap keeps letters in list order, so titles follow the grid's order rather than
     * alphabetical order.
     */
    public static void buildSectionIndex(StationAdapter adapter) {
        adapter.sectionIndex = new LinkedHashMap<>();

        for (int i = 0; i < adapter.shownStations.size(); ++i) {
            String key = adapter.shownStations.get(i).name;
            // Each shown name must have at least one character for this substring call.
            key = key.substring(0, 1);
            key = key.toUpperCase();

            if (!adapter.sectionIndex.containsKey(key)) {
                adapter.sectionIndex.put(key, i);
            }
        }

        Set<String> keys = adapter.sectionIndex.keySet();
        ArrayList<String> keyList = new ArrayList<>(keys);
        adapter.sectionTitles = new String[keyList.size()];
        keyList.toArray(adapter.sectionTitles);
    }

    @Override
    public int getCount() {
        // Reports zero rows while shownStations is null.
        return shownStations == null ? 0 : shownStations.size();
    }

    @Override
    public Station getItem(int i) {
        // Positions past the end yield null instead of throwing.
        return i >= shownStations.size() ? null : shownStations.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Station station = getItem(i);

        // A recycled row arrives with the previous station's state, so every property below is set
        // on each call, with both branches setting visibility and colour.
        if (view == null) {
            view = LayoutInflater.from(this.activity).inflate(R.layout.station, viewGroup, false);
        }

        CardView card = view.findViewById(R.id.all_stations_card_view);

        // Set the image resource
        ImageView ivStar = view.findViewById(R.id.ivFavorite);
        ivStar.setImageResource(station.favorite ? R.drawable.ic_star_accent : R.drawable.ic_star);

        // A new listener is attached on each bind so that it captures this row's station, not the
        // station the recycled view showed before.
        ivStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                viewModel.toggleFavorite(station);
            }
        });

        TextView tvStationHighQuality = view.findViewById(R.id.tvStationHighQuality);
        TextView tvStationLowQuality = view.findViewById(R.id.tvStationLowQuality);


        if (AppPreferences.getBoolean("PREF_KEY_SUPPRESS_FAVORITE_LQ_HQ", false)) {
            tvStationHighQuality.setVisibility(View.GONE);
            tvStationLowQuality.setVisibility(View.GONE);
        } else {
            tvStationHighQuality.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the label's space in the layout, whereas GONE removes it.
            tvStationLowQuality.setVisibility(station.hasLqStream() ? View.VISIBLE : View.INVISIBLE);
        }

        TextView tvStationTag = view.findViewById(R.id.tvStationTagMusicOnly);
        station.updateTagView(tvStationTag);

        TextView labelView = view.findViewById(R.id.tvStationName);
        labelView.setText(station.name + " ");

        TextView flagView = view.findViewById(R.id.tvStationFlag);
        final String emojiFlag = station.getFlagEmoji();
        if (emojiFlag != null) {
            flagView.setText(emojiFlag);
        } else {
            flagView.setText("");
        }

        // The size is stored as a string and parsed on each bind, so "16" gives 16sp.
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(AppPreferences.getString("PREF_KEY_STATION_FONT_SIZE", "16")));

        // The row is matched by name, against either the live current station or the saved last
        // station name.
        Station current = viewModel.currentStation.getValue();
        String currentTitle = null;
        if (current == null) {
            // Fall back to the last played station
            currentTitle = AppPreferences.getString("LastStationName", "");
        } else {
            currentTitle = current.name;
        }

        // An empty or missing title never highlights a row.
        if (currentTitle != null && !currentTitle.isEmpty() && currentTitle.equals(station.name)) {
            card.setBackgroundColor(RadioDialogs.resolveThemeAttribute(this.activity, R.attr.colorAccent));
            labelView.setTextColor(RadioDialogs.resolveThemeAttribute(this.activity, R.attr.colorStationTextSelected));
        } else {
            card.setBackgroundColor(RadioDialogs.resolveThemeAttribute(this.activity, R.attr.colorStationBackground));
            labelView.setTextColor(RadioDialogs.resolveThemeAttribute(this.activity, R.attr.colorStationText));
        }

        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String playThisStationName = station.name;

                // Only the station's name is passed on to start playback.
                MediaSessionHelper.sendClickedStation(playThisStationName);
            }
        });

        card.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                RadioDialogs.showEditStationDialog(activity, station, viewModel);
                // Returning true consumes the long press, so no regular click follows it.
                return true;
            }
        });

        return view;
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    @Override
    public int getPositionForSection(int i) {
        // Out-of-range section numbers are clamped. With three titles, a request for section 5
        // returns the position of section 2.
        if (i >= sectionTitles.length)
            i = sectionTitles.length - 1;

        int result = sectionIndex.get(sectionTitles[i]);
        return result;
    }

    @Override
    public int getSectionForPosition(int i) {
        // The last section that starts at or before the position, as the fast scroller needs it.
        for (int s = sectionTitles.length - 1; s > 0; s--) {
            // With sections A@0, B@2 and C@5, position 4 checks C (5 > 4) and then B (2 <= 4), and
            // returns 1. Section 0 is the fallback and is never compared.
            if (sectionIndex.get(sectionTitles[s]) <= i) return s;
        }
        return 0;
    }
}
