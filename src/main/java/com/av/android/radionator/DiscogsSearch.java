/*
 * Looks up the release year and cover image for a "text - text" title through the Discogs database
 * search, with one request in flight at a time. search filters the title and either starts it or
 * queues it; startSearch serves the cached result or sends a Volley request; the response listener
 * picks one release and passes it to endSearch. endSearch stores the result, runs any queued
 * query, and otherwise updates the now-playing year, the notification and the cover through
 * MusicService. The busy, pendingQuery, retried and cancelled fields carry state between these
 * calls, and retrySearch allows one second attempt with the two halves of the title swapped.
 */
package com.av.android.radionator;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;

import network.RequestQueueSingleton;

import app.player.RadioDialogs;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscogsSearch {
    /**
     * Used for the unwanted-title check and to create the shared request queue; when null the
     * title check is skipped.
     */
    public Context context;

    public Response.Listener<JSONObject> jsonListener;
    public Response.ErrorListener errorListener;
    /**
     * Holds the last query sent and its result; endSearch stores null here when nothing was found.
     */
    public ReleaseCache cache;
    /**
     * An empty string means nothing is queued; a newer query replaces an older one.
     */
    public String pendingQuery;
    public boolean retried;
    /**
     * Set by startSearch once a request is sent and cleared at the end of endSearch.
     */
    public boolean busy;
    /**
     * When true, retrySearch stops and endSearch delivers nothing; search resets it.
     */
    public boolean cancelled;

    public ReleaseYearListener releaseYearListener;
    public CoverListener coverListener;

    /**
     * endSearch casts this to MusicService.ReleaseYearCallback, so callers pass that type.
     */
    public interface ReleaseYearListener {
    }

    /**
     * endSearch casts this to MusicService.CoverCallback, so callers pass that type.
     */
    public interface CoverListener {
    }

    public class ReleaseCache {
        public String query = "";
        public String coverUrl = "";
        public String releaseYear = "";
    }

    public void search(final String query, final ReleaseYearListener releaseYearListener, final CoverListener coverListener) {
        cancelled = false;
        // Titles matched by RadioDialogs.isUnwantedTitle are never sent out, and they leave a
        // running search alone.
        if (context != null && RadioDialogs.isUnwantedTitle(context, query)) {
            return;
        }
        // Null, empty and one- or two-character titles are ignored.
        if (query != null && !query.isEmpty() && query.length() >= 3) {
            // While busy, a repeat of the query in flight is dropped; any other query is queued
            // and later runs from endSearch with the listeners of the running search, which
            // endSearch keeps when it starts a queued query.
            if (busy) {
                if (query.equals(cache.query)) return;
                pendingQuery = query;
                return;
            }
            this.releaseYearListener = releaseYearListener;
            this.coverListener = coverListener;
            // Reset so that the first attempt uses the swapped order.
            retried = false;
            startSearch(query);
        }
    }

    public final void startSearch(final String query) {
        // The cache is used only on a first attempt: retrySearch passes cache.query, so without
        // the retried check a retry would just return the stored result.
        if (query.equals(cache.query) && !retried) {
            pendingQuery = "";
            endSearch(cache.releaseYear, cache.coverUrl); // cached data
            return;
        }

        busy = true;
        pendingQuery = "";
        // Set before the reply arrives so that the duplicate check in search sees the query in
        // flight.
        cache.query = query;

        // Drops quote and caret characters and turns slashes and commas into spaces, e.g. "AC/DC -
        // Back, Black" becomes "AC DC - Back  Black".
        String releaseQuery = query.replaceAll("'", "").replaceAll("´", "").replaceAll("`", "").replaceAll("\\^", "").replaceAll("/", " ").replaceAll(",", " ").replaceAll("'s", "s").replaceAll("'t", "t");
        if (!releaseQuery.toLowerCase().contains("p!nk")) releaseQuery = releaseQuery.replaceAll("p!nk", "pnk");

        // The greedy first group splits at the last separator surrounded by spaces: "A - B - C"
        // gives "A - B" and "C".
        Pattern pattern = Pattern.compile("(.+) [-|˗:] (.+)");
        Matcher matcher = pattern.matcher(releaseQuery);

        if (matcher.matches()) {
            String searchTrack = matcher.group(1).toLowerCase();
            String searchArtist = matcher.group(2).toLowerCase();
            // The "pink" and "pnk" forms and the leading "the " are handled only for the text
            // before the separator.
            if (searchTrack.equals("pink") || searchTrack.equals("pnk")) searchTrack = "p!nk";
            if (searchTrack.startsWith("the ")) searchTrack = searchTrack.replaceFirst("the ", "");
            // first try: artist before the separator, retry: artist after it
            if (!retried) {
                String temp;
                temp = searchTrack;
                searchTrack = searchArtist;
                searchArtist = temp;
            }
            String URL = "https://api.discogs.com/database/search?";
            URL += "artist=" + Uri.encode(searchArtist);
            URL += "&track=" + Uri.encode(searchTrack);
            URL += "&per_page=20";
            URL += "&token=YOUR_DISCOGS_TOKEN";
            JsonObjectRequest jsonRequest = new JsonObjectRequest(URL, null, jsonListener, errorListener);
            // Creates the shared queue on first use with this object's context.
            if (RequestQueueSingleton.instance == null)
                RequestQueueSingleton.instance = new RequestQueueSingleton(context);
            RequestQueueSingleton.requestQueue.add(jsonRequest);
        } else {
            // A title with no separator ends at once with no data, which also starts any queued
            // query.
            endSearch(null, null);
        }
    }

    /**
     * The result is cached even when null; a queued query takes priority, so this result is not
     * delivered and the listeners stay set for the queued search.
     */
    public final void endSearch(final String releaseYear, final String coverUrl) {
        cache.releaseYear = releaseYear;
        cache.coverUrl = coverUrl;

        if (!pendingQuery.isEmpty()) {
            startSearch(pendingQuery);
            return;
        }

        if (!cancelled) {
            // The year is shown only while playback is playing: it updates the now-playing line
            // and re-posts the notification with the service's current metadata and state.
            if (releaseYearListener != null && releaseYear != null && !releaseYear.isEmpty()) {
                MusicService.ReleaseYearCallback releaseYearCallback = (MusicService.ReleaseYearCallback) releaseYearListener;
                PlaybackStateCompat playbackState = releaseYearCallback.outer.playbackState;
                if (playbackState != null && playbackState.getState() == PlaybackStateCompat.STATE_PLAYING && !releaseYear.isEmpty()) {
                    MusicService.PlayerCallback playerCallback = releaseYearCallback.outer.playerCallback;
                    playerCallback.updateNowPlaying(releaseYearCallback.outer.playingTrack, releaseYear);
                    MusicService service = releaseYearCallback.outer;
                    service.notificationHelper.showNotification(service.metadata, service.playbackState, service.getSessionToken());
                }
            }
            // The cover is loaded only for URLs that start with "http".
            if (coverListener != null && coverUrl != null && !coverUrl.isEmpty() && coverUrl.startsWith("http")) {
                MusicService.CoverCallback coverCallback = (MusicService.CoverCallback) coverListener;
                if (!coverUrl.isEmpty())
                    coverCallback.outer.coverLoader.loadCover(coverCallback.outer.coverLoader, coverUrl);
            }
        }

        // Cleared so that a later response for another search does not reach these listeners.
        releaseYearListener = null;
        coverListener = null;
        busy = false;
    }

    public DiscogsSearch(Context context) {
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
                        // Zero matches lead to one retry with the halves of the title swapped.
                        int total = response.getJSONObject("pagination").getInt("items");
                        if (total == 0) {
                            retrySearch();
                            return;
                        }
                        String bestCoverUrl = "";
                        String bestReleaseYear = "";
                        try {
                            JSONArray results = response.getJSONArray("results");
                            int itemCount = results.length();
                            // With 2 to 9 results the last one is skipped; with 1 or 10 and more
                            // all are checked, e.g. 5 results checks indices 0 to 3.
                            if (itemCount < 10 && itemCount > 1) itemCount--;
                            int bestPopularity = 0;
                            // Starts high so that the first entry with a numeric year is always
                            // accepted.
                            int bestYear = 200000;
                            int popularity;
                            int year;
                            for (int i = 0; i < itemCount; i++) {
                                try {
                                    JSONObject res = results.getJSONObject(i);
                                    // An entry with a missing or non-numeric year is skipped by
                                    // the catch below; a missing community.have counts as 0.
                                    String releaseYear = res.getString("year");
                                    year = Integer.parseInt(releaseYear);
                                    popularity = 0;
                                    try {
                                        popularity = Integer.parseInt(res.getJSONObject("community").getString("have"));
                                    } catch (Exception e) {
                                    }
                                    boolean unwantedFormat = false;
                                    try {
                                        JSONArray format = res.getJSONArray("format");
                                        for (int j = 0; j < format.length(); j++) {
                                            try {
                                                String formatText = format.getString(j);
                                                if (formatText.contains("Promo") || formatText.contains("Reissue") || formatText.contains("Unofficial")) {
                                                    unwantedFormat = true;
                                                    break;
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                    // prefer the earliest release; within a year of it, the one owned by more users
                                    if ((i > 0 && itemCount > 1 && unwantedFormat) || !(year < bestYear - 1 || (year >= bestYear - 1 && year <= bestYear + 1 && popularity > bestPopularity)))
                                        continue;
                                    // Reached only for accepted entries. With best 1985 owned by
                                    // 100 users, a 1984 entry owned by 50 is rejected, one owned
                                    // by 150 replaces it, and any 1983 entry replaces it. After
                                    // the first entry, Promo, Reissue and Unofficial formats are
                                    // skipped when more than one result is checked.
                                    bestYear = year;
                                    try {
                                        // Without a cover_image field the previous cover is kept,
                                        // so the year and cover can come from different entries.
                                        bestCoverUrl = res.getString("cover_image");
                                    } catch (Exception e) {
                                    }
                                    bestReleaseYear = releaseYear;
                                    bestPopularity = popularity;
                                } catch (Exception e) {
                                }
                            }
                        } catch (Exception e) {
                        }
                        // A spacer image leads to a retry; when no entry was accepted, empty
                        // strings are passed and endSearch delivers nothing.
                        if (!bestCoverUrl.equals("https://img.discogs.com/images/spacer.gif")) {
                            endSearch(bestReleaseYear, bestCoverUrl);
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
                // Reached for a null response, a parse failure or a spacer cover.
                retrySearch();
            }
        };
        this.errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors get the same single retry.
                retrySearch();
            }
        };
        this.context = context;
        // The code compares pendingQuery with isEmpty, so it starts as an empty string and not
        // null.
        this.pendingQuery = "";
        this.cache = new ReleaseCache();
        this.cancelled = false;
    }

    /**
     * Allows one retry per search; the second failure ends it with no data. With a newer query
     * waiting there is no retry: ending the search starts that query.
     */
    public final void retrySearch() {
        // A cancelled search stops here without calling endSearch.
        if (cancelled) return;
        if (retried || !pendingQuery.isEmpty()) endSearch(null, null);
        else {
            // The retry skips the cache and swaps which half of the title is sent as the artist.
            retried = true;
            startSearch(cache.query);
        }
    }
}
