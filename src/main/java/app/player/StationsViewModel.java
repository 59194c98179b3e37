package app.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.ArrayList;

public class StationsViewModel extends androidx.lifecycle.ViewModel {
    public Context context = null;

    public androidx.lifecycle.MutableLiveData<String> streamTitle = new androidx.lifecycle.MutableLiveData<>();
    public androidx.lifecycle.MutableLiveData<String> subtitle = new androidx.lifecycle.MutableLiveData<>();
    public androidx.lifecycle.MutableLiveData<Bitmap> artwork = new androidx.lifecycle.MutableLiveData<>();
    public androidx.lifecycle.MutableLiveData<PlaybackStateCompat> playbackState = new androidx.lifecycle.MutableLiveData<>();

    public androidx.lifecycle.MutableLiveData<Station> currentStation = new androidx.lifecycle.MutableLiveData<>();

    public androidx.lifecycle.MutableLiveData<StationRepository> stationSet = new androidx.lifecycle.MutableLiveData<>();
    public androidx.lifecycle.MutableLiveData<ArrayList<Station>> favoriteStations = new androidx.lifecycle.MutableLiveData<>();

    public androidx.lifecycle.MutableLiveData<Integer> descriptionsChanged = new androidx.lifecycle.MutableLiveData<>();

    /**
     * Flips the flag, saves the station and rebuilds the favorites list. If the toggled station is
     * the current one, it is published again directly, since setCurrentStation skips the object
     * that is already current and observers must redraw the star.
     */
    public void toggleFavorite(Station s) {

        s.setFavorite(!s.favorite);
        AppPreferences.saveStation(s);
        refreshFilteredStations();

        Station current = currentStation.getValue();
        if (current != null) {
            if (current.name.equals(s.name)) {
                currentStation.setValue(s);
            }
        }
    }

    /**
     * A null station is ignored. The object that is already current is not published again; an
     * edited copy with the same name is.
     */
    public void setCurrentStation(Station st) {
        if (st == null)
            return;

        if (currentStation.getValue() != null) {
            Station current = currentStation.getValue();
            // Nothing to publish if the same station object is already current
            if (current == st)
                return;
        }
        currentStation.setValue(st);
    }

    /**
     * A null context is ignored. The repository and its favorites list are published together.
     */
    public void loadStations(Context ctx) {
        if (ctx == null)
            return;
        stationSet.setValue(StationRepository.getInstance(ctx));
        favoriteStations.setValue(StationRepository.getInstance(ctx).favorites);
    }

    /**
     * stationSet must already hold a repository, or reading repo.context fails. Favorites are
     * reloaded from preferences and sorted before they are published. repo.reload() runs last.
     */
    public void refreshFilteredStations() {
        StationRepository repo = stationSet.getValue();
        Context ctx = repo.context;
        ArrayList<Station> favorites = new ArrayList<>();
        AppPreferences.loadFavorites(ctx, favorites);
        repo.favorites = StationRepository.orderFavorites(favorites);

        favoriteStations.setValue(repo.favorites);

        repo.reload();
    }
}
