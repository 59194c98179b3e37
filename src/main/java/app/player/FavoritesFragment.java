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
import androidx.recyclerview.widget.RecyclerView;

import com.av.android.radionator.R;

import c3.q1_2;

/**
 * Shows the favorite stations in a grid. Helper and adapter survive view rebuilds, and scroll
 * state is kept in a static bundle.
 */
public class FavoritesFragment extends androidx.fragment.app.o_2 {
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
    public static class SpaceItemDecoration extends RecyclerView.l_2 {

        public SpaceItemDecoration(int verticalSpaceHeight) {
            // do nothing at the moment
        }

        @Override
        public void f(@NonNull Rect outRect, @NonNull View view,
                      @NonNull RecyclerView parent, RecyclerView.y_2 state) {
            outRect.top = 12;
            outRect.left = 12;
        }
    }

    public FavoriteStationAdapter.StationListener adapterListener =
            new FavoriteStationAdapter.StationListener() {};

    public androidx.recyclerview.widget.o_2 itemTouchHelper =
            new androidx.recyclerview.widget.o_2(new androidx.recyclerview.widget.o_2.d_2() {});

    /**
     * Any listed layout-related key rebuilds the grid at once and sets needsReload, so the next
     * S() rebuilds the whole fragment instead of only the list.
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
                                    itemTouchHelper.i(null);
                                }
                            }
                            else {
                                if (itemTouchHelper != null && recyclerView != null) {
                                    itemTouchHelper.i(recyclerView);
                                }
                            }
                            setupRecyclerView();
                            adapter.a.b();
                            needsReload = true;
                            break;
                    }
                }
            };

    public FavoritesFragment() {
        // Required empty public constructor
    }

    @Override
    public void K(Bundle savedInstanceState) {
        super.K(savedInstanceState);
        // listen for preference changes
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m());
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public View L(@NonNull final LayoutInflater inflater, final ViewGroup container,
                  Bundle savedInstanceState) {
        // Helper and adapter are created only once and reused each time the view is inflated
        // again.
        if (favoritesHelper == null) {
            favoritesHelper = new StationPlayer(h());
        }
        // A view created while the page is already visible has to resume the helper itself,
        // because m0 may have run before the helper existed.
        if (isUserVisible) {
            favoritesHelper.setResumed(true);
        }
        // create the adapter to support the favorites recycler view
        if (adapter == null) {
            adapter = new FavoriteStationAdapter(h(), adapterListener);
        }
        final View v = inflater.inflate(R.layout.fragment_favorites, container, false);
        TextView tv = v.findViewById(R.id.HelpTextNoFavorite);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
        }
        if (tv != null && adapter != null) {
            tv.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        int orientation = newConfig.orientation;
        F = true;
        setupRecyclerView();
        adapter.a.b();
        needsReload = true;
    }

    @Override
    public void M() {
        // Stops the helper's callbacks before releasing the player, so no queued runnable runs
        // against a released player. The player field is nulled so a second call skips it.
        F = true;
        // stop the helper: pending callbacks, preference listener and player
        StationPlayer helper = favoritesHelper;
        Handler handler = helper.handler;
        if (handler != null) {
            handler.removeCallbacks(helper.updateRunnable);
            helper.handler.removeCallbacks(helper.retryRunnable);
        }
        SharedPreferences helperPrefs = helper.prefs;
        if (helperPrefs != null) {
            helperPrefs.unregisterOnSharedPreferenceChangeListener(helper.preferenceListener);
        }
        q1_2 player = helper.player;
        if (player != null) {
            player.A(helper.playerListener);
            helper.player.z();
            helper.player = null;
        }
        // unregister the preferences listener
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m());
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        // reset the singleton instance
        instance = null;
    }

    @Override
    public void T(Bundle savedInstanceState) {
    }

    @Override
    public void m0(boolean isVisibleToUser) {
        super.m0(isVisibleToUser);

        // Visibility is mirrored into isUserVisible so that L and S can resume the helper later.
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
    public void R() {
        F = true;
        if (favoritesHelper != null) {
            favoritesHelper.setResumed(false);
        }
        if (recyclerView != null) {
            // save the scroll state of the recycler view
            savedRecyclerState = new Bundle();
            Parcelable state = recyclerView.getLayoutManager().p0();
            savedRecyclerState.putParcelable("recycler_state", state);
        }
    }

    @Override
    public void S() {
        F = true;
        // If the favorites changed, replace the favorites fragment with the updated version,
        // otherwise just set up the recycler view again
        if (needsReload) {
            // Cleared before the attempt so a failing rebuild is not retried on every resume.
            needsReload = false;
            // use detach() + attach() of the fragment to rebuild it
            try {
                replaceWithFavorites();
            } catch (Exception ex) {
                EventLog.log(m(), D(R.string.error_internal_error_reload_favorite_fragment));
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
            recyclerView.getLayoutManager().o0(state);
        }
    }

    public final void setupRecyclerView() {
        View v = H;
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
            Configuration config = z().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutManager = new GridLayoutManager(m(), 4);
            }
            else {
                layoutManager = new GridLayoutManager(m(), 2);
            }
        }
        else {
            layoutManager = new GridLayoutManager(m(), numColsPreference);
        }
        if (recyclerView != null) {
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            if (!AppPreferences.isCarModeOn()) {
                itemTouchHelper.i(recyclerView);
            }

            recyclerView.getItemDecorationCount();
            // Setup runs on every preference change and resume, so this cap stops spacing
            // decorations from piling up with each call.
            if (recyclerView.getItemDecorationCount() < 2) {
                recyclerView.g(new SpaceItemDecoration(24));
            }
        }
    }

    public final void replaceWithFavorites() {
        if (instance == null) {
            instance = new FavoritesFragment();
        }
        androidx.fragment.app.o_2 fragment = instance;
        // Does nothing unless E() returns true; the list is set up before the transaction so the
        // attached fragment shows current settings.
        if (fragment != null && fragment.E()) {
            setupRecyclerView();
            androidx.fragment.app.b_2 ft = new androidx.fragment.app.b_2(u);
            ft.e(instance);
            ft.c(instance);
            ft.d();
            // hide the help text if the recycler view contains at least one item
            View v = H;
            if (v != null) {
                TextView tv = v.findViewById(R.id.HelpTextNoFavorite);
                if (tv != null && adapter != null) {
                    // The help text shows only when adapter.a() returns 0, e.g. VISIBLE for no
                    // favorites and GONE for 3.
                    int visibility = (adapter.a() == 0) ? View.VISIBLE : View.GONE;
                    tv.setVisibility(visibility);
                }
            }
        }
    }
}
