/*
 * Looks up a lyrics page URL and song art for a title through the Genius search API, asking only
 * for the top hit. startSearch clears the stored lyrics URL and then serves the cached result or
 * sends a Volley request; the response listener checks the hit against the query and calls
 * endSearch. endSearch saves the lyrics URL in AppPreferences, tells the listeners, and when a
 * cover is found loads it through MusicService and starts a Discogs search that fills in only the
 * release year. The busy and pendingQuery fields carry state between these calls in the same way
 * as the Discogs search.
 */
package com.av.android.radionator;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;

import network.RequestQueueSingleton;

import app.player.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeniusLyricsSearch {
    public Context context;

    public Response.Listener<JSONObject> jsonListener;
    public Response.ErrorListener errorListener;
    public LyricsCache cache;
    public String pendingQuery;
    /**
     * The normalized query that was sent, reused to check a hit against its URL.
     */
    public String lastQuery;
    public boolean busy;

    public LyricsListener lyricsListener;
    public CoverListener coverListener;

    public interface LyricsListener {
        void onLyricsFound(final String url);

        void onLyricsNotFound();
    }

    public interface CoverListener {
        void onCoverNotFound();
    }

    public class LyricsCache {
        public String query = "";
        public String coverUrl = "";
        public String lyricsUrl = "";
    }

    public final void startSearch(final String query) {
        // Cleared first so that no stale link stays stored while the search runs; endSearch writes
        // the new value.
        AppPreferences.setString("PREF_KEY_LYRICS_URL", null);
        // The cache is reused for any repeat of the query, and that includes a stored null result.
        if (query.equals(cache.query)) {
            pendingQuery = "";
            endSearch(cache.lyricsUrl, cache.coverUrl); // cached data
            return;
        }

        busy = true;
        pendingQuery = "";
        cache.query = query;
        // E.g. "Simon and Garfunkel & Friends" becomes "simon garfunkel  friends".
        lastQuery = query.toLowerCase().replaceAll(" and ", " ").replaceAll("&", "");

        String URL = "https://api.genius.com/search?q=";
        URL += Uri.encode(lastQuery);
        // Only the top hit is requested.
        URL += "&page=1&per_page=1";
        URL += "&access_token=YOUR_GENIUS_ACCESS_TOKEN";
        JsonObjectRequest jsonRequest = new JsonObjectRequest(URL, null, jsonListener, errorListener);
        if (RequestQueueSingleton.instance == null)
            RequestQueueSingleton.instance = new RequestQueueSingleton(context);
        RequestQueueSingleton.requestQueue.add(jsonRequest);
    }

    public final void endSearch(final String lyricsUrl, final String coverUrl) {
        cache.lyricsUrl = lyricsUrl;
        cache.coverUrl = coverUrl;

        if (!pendingQuery.isEmpty()) {
            startSearch(pendingQuery);
            return;
        }

        // URLs containing these strings count as no match for both lyrics and cover, and the
        // stored URL stays cleared.
        if (lyricsUrl != null && !lyricsUrl.isEmpty() && (lyricsUrl.contains("annotated") || lyricsUrl.contains("Vandalismus-schweinesonne"))) {
            if (lyricsListener != null)
                lyricsListener.onLyricsNotFound();
            if (coverListener != null)
                coverListener.onCoverNotFound();
        } else {
            // Only URLs that start with "http" are stored.
            if (lyricsUrl != null && !lyricsUrl.isEmpty() && lyricsUrl.startsWith("http"))
                AppPreferences.setString("PREF_KEY_LYRICS_URL", lyricsUrl);
            else
                AppPreferences.setString("PREF_KEY_LYRICS_URL", null);

            if (lyricsListener != null) {
                if (lyricsUrl != null && !lyricsUrl.isEmpty() && lyricsUrl.startsWith("http"))
                    lyricsListener.onLyricsFound(lyricsUrl);
                else lyricsListener.onLyricsNotFound();
            }
            if (coverListener != null) {
                // The default Genius art counts as no cover; a real cover is loaded and then a
                // Discogs search with no cover listener runs for the current title, so Discogs
                // adds only the release year.
                if (coverUrl != null && !coverUrl.isEmpty() && coverUrl.startsWith("http") && !coverUrl.contains("default_cover_image.png")) {
                    // The cast requires the cover listener to be a MusicService.LyricsCallback.
                    MusicService.LyricsCallback lyricsCallback = (MusicService.LyricsCallback) coverListener;
                    if (!coverUrl.isEmpty()) {
                        lyricsCallback.outer.coverLoader.loadCover(lyricsCallback.outer.coverLoader, coverUrl);
                        MusicService service = lyricsCallback.outer;
                        DiscogsSearch discogsSearch = service.coverSource;
                        String currentTitle = service.searchQuery;
                        DiscogsSearch.ReleaseYearListener releaseYearListener = service.releaseYearCallback;
                        discogsSearch.cancelled = false;
                        discogsSearch.search(currentTitle, releaseYearListener, null);
                    }
                } else
                    coverListener.onCoverNotFound();
            }
        }

        // Cleared so that a later response for another search does not reach these listeners.
        lyricsListener = null;
        coverListener = null;
        busy = false;
    }

    public GeniusLyricsSearch(final Context context) {
        this.jsonListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply that arrives while a newer query is waiting is discarded; endSearch then
                // starts that query.
                if (!pendingQuery.isEmpty()) {
                    endSearch(null, null);
                    return;
                }
                if (response != null) {
                    try {
                        JSONObject res = response.getJSONObject("response");
                        try {
                            JSONArray hits = res.getJSONArray("hits");
                            int hitCount = hits.length();
                            if (hitCount > 0) {
                                JSONObject hit = hits.getJSONObject(0);
                                try {
                                    JSONObject result = hit.getJSONObject("result");
                                    String lyricsUrl = result.getString("url");
                                    String coverUrl = result.getString("song_art_image_url");
                                    // A single hit is accepted without any check.
                                    if (hitCount == 1) {
                                        endSearch(lyricsUrl, coverUrl);
                                    } else {
                                        // Otherwise the query is turned into a slug that the hit
                                        // URL must contain: "queen - bohemian rhapsody" becomes
                                        // "queen-bohemian-rhapsody".
                                        String hitLower = lastQuery.toLowerCase().replaceAll("^\\s+", "").replaceAll("\\s+$", "").replaceAll(" -- ", " ").replaceAll(" - ", " ").replaceAll("`", " ");
                                        // "pink" and "p!nk" are both turned into "p-nk".
                                        if (hitLower.contains("pink")) hitLower = hitLower.replaceAll("pink", "p-nk");
                                        if (hitLower.contains("p!nk")) hitLower = hitLower.replaceAll("p!nk", "p-nk");
                                        hitLower = hitLower.replaceAll("!", " ").replaceAll("\\^", " ").replaceAll("/", " ").replaceAll(",", " ").replaceAll("'s", "s").replaceAll("'t", "t").replaceAll("'", "").replaceAll("\\+", "").replaceAll("\\.", "").replaceAll(" & ", " and ").replaceAll("&", "").replaceAll("ä", "a").replaceAll("ö", "o").replaceAll("ü", "u").replaceAll("ù", "u").replaceAll("é", "e").replaceAll("\\s+", "-");
                                        if (lyricsUrl.toLowerCase().contains(hitLower))
                                            endSearch(lyricsUrl, coverUrl);
                                        else endSearch(null, null);
                                    }
                                } catch (Exception e) {
                                    // A missing url or song_art_image_url field ends the search
                                    // with no result.
                                    endSearch(null, null);
                                }
                            } else endSearch(null, null);
                        } catch (Exception e) {
                            endSearch(null, null);
                        }
                    } catch (Exception e) {
                        endSearch(null, null);
                    }
                } else endSearch(null, null);
            }
        };
        this.errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors end the search with no retry.
                endSearch(null, null);
            }
        };
        this.context = context;
        this.pendingQuery = "";
        this.lastQuery = "";
        this.cache = new LyricsCache();
    }
}
