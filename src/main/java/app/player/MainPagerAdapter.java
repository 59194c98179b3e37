package app.player;

import android.content.Context;

import androidx.annotation.NonNull;

@SuppressWarnings("deprecation")

public class MainPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    public MediaSessionHelper stateHolder;

    public androidx.appcompat.app.AppCompatActivity activity;

    public MainPagerAdapter(@NonNull androidx.fragment.app.FragmentManager fm,
                     @NonNull final Context context,
                     @NonNull androidx.appcompat.app.AppCompatActivity activity) {
        // Clears the fragment singletons so a new adapter never reuses fragments created for a
        // previous one.
        super(fm);
        this.activity = activity;
        this.stateHolder = new MediaSessionHelper(context, activity);

        // reset the fragment singletons
        DetailsFragment.instance = null;
        FavoritesFragment.instance = null;
        StationsFragment.instance = null;
    }

    /**
     * Tab order as in the fragments' LastFragment values: 0 details, 1 favorites, 2 stations.
     */
    @NonNull
    @Override
    public androidx.fragment.app.Fragment getItem(int position) {
        if (position == 0) {
            if (DetailsFragment.instance == null) {
                DetailsFragment.instance = new DetailsFragment();
            }
            return DetailsFragment.instance;
        }
        if (position == 1) {
            if (FavoritesFragment.instance == null) {
                FavoritesFragment.instance = new FavoritesFragment();
            }
            return FavoritesFragment.instance;
        }
        return StationsFragment.getInstance(activity);
    }

    @Override
    public int getCount() {
        return 3;
    }

    // main controller interface
    public void applySearch(String text) {
        // go to the stations search tab and apply the text to the search term.
        StationsFragment stationsFragment = StationsFragment.getInstance(activity);
        // The adapter is recreated first because the filter panel below is built from it.
        if (stationsFragment.adapter == null) {
            // recreate the adapter if needed
            stationsFragment.adapter = new StationAdapter(StationsFragment.host);
        }
        if (stationsFragment.filterPanel == null) {
            // recreate the filter panel if needed
            stationsFragment.filterPanel = new SearchFilterDialog(StationsFragment.host, stationsFragment.adapter);
        }
        // apply new filter to the list of found stations
        stationsFragment.adapter.filter(text);
    }
}
