/*
 * Boots the app the way the launcher would and checks the first screen. A real MusicService is
 * bound so the activity's media browser connects, Wi-Fi is reported on, and a stub station-list
 * server is fed from stubs/stations.txt. Then whatever activity the manifest's launch intent names
 * is started. The test checks the tabs, pager pages and drawer items, waits until the stations
 * grid holds every non-comment line of the file, and draws the window into a PNG.
 * MainWindowTest.start reuses bindMusicService before building MainActivity.
 */
package com.av.android.radionator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import stub.StationListServer;

/**
 * The start: on Wi-Fi, with the station list server (stub) serving stubs/stations.txt, launches the
 * manifest's launcher activity as Android would, lets it fetch and show the list and writes a screenshot
 * of its window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /** The host's part: the activity's MediaBrowser binds to the real MusicService. */
    static MusicService bindMusicService(Context context) {
        // The service is built through its lifecycle, so onCreate has run before onBind is asked
        // for a binder.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        // Registers the service's binder under its component name, so a later bindService for
        // MusicService from this app connects to this instance. This must be done before the
        // activity is built, because the activity connects while it starts.
        Shadows.shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MusicService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // Returned so callers can reach the service's media session and player directly.
        return service;
    }

    @Test
    public void launcherActivityStartsWithTabsAndDrawer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        bindMusicService(context);
        // Wi-Fi must be reported before launch, as the first station fetch happens while the
        // activity starts.
        PlaybackTest.wifi(context, true);
        // Lines starting with "//" are comments in the stub file. The count of the remaining lines
        // is what the grid must show later.
        String[] stations = Files.readAllLines(Paths.get("stubs/stations.txt")).stream()
                .filter(line -> !line.startsWith("//")).toArray(String[]::new);
        // Started before launch so the activity's first fetch finds it. It is stopped once the
        // adapter holds the full list.
        StationListServer server = new StationListServer(1, stations);
        // The launcher is resolved from the manifest rather than named, so the instanceof check
        // also proves the launcher entry points at MainActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and makes the window visible. The looper is then
        // idled so posted work, such as the service-connection callback, runs.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        ShadowLooper.idleMainLooper();
        Activity activity = controller.get();
        assertTrue(activity instanceof MainActivity);

        TabLayout tabs = activity.findViewById(R.id.tabs);
        ViewPager pager = activity.findViewById(R.id.container);
        // Tab count and page count must agree, or a tab would lead to no page.
        assertEquals(3, tabs.getTabCount());
        assertEquals(3, pager.getAdapter().getCount());

        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Each drawer action the activity handles must exist in the inflated menu, since findItem
        // returns null for an id the menu lacks.
        int[] handled = {R.id.navigation_drawer_add_station, R.id.navigation_drawer_sleep_timer,
                R.id.navigation_drawer_automode_on_off, R.id.navigation_drawer_settings,
                R.id.navigation_drawer_ereignis_log, R.id.navigation_drawer_email,
                R.id.navigation_drawer_anleitung, R.id.navigation_drawer_equalizer,
                R.id.navigation_drawer_alarm_clock, R.id.navigation_drawer_rate_app,
                R.id.navigation_drawer_beenden};
        for (int id : handled) {
            assertNotNull(menu.findItem(id));
        }

        // the Stations tab lists the server's stations
        GridView grid = activity.findViewById(R.id.stations_list);
        // The fetch runs off the main thread, so the test polls until the adapter holds exactly as
        // many stations as the file gave.
        StationListUpdateTest.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == stations.length);
        server.stop();
        // Row views exist only after the grid has laid out, which can lag behind the adapter's
        // count.
        StationListUpdateTest.waitFor(() -> grid.getChildCount() > 0);
        // The text is trimmed before comparing, so padding around the name does not matter.
        assertEquals("Alpenwelle", ((TextView) grid.getChildAt(0).findViewById(R.id.tvStationName)).getText().toString().trim());

        View window = activity.getWindow().getDecorView();
        // Sized to the decor view after layout. With NATIVE graphics mode, draw() produces real
        // pixels.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        // Creates the folder so FileOutputStream doesn't fail when target is missing.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect here.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
