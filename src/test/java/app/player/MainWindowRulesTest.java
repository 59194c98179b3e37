/*
 * Checks rules behind the main window without driving its screens: toolbar search in
 * StationAdapter under the stored country choice, title cleanup in RadioDialogs.extractTitle, the
 * input check for a new station, and favorite ordering in StationRepository. The station, names
 * and search helpers build fixtures and render each result as a bracketed list of names, so each
 * assertion compares one string.
 */
package app.player;

import static org.junit.Assert.*;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.av.android.radionator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules under the main window's tabs and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MainWindowRulesTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Cleared so init and getInstance build new singletons rather than reusing an earlier
        // test's.
        AppPreferences.prefs = null;
        StationRepository.instance = null;
        AppPreferences.init(context);
    }

    /**
     * A position of 0 makes a station that is not a favorite; any other value, -1 included, makes
     * a favorite. The stream URL is built from the name.
     */
    static Station station(String name, String country, String tags, int position) {
        Station station = new Station(name, "http://stream.example/" + name, position != 0);
        station.setCountryCode(country);
        station.tags = tags;
        station.sortPosition = position;
        return station;
    }

    static String names(List<Station> stations) {
        List<String> names = new ArrayList<>();
        for (Station station : stations) {
            names.add(station.name);
        }
        return names.toString();
    }

    /** The toolbar search under the country choice that the country dialog stores. */
    static String search(StationAdapter adapter, String country, String term) {
        // Stores the choice under the key the country dialog writes; filter("") then rebuilds
        // shownStations under it alone.
        AppPreferences.setString("PREF_KEY_COUNTRY_CODE", country);
        adapter.filter("");
        // An empty term skips the search, so only the country choice applies.
        if (!term.isEmpty()) {
            // Calling performFiltering and publishResults directly keeps the search on the test
            // thread; Filter.filter would run it on a worker thread.
            StationAdapter.StationFilter filter = adapter.new StationFilter();
            filter.publishResults(term, filter.performFiltering(term));
        }
        return names(adapter.shownStations);
    }

    @Test
    public void searchFoldsUmlautsAndCombinesWithTheCountryFilter() {
        // Radio München is tagged NoAds and Rock Antenne MusicOnly; Radio Bern has no country and
        // no tags.
        StationRepository.getInstance(context).stations = new ArrayList<>(Arrays.asList(
                station("Radio Bern", null, null, 0), station("Radio München", "DE", "NoAds", 0),
                station("Radio Zürich", "CH", null, 0), station("Rock Antenne", "DE", "MusicOnly", 0)));
        StationAdapter adapter = new StationAdapter(Robolectric.setupActivity(FragmentActivity.class));
        String all = "COUNTRY_CODE_SHOW_ALL";
        String adFree = "COUNTRY_CODE_SHOW_ONLY_NO_AD_STATIONS";
        // Both ue for ü and upper case match, so the search folds umlauts and ignores case.
        assertEquals("[Radio München]", search(adapter, all, "muenchen"));
        assertEquals("[Radio Zürich]", search(adapter, all, "ZUERICH"));
        // A hyphen in the term still matches the space in the name.
        assertEquals("[Radio München]", search(adapter, all, "Radio-Mün"));
        assertEquals("[Radio Bern, Radio München, Radio Zürich]", search(adapter, all, "radio"));
        // A country code and a term combine: only the German station whose name holds radio.
        assertEquals("[Radio München]", search(adapter, "DE", "radio"));
        assertEquals("[Radio München]", search(adapter, adFree, "radio"));
        // The ad-free choice lets through stations tagged NoAds as well as MusicOnly.
        assertEquals("[Radio München, Rock Antenne]", search(adapter, adFree, ""));
        assertEquals("[Radio Zürich]", search(adapter, "CH", ""));
        assertEquals("[Radio Bern, Radio München, Radio Zürich, Rock Antenne]", search(adapter, all, ""));
    }

    @Test
    public void extractTitleCleansStreamTitlesToArtistDashSong() {
        // A null in the third column means no title is shown. The rows cover plain words, ad and
        // news titles, a one-letter pair, trailing additions such as edits, years and feat.
        // credits, the station's name before or after the title, colon and von/bei phrasings, a
        // station whose titles come song first, and titles that must stay as they are.
        String[][] cases = { // station, stream title, what is shown (null: nothing)
                {"Radio X", "Angehalten", null},
                {"Radio X", "Werbung - Radio X", null},
                {"Radio X", "Nachrichten um 12 Uhr", null},
                {"Radio X", "A - B", null},
                {"Radio X", "Just a jingle", null},
                {"Radio X", "Artist - Song (Radio Edit)", "Artist - Song"},
                {"Radio X", "Artist - Song '85", "Artist - Song"},
                {"Radio X", "Artist - Song 1999", "Artist - Song"},
                {"Radio X", "Artist feat. Other - Song", "Artist - Song"},
                {"Radio Bob", "Radio Bob - Artist - Song", "Artist - Song"},
                {"Radio X", "Artist - Song | Radio X", "Artist - Song"},
                {"Radio X", "Artist - Song www.radiox.de", "Artist - Song"},
                {"Radio X", "Artist: Song", "Artist - Song"},
                {"Radio X", "Song von Artist bei Radio X", "Artist - Song"},
                {"Radio X", "\"Star Trek Credits\" von Jerry Goldsmith", "Jerry Goldsmith - Star Trek Credits"},
                {"ORF Radio Wien", "Song - Artist", "Artist - Song"},
                {"RTL", "Der Münchner im Himmel NEU von XAVIER NAIDOO jetzt bei RTL", "XAVIER NAIDOO - Der Münchner im Himmel NEU"},
                {"Radio X", "Coldplay - Xmas Song", "Coldplay - Xmas Song"},
                {"Radio X", "Artist - Odd 1", "Artist - Odd 1"},
                {"Radio X", "Red: dance", "Red - dance"},
        };
        // Collects every mismatch, so one failed run lists all wrong cases instead of stopping at
        // the first.
        StringBuilder wrong = new StringBuilder();
        for (String[] c : cases) {
            String shown = RadioDialogs.extractTitle(context, c[1], c[0]);
            // A null expectation passes only when nothing is shown; otherwise the text must match
            // exactly.
            if (c[2] == null ? shown != null : !c[2].equals(shown)) {
                wrong.append(c[1]).append(" -> ").append(shown).append('\n');
            }
        }
        assertEquals("", wrong.toString());
    }

    @Test
    public void stationInputNeedsANameAndAnHttpStreamUrl() {
        String noName = context.getString(R.string.ToastMessageStationNameEmpty);
        assertEquals(noName, RadioDialogs.getStationInputError(context, "", "http://stream.example/x"));
        assertEquals(noName, RadioDialogs.getStationInputError(context, "", ""));
        // An empty URL, a bare scheme, an ftp URL and one with no scheme all get an error starting
        // with the URL message; startsWith allows for more text after it.
        for (String url : new String[] {"", "http://", "ftp://stream.example/x", "stream.example/x"}) {
            assertTrue(RadioDialogs.getStationInputError(context, "Mein Sender", url)
                    .startsWith(context.getString(R.string.ToastMessageStreamUrlNotCorrect)));
        }
        // With a name and an https URL the check passes and returns null.
        assertNull(RadioDialogs.getStationInputError(context, "Mein Sender", "https://stream.example/x"));
    }

    @Test
    public void favoritesFollowTheirSavedPositionsThenTheUnplacedOnes() {
        // Positions 3, -1, 1, 0 and 2: three placed favorites out of order, one unplaced favorite
        // and one station that is not a favorite.
        ArrayList<Station> ordered = StationRepository.orderFavorites(new ArrayList<>(Arrays.asList(station("C", null, null, 3),
                station("Unplaced", null, null, -1), station("A", null, null, 1), station("No favorite", null, null, 0),
                station("B", null, null, 2))));
        // Placed favorites come in ascending position, the unplaced one follows and the
        // non-favorite is dropped.
        assertEquals("[A, B, C, Unplaced]", names(ordered));
        // The unplaced favorite is given the next position after the highest, 3, so 4.
        assertEquals(4, ordered.get(3).sortPosition);
        // two favorites on one position are equal to the sort, either way round
        assertEquals(0, new StationOrderComparator().compare(station("X", null, null, 2), station("Y", null, null, 2)));
    }
}
