/*
 * Exercises the settings screen's favorites import, export, alphabetical sort and clear-all
 * against a repository loaded from a two-station list, Alpha and Beta. setUp resets the static
 * preference and repository singletons, writes the list file, reloads and opens settings. Each
 * test then clicks a preference and answers the picker it starts with a file Uri through pick.
 * Reloads finish on another thread, so the tests wait for the repository's listCreatedCount to
 * change. reimportedExportGivesTheFavoritesBack joins the two directions: exported text read back
 * in must restore every field the favorites helper prints.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.TextView;

import com.av.android.radionator.MainActivity;
import com.av.android.radionator.SettingsActivity;
import com.av.android.radionator.SettingsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

/** Import and export of favorites on the settings screen, with files the test hands over as the picker would. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTransferTest {
    private Context context;
    /**
     * Reassigned in reimportedExportGivesTheFavoritesBack after the singleton is cleared, so the
     * helpers read this field instead of keeping their own reference.
     */
    private StationRepository repository;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Nulling the static prefs and instance makes init and getInstance build new ones, so
        // state saved by an earlier test in the same JVM does not carry over.
        AppPreferences.prefs = null;
        StationRepository.instance = null;
        AppPreferences.init(context);
        // Wipes every saved station, so favorites start empty before the list file is read.
        AppPreferences.stationEditor.clear().commit();
        // Alpha has both a high and a low quality URL and Beta only a high one; the export test
        // relies on Alpha's choice between the two.
        StationDataTest.writeStationList(context,
                "name=Alpha=name hqstream=http://alpha/hq=hqstream lqstream=http://alpha/lq=lqstream",
                "name=Beta=name hqstream=http://beta/hq=hqstream");
        repository = StationRepository.getInstance(context);
        // findStation works only on what a finished reload has put into the repository.
        StationDataTest.reloadAndWait(repository);
        settings = SettingsTest.openSettings(new Intent(context, SettingsActivity.class));
    }

    /** Taps the preference, then answers the picker it started with the file as the system would. */
    private void pick(String key, Uri file) {
        SettingsTest.click(settings, key);
        // The click must have started an activity for result just before, or there is no request
        // to answer here.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        // RESULT_OK with the file as the result's data is what the settings screen receives from a
        // real picker.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(file));
    }

    /** Imports a file with this text and waits for the repository's reload; returns the summary. */
    private String importText(String text) throws Exception {
        File file = new File(context.getCacheDir(), "import.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        // Completion is detected only by this counter changing, so it is read before the import
        // starts.
        int before = repository.listCreatedCount;
        pick("favorites_import_stations", Uri.fromFile(file));
        // While the import runs, the newest dialog is the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Runs main-looper work due within the next 100 ms, which lets the import begin.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Polls at most 500 times with 10 ms sleeps, about five seconds; if no reload comes, the
        // loop simply ends and the next assertion reports it.
        for (int i = 0; i < 500 && repository.listCreatedCount == before; i++) Thread.sleep(10);
        assertFalse(progress.isShowing());
        // By now the summary dialog is the newest one, and its message view holds the text
        // returned.
        Dialog summary = ShadowDialog.getLatestDialog();
        return ((TextView) summary.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void importedM3uMakesKnownStationsFavoritesAndUnknownOnesOwn() throws Exception {
        // Alpha's entry matches a listed station by name and URL; Own matches none of the listed
        // stations.
        String summary = importText("#EXTM3U\n#EXTINF:-1,Alpha\nhttp://alpha/hq\n#EXTNICKNAME: A\n\n"
                + "#EXTINF:-1,Own\nhttp://own/stream\n#EXTIMG: http://own/logo.png\n\n");
        // The summary begins with how many of the file's entries were taken in; here both of two.
        assertTrue(summary, summary.startsWith("2 von 2 Sendern"));
        assertEquals(2, repository.favorites.size());
        Station alpha = repository.findStation("Alpha");
        assertTrue(alpha.favorite);
        // A matched station stays a listed, non-custom one and takes the nickname from the
        // EXTNICKNAME line.
        assertFalse(alpha.custom);
        assertEquals("A", alpha.nickname);
        Station own = repository.findStation("Own");
        // An unmatched entry becomes a custom favorite, with its logo taken from EXTIMG.
        assertTrue(own.favorite && own.custom);
        assertEquals("http://own/logo.png", own.logoUrl);
    }

    /** Exports the favorites into a new file the test hands over as the document picker would; returns its text. */
    private String export() throws Exception {
        // No provider serves this Uri; registerOutputStream on the shadow resolver sends whatever
        // the export writes into out.
        Uri file = Uri.parse("content://documents/export.m3u");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(context.getContentResolver()).registerOutputStream(file, out);
        pick("favorites_export_stations", file);
        // The bytes are read back as UTF-8 text so the whole file can be compared as one string.
        return out.toString("UTF-8");
    }

    @Test
    public void exportWritesExtendedM3uWithTheUrlOfTheQualitySetting() throws Exception {
        Station alpha = repository.findStation("Alpha");
        alpha.setFavorite(true);
        alpha.nickname = "A";
        // saveStation only persists; the reload below is what brings the change into the
        // repository's favorites.
        AppPreferences.saveStation(alpha);
        Station own = new Station("Own", "http://own/stream", true);
        own.custom = true;
        own.setLogo("http://own/logo.png");
        // Given in lower case; the expected export carries CH, so it is upper-cased somewhere
        // between here and the file.
        own.setCountryCode("ch");
        AppPreferences.saveStation(own);
        StationDataTest.reloadAndWait(repository);
        // high bit rate only on Wi-Fi, and Wi-Fi is on
        AppPreferences.setString("PREF_KEY_STREAM_QUALITY", "3");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // Each entry is an EXTINF line with -1 and the name, the URL, then tag lines only for
        // fields that are set, so Alpha has no EXTIMG or country line; a blank line ends every
        // entry.
        assertEquals("#EXTM3U\n#EXTINF:-1,Alpha\nhttp://alpha/hq\n#EXTNICKNAME: A\n\n"
                + "#EXTINF:-1,Own\nhttp://own/stream\n#EXTIMG: http://own/logo.png\n#EXTCOUNTRYCODE: CH\n\n", export());
    }

    @Test
    public void favoritesAreSortedByNameAndDeletedOnlyAfterJa() throws Exception {
        // the main screen is running, as when settings are opened from its drawer
        MainActivity.appContext = context;
        // The settings actions run with these MainActivity statics set, as they are when the main
        // screen is up.
        MainActivity.stationViewModel = new StationsViewModel();
        MainActivity.stationViewModel.context = context;
        MainActivity.stationViewModel.loadStations(context);
        for (String name : new String[] {"Beta", "Alpha"}) {
            Station station = repository.findStation(name);
            station.setFavorite(true);
            // Beta gets position 1 and Alpha 2, so Beta comes first until the name sort reverses
            // them.
            station.sortPosition = name.equals("Beta") ? 1 : 2;
            AppPreferences.saveStation(station);
        }
        StationDataTest.reloadAndWait(repository);
        assertEquals("Beta", repository.favorites.get(0).name);

        int before = repository.listCreatedCount;
        // The sort ends in a repository reload, so the test waits for the counter as importText
        // does.
        SettingsTest.click(settings, "favorites_sort_alphabetically");
        for (int i = 0; i < 500 && repository.listCreatedCount == before; i++) Thread.sleep(10);
        assertEquals("Alpha", repository.favorites.get(0).name);
        assertEquals("Beta", repository.favorites.get(1).name);

        SettingsTest.click(settings, "favorites_clear_all");
        // The negative answer must leave both favorites; idling the looper first lets any posted
        // work run before the count is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, repository.favorites.size());
        before = repository.listCreatedCount;
        SettingsTest.click(settings, "favorites_clear_all");
        // Only the positive answer clears; the deletion finishes with a reload and the toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 500 && repository.listCreatedCount == before; i++) Thread.sleep(10);
        assertEquals(0, repository.favorites.size());
        assertEquals("Favoriten wurden gelöscht.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Writes one line per favorite in repository order, with name, nickname, streamUrl, logoUrl,
     * countryCode, custom and sortPosition joined by '|'. Unset fields print as null, so comparing
     * two results checks every field and the order at once.
     */
    private String favorites() {
        StringBuilder out = new StringBuilder();
        for (Station s : repository.favorites) {
            out.append(s.name).append('|').append(s.nickname).append('|').append(s.streamUrl).append('|').append(s.logoUrl)
                    .append('|').append(s.countryCode).append('|').append(s.custom).append('|').append(s.sortPosition).append('\n');
        }
        return out.toString();
    }

    @Test
    public void plsXspfAndPlainM3uAreImportedAndOtherFilesRefused() throws Exception {
        // A PLS file; its second entry carries Beta's listed URL, so that one stays a non-custom
        // listed station named Beta.
        importText("[playlist]\nNumberOfEntries=2\nFile1=http://one/pls\nTitle1=One\nLength1=-1\nFile2=http://beta/hq\nTitle2=Beta\n");
        // An XSPF file with one track, taken from its title and location elements.
        importText("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\">\n<trackList>\n"
                + "<track>\n<title>Two</title>\n<location>http://two/xspf</location>\n</track>\n</trackList>\n</playlist>\n");
        // entries that follow each other without blank or tag lines
        importText("#EXTM3U\n#EXTINF:-1,Three\nhttp://three/m3u\n#EXTINF:-1,Four\nhttp://four/m3u\n");
        // Each import appends in file order, and sortPosition counts on from the favorites already
        // there, giving 1 to 5; only Beta is not custom.
        assertEquals("One|null|http://one/pls|null|null|true|1\nBeta|null|http://beta/hq|null|null|false|2\n"
                + "Two|null|http://two/xspf|null|null|true|3\nThree|null|http://three/m3u|null|null|true|4\n"
                + "Four|null|http://four/m3u|null|null|true|5\n", favorites());

        // Answered by hand instead of through importText, leaving out its progress-dialog checks
        // and its wait on listCreatedCount.
        SettingsTest.click(settings, "favorites_import_stations");
        File file = new File(context.getCacheDir(), "notes.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("Einkaufsliste\nhttp://five/stream\n");
        }
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // Lets the import run; a refused file ends in a dialog whose message is checked next.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("Datei ist keine gültige Senderliste",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Still the five from the earlier imports: the refused file added nothing.
        assertEquals(5, repository.favorites.size());
    }

    @Test
    public void reimportedExportGivesTheFavoritesBack() throws Exception {
        Station alpha = repository.findStation("Alpha");
        alpha.setFavorite(true);
        alpha.nickname = "A";
        alpha.sortPosition = 1;
        AppPreferences.saveStation(alpha);
        Station own = new Station("Own", "http://own/stream", true);
        own.custom = true;
        own.nickname = "O";
        own.sortPosition = 2;
        own.setLogo("http://own/logo.png");
        own.setCountryCode("ch");
        AppPreferences.saveStation(own);
        StationDataTest.reloadAndWait(repository);
        // Taken before export so it can be compared with the result of the import later.
        String before = favorites();
        String exported = export();

        // Wiping the saved stations and the singleton leaves no favorites, while the list file
        // stays, so Alpha can match its listed station again on import.
        AppPreferences.stationEditor.clear().commit();
        StationRepository.instance = null;
        repository = StationRepository.getInstance(context);
        StationDataTest.reloadAndWait(repository);
        assertEquals(0, repository.favorites.size());
        importText(exported);
        // The same text means the nicknames A and O, Own's logo, the CH country code and the
        // positions 1 and 2 all came back.
        assertEquals(before, favorites());
    }
}
