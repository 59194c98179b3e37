/*
 * Checks how StationRepository and AppPreferences build the station list: reading the list file,
 * matching saved favorites to listed stations, saving and reloading one favorite, and
 * Station.parseStation's tag format. writeStationList and reloadAndWait are shared with
 * FavoritesTransferTest. reload finishes in the background and shows it only through
 * listCreatedCount, which the helper polls.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StationDataTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Nulled so init builds new preferences and getInstance a new repository for each test.
        AppPreferences.prefs = null;
        StationRepository.instance = null;
        AppPreferences.init(context);
    }

    /**
     * Writes the file the repository reads, one entry per line; FileWriter without append replaces
     * any earlier content.
     */
    static void writeStationList(Context context, String... lines) throws Exception {
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), AppPreferences.STATION_LIST_FILE))) {
            for (String line : lines) {
                writer.write(line + "\n");
            }
        }
    }

    static void reloadAndWait(StationRepository repository) throws InterruptedException {
        int before = repository.listCreatedCount;
        repository.reload();
        // Polls at most 500 times, 10 ms apart, about five seconds.
        for (int i = 0; i < 500 && repository.listCreatedCount == before; i++) {
            Thread.sleep(10);
        }
        // Exactly one more list must have been built, so a reload that built none or two fails
        // here.
        assertEquals(before + 1, repository.listCreatedCount);
    }

    @Test
    public void reloadReadsListAndCarriesFavoritesOver() throws Exception {
        // Each value sits between name= and =name style tags; the // line is skipped, and Zeta's
        // country is given in lower case.
        writeStationList(context,
                "// comment line",
                "name=Zeta=name hqstream=http://zeta/hq=hqstream countryCode=ch=countryCode",
                "name=Alpha=name hqstream=http://alpha/new=hqstream lqstream=http://alpha/lq=lqstream",
                "name=Beta=name hqstream=http://beta/hq=hqstream");
        // Saved with an old URL, position 2 and a nickname, to check what the listed entry
        // replaces and what it keeps.
        Station alpha = new Station("Alpha", "http://alpha/old", true);
        alpha.sortPosition = 2;
        alpha.nickname = "A";
        AppPreferences.saveStation(alpha);
        // Saved under another name but with Beta's listed URL, so only a URL match can find it.
        Station beta = new Station("Other name", "http://beta/hq", true);
        beta.sortPosition = 1;
        AppPreferences.saveStation(beta);
        // A custom station with no listed counterpart and no position set.
        Station own = new Station("Own", "http://own/stream", true);
        own.custom = true;
        AppPreferences.saveStation(own);

        StationRepository repository = StationRepository.getInstance(context);
        // getInstance already holds the three saved favorites before any reload.
        assertEquals(3, repository.favorites.size());
        reloadAndWait(repository);

        ArrayList<String> names = new ArrayList<>();
        for (Station station : repository.stations) names.add(station.name);
        // The list is sorted by name and includes the custom station.
        assertEquals("[Alpha, Beta, Own, Zeta]", names.toString());
        // Alpha matched by name, Beta by URL; the unmatched custom favorite is kept at the end
        assertEquals("Beta", repository.favorites.get(0).name);
        assertEquals("Alpha", repository.favorites.get(1).name);
        assertEquals("A", repository.favorites.get(1).nickname);
        // The URL comes from the list file while the nickname is kept from the saved favorite.
        assertEquals("http://alpha/new", repository.favorites.get(1).streamUrl);
        assertEquals("Own", repository.favorites.get(2).name);
        // The custom favorite without a position is given the next one after 1 and 2.
        assertEquals(3, repository.favorites.get(2).sortPosition);
        assertFalse(repository.findStation("Zeta").favorite);
        assertEquals("CH", repository.findStation("Zeta").countryCode);
        // findStation also finds a station by its nickname.
        assertEquals("Alpha", repository.findStation("A").name);
        // further reloads leave no thread behind each
        int threads = Thread.activeCount();
        for (int i = 0; i < 3; i++) reloadAndWait(repository);
        // Three more reloads may leave at most one extra thread.
        assertTrue(Thread.activeCount() <= threads + 1);
    }

    @Test
    public void savedFavoriteComesBackFromNewLoad() {
        // Sets every tag the format carries, so the round trip below checks each field.
        Station station = Station.parseStation("name=Eins=name hqstream=http://eins/hq=hqstream lqstream=http://eins/lq=lqstream"
                + " logo=http://eins/logo.png=logo tags=NoAds=tags countryCode=de=countryCode titleSwapped=1=titleSwapped"
                + " ignoreWords=News,Ads=ignoreWords adTriggerStrings=Werbung=adTriggerStrings");
        station.setFavorite(true);
        station.nickname = "Mein Sender";
        station.sortPosition = 4;
        AppPreferences.saveStation(station);

        // Dropping prefs forces the favorite to be read back from storage, not from memory.
        AppPreferences.prefs = null;
        AppPreferences.init(context);
        ArrayList<Station> loaded = new ArrayList<>();
        AppPreferences.loadFavorites(context, loaded);

        assertEquals(1, loaded.size());
        Station back = loaded.get(0);
        assertEquals("Mein Sender", back.nickname);
        assertEquals(4, back.sortPosition);
        assertEquals("http://eins/hq", back.streamUrl);
        assertEquals("http://eins/lq", back.lqStreamUrl);
        assertEquals("http://eins/logo.png", back.logoUrl);
        assertEquals("DE", back.countryCode);
        // tags NoAds makes isNoAds true and titleSwapped=1 makes titleSwapped true.
        assertTrue(back.isNoAds() && back.titleSwapped && back.favorite);
        assertEquals("Werbung", back.adTriggerStrings);
        // The comma list in ignoreWords is matched without regard to case: News is found in NEWS.
        assertTrue(back.containsIgnoredWord("Die NEWS um 8"));
    }

    @Test
    public void parseStationNeedsNameAndUrl() {
        Station station = Station.parseStation("name=Radio Eins=name hqstream=https://eins/hq=hqstream");
        assertEquals("Radio Eins", station.name);
        assertEquals("https://eins/hq", station.streamUrl);
        assertNull(station.logoUrl);
        // A parsed station starts unplaced, at -1.
        assertEquals(-1, station.sortPosition);
        // A line gives no station without a name, when it starts with //, or without a stream URL.
        assertNull(Station.parseStation("hqstream=http://eins/hq=hqstream"));
        assertNull(Station.parseStation("// name=Eins=name http://eins"));
        assertNull(Station.parseStation("name=Eins=name"));
        // a tag whose name starts another tag's name: each value ends at its own closing tag
        Station logo = Station.parseStation("name=Drei=name hqstream=http://drei/hq=hqstream logo=http://drei/logo.png=logo"
                + " logoStationName=D3=logoStationName");
        assertEquals("http://drei/logo.png", logo.logoUrl);
        assertEquals("D3", logo.logoStationName);
    }
}
