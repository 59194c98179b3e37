/*
 * Runs a MusicService under Robolectric, with native graphics, against SearchApiServer, which
 * records every request path in api.requests and serves images whose centre pixel has the colour
 * SearchApiServer.color gives for their name. setUp resets the static singletons, starts the
 * server, builds the service with station Eins and reports a playing state, so later title changes
 * start song lookups. The helpers read the year from DISPLAY_DESCRIPTION, the cover from
 * DISPLAY_ICON and the lyrics URL from preferences. Because lookups finish asynchronously, each
 * test polls with waitFor. tearDown stops the server, the Volley queue and Glide so that nothing
 * carries over into the next test.
 */
package com.av.android.radionator;

import static com.av.android.radionator.StationListUpdateTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.CountDownLatch;

import app.player.AppPreferences;
import app.player.Station;
import app.player.StationRepository;
import network.RequestQueueSingleton;
import stub.SearchApiServer;

/** The song lookups and the covers of a playing MusicService, against the search API stub. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SongLookupTest {
    /**
     * Requests for images under this prefix show up in api.requests as /images/<name>, as the
     * stream-cover test checks.
     */
    private static final String IMAGES = "https://img.discogs.com/images/";
    private Context context;
    private SearchApiServer api;
    private MusicService service;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppPreferences.prefs = null;
        StationRepository.instance = null;
        RequestQueueSingleton.instance = null;
        AppPreferences.init(context);
        api = new SearchApiServer();
        service = Robolectric.buildService(MusicService.class).create().get();
        service.currentStation = Station.parseStation("name=Eins=name hqstream=http://radio.example/eins=hqstream");
        AppPreferences.setString("LastStationName", "Eins");
        // Playing at position 0 with speed 1; the service has to see a playing state before it
        // handles titles.
        service.playerCallback.onPlaybackStateChanged(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1).build(), null);
    }

    @After
    public void tearDown() {
        api.stop();
        // The queue is stopped only if some test created the singleton.
        if (RequestQueueSingleton.instance != null) RequestQueueSingleton.requestQueue.stop();
        Glide.tearDown();
    }

    private void title(String title) {
        service.playerCallback.onTitleChanged(title, null);
    }

    private String year() {
        return service.metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION);
    }

    private static boolean shows(Bitmap bitmap, String image) {
        // Compares only the centre pixel with the colour the server drew for that image; a null
        // bitmap never matches.
        return bitmap != null && bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == SearchApiServer.color(image);
    }

    private boolean coverShows(String image) {
        return shows(service.metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON), image);
    }

    private String lyricsUrl() {
        return AppPreferences.getString("PREF_KEY_LYRICS_URL", null);
    }

    @Test
    public void titleFindsLyricsCoverAndYear() throws Exception {
        title("Queen - Bohemian Rhapsody");
        waitFor(() -> "1975".equals(year()) && coverShows("queen-bohemian-rhapsody.png"));
        assertEquals("https://genius.com/queen-bohemian-rhapsody-lyrics", lyricsUrl());
        assertTrue(shows(MusicService.lastCover, "queen-bohemian-rhapsody.png"));
    }

    @Test
    public void withoutGeniusCoverDiscogsGivesOneAfterSwappedRetry() throws Exception {
        title("99 Luftballons - Nena");
        waitFor(() -> "1983".equals(year()) && coverShows("nena-99-luftballons-lp.png"));
        assertEquals("https://genius.com/nena-99-luftballons-lyrics", lyricsUrl());
        // The first three requests in order: the lower-cased Genius search, then Discogs with
        // artist and track as written, then the same with artist and track swapped, which finds
        // the cover.
        assertEquals("[/search?q=99 luftballons - nena, /database/search?artist=99 luftballons&track=nena, "
                + "/database/search?artist=nena&track=99 luftballons]", api.requests.subList(0, 3).toString());
    }

    @Test
    public void newerTitlesWaitTheirTurn() throws Exception {
        // The gate holds Discogs answers, so the first lookup stays busy while two more titles
        // arrive.
        api.discogsGate = new CountDownLatch(1);
        title("Queen - Bohemian Rhapsody");
        waitFor(() -> service.coverSource.busy);
        title("Falco - Rock Me Amadeus");
        title("The Beatles - Let It Be");
        waitFor(() -> !service.coverSource.pendingQuery.isEmpty());
        api.discogsGate.countDown();
        // Only the newest waiting title, Let It Be (1970), is looked up after the gate opens;
        // Falco is skipped.
        waitFor(() -> "1970".equals(year()) && "https://genius.com/beatles-let-it-be-lyrics".equals(lyricsUrl()));

        // when the search in flight fails, the waiting title is the one looked up next
        api.stop();
        DiscogsSearch search = new DiscogsSearch(context);
        search.search("Queen - Bohemian Rhapsody", null, null);
        search.search("Falco - Rock Me Amadeus", null, null);
        waitFor(() -> !search.busy);
        assertEquals("Falco - Rock Me Amadeus", search.cache.query);
    }

    @Test
    public void noCoverTagAndSuppressSettingStopTheSearch() {
        // The NoCover tag blocks the first title and the suppress setting blocks the second; the
        // title is still recorded, but no request is sent.
        service.currentStation.tags = "NoCover";
        title("Queen - Bohemian Rhapsody");
        service.currentStation.tags = null;
        AppPreferences.setBoolean("PREF_KEY_SUPPRESS_SONG_SEARCH", true);
        title("Falco - Rock Me Amadeus");
        assertEquals("Falco - Rock Me Amadeus", service.songTitle);
        assertFalse(service.songSearcher.busy);
        assertTrue(api.requests.isEmpty());
    }

    @Test
    public void stationLogoLoadsAndAFailedLoadGivesTheDefaultCover() throws Exception {
        Station station = new Station("Zwei", "http://radio.example/zwei", false);
        station.logoUrl = IMAGES + "logo-zwei.png";
        service.updateStation(station);
        waitFor(() -> shows(service.cover, "logo-zwei.png") && coverShows("logo-zwei.png"));

        station.logoUrl = IMAGES + "missing-logo.png";
        service.updateStation(station);
        waitFor(() -> service.cover != null);
        // A failed logo load leaves the no_cover_3 drawable as the cover, compared pixel by pixel
        // with sameAs.
        assertTrue(service.cover.sameAs(BitmapFactory.decodeResource(context.getResources(), R.drawable.no_cover_3)));
    }

    @Test
    public void streamCoverUrlIsLoadedBeforeTheLookupCover() throws Exception {
        // A cover URL that comes with the stream is shown in place of the lookup's cover, while
        // the year is still looked up; the lookup's own image is never requested.
        service.playerCallback.onTitleChanged("Queen - Bohemian Rhapsody", IMAGES + "stream-cover.png");
        waitFor(() -> "1975".equals(year()) && coverShows("stream-cover.png"));
        assertFalse(api.requests.contains("/images/queen-bohemian-rhapsody.png"));
    }

    @Test
    public void geniusQueryDropsAndAndAmpersandAndAnAnnotatedHitCountsAsNotFound() throws Exception {
        title("Simon & Garfunkel - Mrs. Robinson");
        waitFor(() -> "1968".equals(year()) && coverShows("simon-garfunkel-mrs-robinson-lp.png"));
        // No lyrics URL is stored, although year and cover are found.
        assertNull(lyricsUrl());
        // The "&" is removed, leaving a double space between its neighbours.
        assertEquals("/search?q=simon  garfunkel - mrs. robinson", api.requests.get(0));

        GeniusLyricsSearch search = new GeniusLyricsSearch(context);
        search.startSearch("Tom Petty and the Heartbreakers - Refugee");
        waitFor(() -> !search.busy);
        // The word "and" is removed the same way.
        assertTrue(api.requests.contains("/search?q=tom petty the heartbreakers - refugee"));
    }

    @Test
    public void discogsQueryDropsQuotesAndLeadingTheAndNamesOnlyPinkAsPNk() throws Exception {
        DiscogsSearch search = new DiscogsSearch(context);
        for (String query : new String[]{"The Beatles - Let It Be", "Pink - Don't Let Me Get Me", "Pink Floyd - Money"}) {
            search.search(query, null, null);
            waitFor(() -> !search.busy);
        }
        // "The" at the start and apostrophes are dropped, and Pink alone becomes p!nk while Pink
        // Floyd stays unchanged.
        assertTrue(api.requests.contains("/database/search?artist=beatles&track=let it be"));
        assertTrue(api.requests.contains("/database/search?artist=p!nk&track=dont let me get me"));
        assertTrue(api.requests.contains("/database/search?artist=pink floyd&track=money"));
    }
}
