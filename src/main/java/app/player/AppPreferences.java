/*
 * Reads and writes the app's settings and its saved stations through two SharedPreferences stores,
 * the default one for settings and "StationPreferences" for stations. init fills the static
 * fields, so every other method needs init to have run first. Each station is stored as one JSON
 * string under its name: writeStation builds the JSON, saveStation commits it and flags it for
 * backup, and readStation turns it back into a Station for loadStations and loadFavorites.
 * loadStationsFromFile reads the downloaded station list, one station per line, as a separate
 * source.
 */
package app.player;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.av.android.radionator.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

/**
 * The app's settings (the default preferences) and its saved stations (the file
 * "StationPreferences", one serialised station per station name). init must run first.
 */
public final class AppPreferences {
    /** The station list that the downloaded archive unpacks into the files folder. */
    public static final String STATION_LIST_FILE = "stations.txt";

    /**
     * Filled once by init and null before it; the getters and setters below reach these without a
     * null check.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences stationPrefs;
    /**
     * One editor shared by every saveStation call, so changes pile up in it until apply sends
     * them.
     */
    public static SharedPreferences.Editor stationEditor;
    public static BackupManager backupManager;

    public static void init(Context context) {
        // Later calls return here, so init can be called from any screen and the first context
        // wins.
        if (prefs != null) {
            return;
        }
        // The application context is kept where there is one, so the static fields never hold on
        // to an activity.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        stationPrefs = app.getSharedPreferences("StationPreferences", Context.MODE_PRIVATE);
        stationEditor = stationPrefs.edit();
        backupManager = new BackupManager(app);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /** A null value removes the key. */
    public static void setString(String key, String value) {
        if (value == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    public static int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public static void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static boolean isCarModeOn() {
        return getBoolean("PREF_KEY_CARMODE_ON_OFF", false);
    }

    public static boolean isTitlePreviewEnabled(Context context) {
        return getBoolean("PREF_KEY_TITLE_PREVIEW", false);
    }

    public static float getVolume() {
        // The stored percentage becomes a factor: 100 gives 1.0, 50 gives 0.5, and an unset value
        // gives full volume.
        return getInt("PREF_KEY_VOLUME_VALUE", 100) / 100f;
    }

    public static int getThemeStyle() {
        // Only the value "2" picks the dark theme; "1", an unset key or any other value gives the
        // light one.
        return "2".equals(getString("colorTheme", "1")) ? R.style.AppTheme_Dark : R.style.AppTheme;
    }

    public static int getThemeColor() {
        return "2".equals(getString("colorTheme", "1")) ? R.color.colorPrimaryDarkTheme : R.color.colorPrimary;
    }

    /**
     * The station played last (stored under its nickname when it has one), or one built from the
     * stored stream and logo URL when the list no longer holds it; null when none was played.
     */
    public static Station getLastStation(Context context) {
        String name = getString("LastStationName", null);
        if (name == null || name.isEmpty()) {
            return null;
        }
        // The repository is searched first, so a station that is still in the list comes back with
        // all its stored fields.
        Station station = StationRepository.getInstance(context).findStation(name);
        if (station == null) {
            String streamUrl = getString("PREF_KEY_LAST_STATION_STREAM_URL", null);
            if (streamUrl == null) {
                return null;
            }
            // The fallback carries only the name, the stream URL and the logo, so other fields
            // keep the defaults of this constructor.
            station = new Station(name, streamUrl, false);
            station.setLogo(getString("PREF_KEY_LAST_STATION_LOGO_URL", null));
        }
        return station;
    }

    /**
     * Writes through the shared editor and commits it in the background with apply, then tells
     * BackupManager that the data changed.
     */
    public static void saveStation(Station station) {
        writeStation(stationEditor, station);
        stationEditor.apply();
        // Stays null only if init never ran, because init always creates it.
        if (backupManager != null) {
            backupManager.dataChanged();
        }
    }

    /**
     * Builds the JSON but leaves the commit to the caller, so several stations can be written
     * before one apply.
     */
    public static void writeStation(SharedPreferences.Editor editor, Station station) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", station.name);
            json.put("streamUrl", station.streamUrl);
            json.put("lqStreamUrl", station.lqStreamUrl);
            json.put("logoUrl", station.logoUrl);
            json.put("countryCode", station.countryCode);
            json.put("genre", station.genre);
            json.put("nickname", station.nickname);
            json.put("tags", station.tags);
            json.put("titlePattern", station.titlePattern);
            json.put("adTriggerStrings", station.adTriggerStrings);
            json.put("logoStationName", station.logoStationName);
            // The words are joined with commas, and readStation splits them on commas again.
            json.put("ignoreWords", station.ignoreWords == null ? null : String.join(",", station.ignoreWords));
            json.put("favorite", station.favorite);
            json.put("custom", station.custom);
            json.put("titleSwapped", station.titleSwapped);
            json.put("titleShowFormatted", station.titleShowFormatted);
            json.put("sortPosition", station.sortPosition);
        } catch (JSONException e) {
            // If the JSON cannot be built, nothing is written and any earlier entry under the name
            // stays as it was.
            return;
        }
        // The key is the station name, so saving another station with the same name replaces the
        // earlier entry.
        editor.putString(station.name, json.toString());
    }

    /**
     * Returns null for text that is not JSON or has no "name"; a missing optional field falls back
     * to a default.
     */
    static Station readStation(String value) {
        try {
            JSONObject json = new JSONObject(value);
            Station station = new Station();
            // getString throws when "name" is missing, and the catch then returns null, so every
            // station that is read has a name.
            station.name = json.getString("name");
            // Some fields fall back to "" and others, through optString below, to null: a stream
            // URL that is missing or JSON null becomes "", but a missing logo stays null.
            station.streamUrl = json.optString("streamUrl", "");
            station.lqStreamUrl = json.optString("lqStreamUrl", "");
            station.logoUrl = optString(json, "logoUrl");
            station.countryCode = optString(json, "countryCode");
            station.genre = json.optString("genre", "");
            station.nickname = optString(json, "nickname");
            station.tags = optString(json, "tags");
            station.titlePattern = optString(json, "titlePattern");
            station.adTriggerStrings = json.optString("adTriggerStrings", "");
            station.logoStationName = optString(json, "logoStationName");
            String ignoreWords = optString(json, "ignoreWords");
            station.ignoreWords = ignoreWords == null ? null : ignoreWords.split(",");
            station.favorite = json.optBoolean("favorite");
            station.custom = json.optBoolean("custom");
            station.titleSwapped = json.optBoolean("titleSwapped");
            station.titleShowFormatted = json.optBoolean("titleShowFormatted");
            // Without a stored position the station gets -1.
            station.sortPosition = json.optInt("sortPosition", -1);
            return station;
        } catch (JSONException e) {
            return null;
        }
    }

    private static String optString(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null, so such fields come back as
        // null rather than the text "null".
        return json.isNull(key) ? null : json.optString(key);
    }

    public static void loadStations(Context context, ArrayList<Station> stations) {
        // getAll gives every stored station in no set order, and the loaded stations are added to
        // the caller's list.
        for (Map.Entry<String, ?> entry : stationPrefs.getAll().entrySet()) {
            // String.valueOf lets a value that is not a string reach the parser; an entry that
            // fails to parse is skipped.
            Station station = readStation(String.valueOf(entry.getValue()));
            if (station != null) {
                stations.add(station);
            }
        }
    }

    /**
     * Loads the whole store into a temporary list and copies only the stations marked favorite
     * into the caller's list.
     */
    public static void loadFavorites(Context context, ArrayList<Station> favorites) {
        ArrayList<Station> stations = new ArrayList<>();
        loadStations(context, stations);
        for (Station station : stations) {
            if (station.favorite) {
                favorites.add(station);
            }
        }
    }

    /** Reads the downloaded station list; without one the list stays as it is. */
    public static void loadStationsFromFile(ArrayList<Station> stations, Context context) {
        // The list is read from the app's private files folder.
        File file = new File(context.getFilesDir(), STATION_LIST_FILE);
        if (!file.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is parsed separately, and lines that parseStation rejects are left
                // out.
                Station station = Station.parseStation(line);
                if (station != null) {
                    stations.add(station);
                }
            }
        } catch (IOException e) {
            // A read error is logged, and the stations read before it stay in the list.
            EventLog.log(context, e.toString());
        }
    }
}
