package app.player;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.av.android.radionator.R;

import com.google.android.exoplayer2.ExoPlayer;

/**
 * Shows the favorite stations in a grid. Helper and adapter survive view rebuilds, and scroll
 * state is kept in a static bundle.
 */
public class FavoritesFragment extends androidx.fragment.app.Fragment {
    public static FavoritesFragment instance;
    public StationPlayer favoritesHelper;
    public FavoriteStationAdapter adapter;
    public boolean isUserVisible;

    public static Bundle savedRecyclerState;
    public RecyclerView recyclerView;
    public int lastColumnCount;
    public int columnCount;
    public boolean needsReload;

    // Helper class to decorate the columns
    public static class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        public SpaceItemDecoration(int verticalSpaceHeight) {
            // do nothing at the moment
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                      @NonNull RecyclerView parent, RecyclerView.State state) {
            outRect.top = 12;
            outRect.left = 12;
        }
    }

    // Lets the adapter reach this fragment when the favorites list shrinks.
    public static class StationListenerImpl implements FavoriteStationAdapter.StationListener {
        public final FavoritesFragment fragment;

        public StationListenerImpl(FavoritesFragment fragment) {
            this.fragment = fragment;
        }
    }

    public FavoriteStationAdapter.StationListener adapterListener =
            new StationListenerImpl(this);

    // Drag to reorder the favorites; the new order is saved when the drag ends.
    public ItemTouchHelper itemTouchHelper =
            new ItemTouchHelper(new ItemTouchHelper.Callback() {
                @Override
                public int getMovementFlags(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder holder) {
                    return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN
                            | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
                }

                @Override
                public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder from,
                                      @NonNull RecyclerView.ViewHolder to) {
                    int fromPos = from.getAdapterPosition();
                    int toPos = to.getAdapterPosition();
                    adapter.stations.add(toPos, adapter.stations.remove(fromPos));
                    adapter.notifyItemMoved(fromPos, toPos);
                    return true;
                }

                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
                }

                @Override
                public void clearView(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder holder) {
                    super.clearView(rv, holder);
                    // Positions are 1-based, as in "sort alphabetically".
                    for (int i = 0; i < adapter.stations.size(); i++) {
                        adapter.stations.get(i).sortPosition = i + 1;
                        AppPreferences.saveStation(adapter.stations.get(i));
                    }
                    adapter.viewModel.refreshFilteredStations();
                }
            });

    /**
     * Any listed layout-related key rebuilds the grid at once and sets needsReload, so the next
     * onResume() rebuilds the whole fragment instead of only the list.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    switch (key) {
                        case "PREF_KEY_STATION_LAYOUT":
                        case "PREF_KEY_SHOW_FLAGS":
                        case "PREF_KEY_NUM_FAVORITE_COLUMNS":
                        case "PREF_KEY_CARMODE_ON_OFF":
                        case "PREF_KEY_STATION_FONT_SIZE":
                            // In car mode the touch helper gets null rather than the list; outside
                            // car mode it is rebound only when both helper and list exist.
                            if (AppPreferences.isCarModeOn()) {
                                if (itemTouchHelper != null) {
                                    itemTouchHelper.attachToRecyclerView(null);
                                }
                            }
                            else {
                                if (itemTouchHelper != null && recyclerView != null) {
                                    itemTouchHelper.attachToRecyclerView(recyclerView);
                                }
                            }
                            setupRecyclerView();
                            adapter.notifyDataSetChanged();
                            needsReload = true;
                            break;
                    }
                }
            };

    public FavoritesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // listen for preference changes
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                  Bundle savedInstanceState) {
        // Helper and adapter are created only once and reused each time the view is inflated
        // again.
        if (favoritesHelper == null) {
            favoritesHelper = new StationPlayer(getActivity());
        }
        // A view created while the page is already visible has to resume the helper itself,
        // because setUserVisibleHint may have run before the helper existed.
        if (isUserVisible) {
            favoritesHelper.setResumed(true);
        }
        // create the adapter to support the favorites recycler view
        if (adapter == null) {
            adapter = new FavoriteStationAdapter(getActivity(), adapterListener);
        }
        final View v = inflater.inflate(R.layout.fragment_favorites, container, false);
        TextView tv = v.findViewById(R.id.HelpTextNoFavorite);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
        }
        if (tv != null && adapter != null && adapter.getItemCount() > 0) {
            tv.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupRecyclerView();
        adapter.notifyDataSetChanged();
        needsReload = true;
    }

    @Override
    public void onDestroy() {
        // Stops the helper's callbacks before releasing the player, so no queued runnable runs
        // against a released player. The player field is nulled so a second call skips it.
        super.onDestroy();
        // stop the helper: pending callbacks, preference listener and player; there is none when
        // no view was ever created
        StationPlayer helper = favoritesHelper;
        if (helper != null) {
            Handler handler = helper.handler;
            if (handler != null) {
                handler.removeCallbacks(helper.nextStationRunnable);
                helper.handler.removeCallbacks(helper.resetRunnable);
            }
            SharedPreferences helperPrefs = helper.preferences;
            if (helperPrefs != null) {
                helperPrefs.unregisterOnSharedPreferenceChangeListener(helper.preferenceListener);
            }
            ExoPlayer player = helper.player;
            if (player != null) {
                player.removeAnalyticsListener(helper.playerListener);
                helper.player.release();
                helper.player = null;
            }
        }
        // unregister the preferences listener
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        // reset the singleton instance
        instance = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Visibility is mirrored into isUserVisible so onCreateView and onResume can resume the helper.
        if (isVisibleToUser) {
            isUserVisible = true;
            if (favoritesHelper != null) {
                favoritesHelper.setResumed(true);
            }
            AppPreferences.setInt("LastFragment", 1);
        }
        else {
            isUserVisible = false;
            if (favoritesHelper != null) {
                favoritesHelper.setResumed(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (favoritesHelper != null) {
            favoritesHelper.setResumed(false);
        }
        if (recyclerView != null) {
            // save the scroll state of the recycler view
            savedRecyclerState = new Bundle();
            Parcelable state = recyclerView.getLayoutManager().onSaveInstanceState();
            savedRecyclerState.putParcelable("recycler_state", state);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the favorites changed, replace the favorites fragment with the updated version,
        // otherwise just set up the recycler view again
        if (needsReload) {
            // Cleared before the attempt so a failing rebuild is not retried on every resume.
            needsReload = false;
            // use detach() + attach() of the fragment to rebuild it
            try {
                replaceWithFavorites();
            } catch (Exception ex) {
                EventLog.log(getContext(), getString(R.string.error_internal_error_reload_favorite_fragment));
                // On failure the helper is not resumed and the scroll position is not restored.
                return;
            }
        }
        else {
            setupRecyclerView();
        }

        if (favoritesHelper != null && isUserVisible) {
            favoritesHelper.setResumed(true);
        }
        if (savedRecyclerState != null && recyclerView != null) {
            // restore recycler view scroll position
            Parcelable state = savedRecyclerState.getParcelable("recycler_state");
            recyclerView.getLayoutManager().onRestoreInstanceState(state);
        }
    }

    public final void setupRecyclerView() {
        View v = getView();
        // Nothing to set up before the view exists; all callers may arrive earlier.
        if (v == null) {
            return;
        }
        final String prefKey = "PREF_KEY_NUM_FAVORITE_COLUMNS";
        final String prefDef = "1";
        // The preference is a string; a non-numeric value throws NumberFormatException, even in
        // car mode where the value is not used.
        int numColsPreference = Integer.parseInt(AppPreferences.getString(prefKey, prefDef));
        GridLayoutManager layoutManager;
        recyclerView = v.findViewById(R.id.recyclerView);
        // Car mode ignores the column preference: 4 columns in landscape, 2 otherwise.
        if (AppPreferences.isCarModeOn()) {
            // support 2 / 4 columns in car-mode
            Configuration config = getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutManager = new GridLayoutManager(getContext(), 4);
            }
            else {
                layoutManager = new GridLayoutManager(getContext(), 2);
            }
        }
        else {
            layoutManager = new GridLayoutManager(getContext(), numColsPreference);
        }
        if (recyclerView != null) {
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            if (!AppPreferences.isCarModeOn()) {
                itemTouchHelper.attachToRecyclerView(recyclerView);
            }

            // Setup runs on every preference change and resume, so this cap stops spacing
            // decorations from piling up with each call. The touch helper, attached outside car
            // mode, is the other decoration.
            if (recyclerView.getItemDecorationCount() < (AppPreferences.isCarModeOn() ? 1 : 2)) {
                recyclerView.addItemDecoration(new SpaceItemDecoration(24));
            }
        }
    }

    public final void replaceWithFavorites() {
        if (instance == null) {
            instance = new FavoritesFragment();
        }
        androidx.fragment.app.Fragment fragment = instance;
        // Does nothing unless isAdded() returns true; the list is set up before the transaction so the
        // attached fragment shows current settings.
        if (fragment != null && fragment.isAdded()) {
            setupRecyclerView();
            androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.detach(instance);
            ft.attach(instance);
            ft.commit();
            // hide the help text if the recycler view contains at least one item
            View v = getView();
            if (v != null) {
                TextView tv = v.findViewById(R.id.HelpTextNoFavorite);
                if (tv != null && adapter != null) {
                    // The help text shows only when adapter.getItemCount() returns 0, e.g. VISIBLE for no
                    // favorites and GONE for 3.
                    int visibility = (adapter.getItemCount() == 0) ? View.VISIBLE : View.GONE;
                    tv.setVisibility(visibility);
                }
            }
        }
    }
}
