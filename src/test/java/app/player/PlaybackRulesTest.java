/*
 * Checks StreamUrlResolver against the local StreamServer stub and RadioPlayer.cleanTitle on title
 * formats stations send. resolve calls doInBackground straight on the test thread, so each result,
 * a stream URL or an Error or Retry message, is compared at once.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

import stub.StreamServer;

/** The rules playback rests on: stream URL resolution against the stub, and stream title cleanup. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    static String resolve(String url) throws Exception {
        return new StreamUrlResolver(null).doInBackground(new URL(url));
    }

    @Test
    public void resolverFindsStreamInDirectPlaylistAndRedirectAndSortsErrors() throws Exception {
        StreamServer server = new StreamServer();
        try {
            String stream = server.url("/stream");
            assertEquals(stream, resolve(stream));
            // M3U and PLS playlists both resolve to the stream URL they list.
            assertEquals(stream, resolve(server.url("/stream.m3u")));
            assertEquals(stream, resolve(server.url("/stream.pls")));
            // A redirect resolves to its own URL, not to where it points.
            assertEquals(server.url("/redirect"), resolve(server.url("/redirect")));
            assertEquals("Error: 404", resolve(server.url("/missing")));
            assertEquals("Retry: no stream URL found for " + server.url("/page"), resolve(server.url("/page")));
            // Port 1 on this host gives a read failure, which is reported as a Retry.
            assertTrue(resolve("http://radio.example:1/stream").startsWith("Retry: error when reading stream"));
        } finally {
            // Stops the stub even when an assertion above fails.
            server.stop();
        }
    }

    @Test
    public void titleCleanupJoinsStationFormatsAndDecodesHtml() {
        assertEquals("", RadioPlayer.cleanTitle(" - "));
        assertEquals("", RadioPlayer.cleanTitle(null));
        assertEquals("Artist - Song", RadioPlayer.cleanTitle("Artist - text=\"Song\" song_spot=\"M\" length=\"00:03:00\""));
        // Tilde-separated fields with the song first and the artist second become Artist - Song.
        assertEquals("Artist - Song", RadioPlayer.cleanTitle("Song~Artist~Album~2020~~1~x"));
        assertEquals("Simon & Garfunkel - Mrs Robinson", RadioPlayer.cleanTitle("Simon &amp; Garfunkel - Mrs Robinson"));
    }
}
