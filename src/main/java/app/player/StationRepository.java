/*
 * Holds the station catalogue and the ordered favorites list in one shared instance. getInstance
 * creates it and fills only favorites from the stored stations. reload runs on one background
 * thread and rebuilds the full list from the station file. It carries existing favorites over to
 * matching entries, publishes both lists, rewrites the store with the favorites and increments a
 * counter in preferences. findStation and getMediaItems read whichever lists were published last.
 */
package app.player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StationRepository {
    public Context context;
    public static StationRepository instance;

    public ArrayList<Station> stations = new ArrayList<>();
    public ArrayList<Station> favorites = new ArrayList<>();

    /**
     * Read from preferences once, when the instance is built, and incremented and stored again
     * after each reload.
     */
    public int listCreatedCount = AppPreferences.getInt("PREF_KEY_SIGNAL_STATION_LIST_CREATED", 0);

    /** Runs the reloads one after another, so they never write the stations store at once. */
    public static final ExecutorService reloadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Returns only favorites, numbered from 1 and changing the sortPosition of the given Station
     * objects themselves. Positioned ones keep their relative order and unpositioned ones follow
     * in list order. For example, favorites with positions 5, -1 and 2 end up as 2→1, 5→2, then
     * -1→3. Non-favorites are dropped.
     */
    public static ArrayList<Station> orderFavorites(ArrayList<Station> stations) {
        ArrayList<Station> orderedList = new ArrayList<>();
        ArrayList<Station> unorderedList = new ArrayList<>();

        int index = 0;

        for (int i = 0; i < stations.size(); i++) {
            Station station = stations.get(i);
            if (station.favorite) {
                if (station.sortPosition != -1) {
                    // Counts the positioned favorites, so the unpositioned ones are numbered right
                    // after them.
                    index++;
                    orderedList.add(station);
                } else {
                    unorderedList.add(station);
                }
            }
        }

        Collections.sort(orderedList, new StationOrderComparator());

        for (int i = 0; i < orderedList.size(); i++) {
            orderedList.get(i).sortPosition = i + 1;
        }

        for (int i = 0; i < unorderedList.size(); i++) {
                Station station = unorderedList.get(i);
                station.sortPosition = ++index;
                orderedList.add(station);
        }

        return orderedList;
    }


    public static StationRepository getInstance(Context context) {
        if (instance == null) {
            instance = new StationRepository(context);

            // Only favorites are filled here; stations stays empty until a reload finishes.
            ArrayList<Station> loadedStations = new ArrayList<>();
            AppPreferences.loadStations(instance.context, loadedStations);

            instance.favorites = loadedStations;
            instance.favorites = orderFavorites(instance.favorites);
        }

        return instance;
    }

    public StationRepository(Context context) {
        this.context = context;
    }

    /**
     * Searches favorites first, then the full list, and returns the first station whose name or
     * nickname equals the argument; null or empty input finds nothing.
     */
    public Station findStation(String individualName) {
        if ((individualName == null) || (individualName.isEmpty())) {
            return null;
        }

        for (int i = 0; i < favorites.size(); i++) {
            Station favorite = favorites.get(i);
            if (individualName.equals(favorite.name) || individualName.equals(favorite.nickname)) {
                return favorite;
            }
        }

        for (int i = 0; i < stations.size(); i++) {
            Station station = stations.get(i);
            if (individualName.equals(station.name) || individualName.equals(station.nickname)) {
                return station;
            }
        }

        return null;
    }

    public void reload() {
        // reload only runs once getInstance has created the shared instance.
        if (instance == null)
        {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The local list shadows the field; the field is replaced only after the new list
                // is sorted and numbered.
                ArrayList<Station> stations = new ArrayList<>();

                // Load stations
                AppPreferences.loadStations(context, stations);

                // Check if stations could be loaded
                if (stations.size() == 0) {
                    // With nothing stored there are no favorites to carry over, so the list comes
                    // from the file alone.
                    AppPreferences.loadStationsFromFile(stations, context);
                } else {
                    // Change station list
                    // 1. Copy current favorites
                    // 2. Reload station list
                    // 3. Update favorites

                    if (context != null) {
                        ArrayList<Station> favoritesBackup = new ArrayList<>();

                        int count = stations.size();
                        for (int i = 0; i < count; i++) {
                            Station station = stations.get(i);
                            if (station.favorite) {
                                favoritesBackup.add(station);
                            }
                        }

                        stations.clear();
                        AppPreferences.loadStationsFromFile(stations, context);

                        count = favoritesBackup.size();
                        for (int i = 0; i < count; i++) {
                            Station savedStation = favoritesBackup.get(i);
                            String savedStreamUrl, savedIndividualName;

                            int stationCount = stations.size();
                            for (int j = 0; j < stationCount; j++) {
                                Station station = stations.get(j);

                                // An entry without a stream URL or name, on either side, cannot be
                                // matched and is skipped.
                                if (    (savedStation.streamUrl == null) ||
                                        (station.streamUrl == null) ||
                                        (savedStation.name == null) ||
                                        (station.name == null)) {

                                    continue;
                                }

                                savedStreamUrl = savedStation.streamUrl;
                                savedIndividualName = savedStation.name;

                                String streamUrl = station.streamUrl;
                                String individualName = station.name;

                                // A custom favorite needs both the same URL and the same name; any
                                // other favorite matches on either one alone.
                                if ((savedStation.custom && savedStreamUrl.equals(streamUrl) && savedIndividualName.equals(individualName)) ||
                                        (!savedStation.custom && ((savedStreamUrl.equals(streamUrl) || (savedIndividualName.equals(individualName)))))) {
                                    station.setFavorite(true);

                                    station.sortPosition = savedStation.sortPosition;
                                    station.nickname = savedStation.nickname;

                                    // Marks the backup as matched, so the loop below does not
                                    // append it a second time.
                                    savedStation.custom = false;

                                    // Only the first matching file entry takes over the favorite's
                                    // state.
                                    break;
                                }
                            }
                        }

                        // Custom favorites without a match in the reloaded list are kept
                        for (int i = 0; i < favoritesBackup.size(); i++) {
                            // Non-custom favorites with no match are dropped here.
                            Station station = favoritesBackup.get(i);
                            if (station.custom) {
                                stations.add(station);
                            }
                        }
                    }
                }

                // Sort the station list
                Collections.sort(stations, new StationNameComparator());
                // The favorites share their Station objects with stations, so the renumbering is
                // visible in both lists.
                ArrayList<Station> orderedFavorites = orderFavorites(stations);

                // Stations changed, so update it; readers see the lists only once sorted and numbered
                StationRepository.this.stations = stations;

                // Update favorite list
                StationRepository.this.favorites = orderedFavorites;

                // Update stations in preferences
                ArrayList<Station> stationsToSave = StationRepository.this.favorites;
                if (stationsToSave != null) {

                    int count = stationsToSave.size();

                    // The store is wiped and then holds only the current favorites, in their new
                    // order.
                    AppPreferences.stationEditor.clear();
                    for (int i = 0; i < count; i++) {
                        Station station = stationsToSave.get(i);
                        if (station.favorite) {
                            AppPreferences.writeStation(AppPreferences.stationEditor, station);
                        }
                    }
                    AppPreferences.stationEditor.apply();
                }

                if (AppPreferences.backupManager != null) {
                    AppPreferences.backupManager.dataChanged();
                }

                // Counts completed reloads; the new value is saved so it persists across restarts.
                StationRepository.this.listCreatedCount++;
                AppPreferences.setInt("PREF_KEY_SIGNAL_STATION_LIST_CREATED", StationRepository.this.listCreatedCount);
            }
        };

        reloadExecutor.submit(runnable);
    }

    /**
     * Builds one playable media item per station, from the full list or only from favorites. The
     * station name serves as both media id and title. An isFavorite flag goes into the extras.
     */
    public List<MediaBrowserCompat.MediaItem> getMediaItems(boolean favoritesOnly) {
        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();

        ArrayList<Station> resources = stations;
        if (favoritesOnly) {
            resources = favorites;
        }

        for (int i = 0; i < resources.size(); i++) {

            Station station = resources.get(i);
            String stationName = station.name;
            String logoUrl = station.logoUrl;
            // A station without a logo URL gets no icon.
            Uri albumArtUri = logoUrl == null ? null : Uri.parse(logoUrl);

            Bundle bundle = new Bundle();
            bundle.putBoolean("isFavorite", station.favorite);

            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(stationName)
                    .setTitle(stationName)
                    .setSubtitle("")// Put here description of the station
                    .setIconUri(albumArtUri)
                    .setMediaUri(null)
                    .setExtras(bundle)
                    .setDescription(null)
                    .build();

            MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(
                    description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);

            result.add(item);
        }

        return result;
    }
}
