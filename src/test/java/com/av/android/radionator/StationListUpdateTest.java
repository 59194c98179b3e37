/*
 * Checks, under Robolectric, how MainActivity refreshes the station list at start against a
 * StationListServer on loopback port 80. setUp clears static AppPreferences, StationRepository and
 * EventLog state and starts a server offering list version 7 with three stations; tearDown stops
 * that server so the port is free for the next test. Each test starts the activity through start()
 * and then uses waitFor to poll for the outcome, read either from the station grid or from the
 * event-log preferences file.
 */
package com.av.android.radionator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import app.player.AppPreferences;
import app.player.EventLog;
import app.player.Station;
import app.player.StationRepository;
import stub.StationListServer;

/** The station list update at start, against the station list server stub. */
@RunWith(RobolectricTestRunner.class)
public class StationListUpdateTest {
    private Context context;
    private StationListServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Clearing these statics before AppPreferences.init drops whatever an earlier test left in
        // them, so each test begins from the same empty state.
        AppPreferences.prefs = null;
        StationRepository.instance = null;
        EventLog.lastMessage = "";
        AppPreferences.init(context);
        server = new StationListServer(7,
                "name=Alpha=name hqstream=http://radio.example/alpha=hqstream",
                "name=Beta=name hqstream=http://radio.example/beta=hqstream",
                "name=Gamma=name hqstream=http://radio.example/gamma=hqstream");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 1000 times, each time running pending main-looper tasks and then sleeping 10 ms,
     * so it gives up after roughly ten seconds; the final assert then fails if the condition still
     * does not hold.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A message counts as logged once its resolved string-resource text is one of the values
     * stored in the "EREIGNIS_LOG_FILE_NAME" preferences.
     */
    private boolean logged(int message) {
        return context.getSharedPreferences("EREIGNIS_LOG_FILE_NAME", Context.MODE_PRIVATE).getAll()
                .containsValue(context.getString(message));
    }

    private MainActivity start() {
        AppStartTest.bindMusicService(context);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void newListIsDownloadedUnpackedAndShownKeepingFavorites() throws Exception {
        AppPreferences.setBoolean("WlanOnly", false);
        // An older one-line list file and a saved favourite Beta with nickname B and the old
        // stream URL set up the case where the download must replace the URL but keep the
        // favourite flag.
        try (FileWriter old = new FileWriter(new File(context.getFilesDir(), AppPreferences.STATION_LIST_FILE))) {
            old.write("name=Beta=name hqstream=http://radio.example/old-beta=hqstream\n");
        }
        Station favorite = new Station("Beta", "http://radio.example/old-beta", true);
        favorite.nickname = "B";
        AppPreferences.saveStation(favorite);
        MainActivity activity = start();
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(2);
        GridView grid = activity.findViewById(R.id.stations_list);

        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        assertTrue(logged(R.string.log_entry_station_list_update_found));
        // The stored list version must now be the server's 7, not the default -1.
        assertEquals(7, AppPreferences.getInt("PREF_KEY_SIGNAL_STATION_LIST_VERSION", -1));
        Station beta = StationRepository.getInstance(context).findStation("B");
        assertTrue(beta.favorite);
        assertEquals("http://radio.example/beta", beta.streamUrl);
    }

    @Test
    public void sameVersionOrNoWifiFetchesNothing() throws Exception {
        start();  // Wi-Fi only is the default and the host has no Wi-Fi
        waitFor(() -> logged(R.string.NoDownloadOfStationList));
        // With Wi-Fi only set, not even /settings.txt is requested.
        assertTrue(server.requests.isEmpty());

        AppPreferences.setBoolean("WlanOnly", false);
        // A stored version of 7 equals the server's, so only /settings.txt is fetched and /abc.def
        // is not.
        AppPreferences.setInt("PREF_KEY_SIGNAL_STATION_LIST_VERSION", 7);
        start();
        waitFor(() -> logged(R.string.log_entry_station_list_no_update_found));
        assertEquals("[/settings.txt]", server.requests.toString());
    }

    @Test
    public void failedDownloadIsLogged() throws Exception {
        AppPreferences.setBoolean("WlanOnly", false);
        // broken makes /abc.def answer 404, so the download fails; the repository stays empty
        // because no list file existed before.
        server.broken = true;
        start();
        waitFor(() -> logged(R.string.ErrorWithDownloadOfStationList));
        assertTrue(StationRepository.getInstance(context).stations.isEmpty());
    }
}
