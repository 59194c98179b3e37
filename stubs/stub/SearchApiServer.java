package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands for the web services the song lookups call, all on one HTTPS server on port 443 (certificate
 * target/stub-tls.p12): the Genius search (api.genius.com/search), the Discogs database search
 * (api.discogs.com/database/search) and the cover images their answers name (img.discogs.com/images/NAME.png,
 * a plain square whose colour comes from NAME; names with "missing" answer 404). Answers come from a small
 * catalogue of songs.
 */
public class SearchApiServer {
    /** artist, title, year, what Genius has: "art" (a cover), "" (its default cover), "annotated" (no lyrics page). */
    static final String[][] SONGS = {
            {"Queen", "Bohemian Rhapsody", "1975", "art"},
            {"Nena", "99 Luftballons", "1983", ""},
            {"The Beatles", "Let It Be", "1970", "art"},
            {"Falco", "Rock Me Amadeus", "1985", "art"},
            {"Simon & Garfunkel", "Mrs. Robinson", "1968", "annotated"},
    };
    /** Each request's path and decoded query, paging and tokens left out. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** While set, Discogs answers wait for it to open. */
    public volatile CountDownLatch discogsGate;
    private final HttpsServer server;

    public SearchApiServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub-tls.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** The colour of the image a cover URL names. */
    public static int color(String url) {
        return 0xFF000000 | (url.substring(url.lastIndexOf('/') + 1).hashCode() & 0xFFFFFF);
    }

    static String norm(String text) {
        return text.toLowerCase().replaceAll("[^a-z0-9]+", " ").trim().replaceFirst("^the ", "");
    }

    static String slug(String[] song) {
        return norm(song[0] + " " + song[1]).replace(' ', '-');
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String raw = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        // Tokens are only stripped from the log and are not checked, so a request without
        // credentials is answered, unlike the real Genius and Discogs APIs, which refuse
        // unauthenticated searches.
        requests.add(raw == null ? path : path + "?" + URLDecoder.decode(raw, StandardCharsets.UTF_8)
                .replaceAll("&(page|per_page|token|access_token)=[^&]*", ""));
        byte[] body = null;
        try {
            if (path.equals("/search")) {
                body = genius(params.get("q"), Integer.parseInt(params.get("per_page"))).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/database/search")) {
                CountDownLatch gate = discogsGate;
                if (gate != null) gate.await(10, TimeUnit.SECONDS);
                body = discogs(params.get("artist"), params.get("track")).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/images/") && !path.contains("missing")) {
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, color(path));
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                body = png.toByteArray();
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    /** Songs whose title the query names, those whose artist it names too first. */
    private JSONObject genius(String query, int perPage) throws Exception {
        JSONArray hits = new JSONArray();
        String q = " " + norm(query) + " ";
        for (int pass = 0; pass < 2; pass++) {
            for (String[] song : SONGS) {
                boolean artist = q.contains(" " + norm(song[0]) + " ");
                if (q.contains(" " + norm(song[1]) + " ") && artist == (pass == 0) && hits.length() < perPage) {
                    String url = "https://genius.com/" + (song[3].equals("annotated") ? "annotated/" : "") + slug(song) + "-lyrics";
                    String art = song[3].equals("art") ? "https://img.discogs.com/images/" + slug(song) + ".png"
                            : "https://assets.genius.com/images/default_cover_image.png";
                    hits.put(new JSONObject().put("result", new JSONObject().put("url", url).put("song_art_image_url", art)));
                }
            }
        }
        return new JSONObject().put("response", new JSONObject().put("hits", hits));
    }

    /** The releases of the song with this artist and track: a single, a promo the year before, a more owned LP and a late reissue. */
    private JSONObject discogs(String artist, String track) throws Exception {
        JSONArray results = new JSONArray();
        for (String[] song : SONGS) {
            if (norm(song[0]).equals(norm(artist)) && norm(song[1]).equals(norm(track))) {
                int year = Integer.parseInt(song[2]);
                results.put(release(year, 100, "single", song, "Vinyl", "7\""))
                        .put(release(year - 1, 5, "promo", song, "Vinyl", "Promo"))
                        .put(release(year, 900, "lp", song, "Vinyl", "LP"))
                        .put(release(year + 15, 50, "reissue", song, "CD", "Reissue"));
            }
        }
        // The pagination object holds only the item count and page parameters are ignored, so
        // every match comes on one page; the real Discogs API also reports page, pages and
        // per_page.
        return new JSONObject().put("pagination", new JSONObject().put("items", results.length())).put("results", results);
    }

    private static JSONObject release(int year, int have, String kind, String[] song, String... format) throws Exception {
        return new JSONObject().put("year", String.valueOf(year)).put("community", new JSONObject().put("have", have))
                .put("format", new JSONArray(format)).put("cover_image", "https://img.discogs.com/images/" + slug(song) + "-" + kind + ".png");
    }

    public void stop() {
        server.stop(0);
    }
}
