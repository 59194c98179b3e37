/*
 * Resolves a radio station URL into a playable stream URL on an AsyncTask background thread.
 * doInBackground opens the URL and checks its response headers. It returns the URL itself when the
 * content type is playable audio or an icy-br header is present. Otherwise it follows one Location
 * redirect and repeats the same checks, or reads an M3U or PLS body to find the first entry. Every
 * outcome is a String. onPostExecute passes results starting with "http" to
 * ResolveCallback.onUrlResolved and everything else, including "Error:" and "Retry:" messages, to
 * onError.
 */
package app.player;

import android.os.AsyncTask;

import com.google.common.base.Preconditions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class StreamUrlResolver extends AsyncTask<URL, Integer, String> {

    /**
     * May be null, in which case onPostExecute drops the result.
     */
    public ResolveCallback listener = null;

    public interface ResolveCallback {
        void onUrlResolved(String url);
        void onError(String error);
    }

    public StreamUrlResolver(ResolveCallback listener) {
        super();
        this.listener = listener;
    }

    @Override
    public String doInBackground(URL... params) {
        String streamingUrl = null;

        URL url = params[0];
        // Only the first URL is used. A null URL makes Guava's checkNotNull throw
        // NullPointerException on the background thread.
        Preconditions.checkNotNull(url);

        if(url == null) {
            return "Error: url error: Url == null";
        }

        HttpURLConnection conn = null;
        try {
            // openConnection does not contact the server yet; the request goes out when the
            // headers are first read below. That is why setting the timeouts afterwards still
            // applies to this request.
            conn = (HttpURLConnection) url.openConnection();
            if(conn == null) {
                return "Error: Connection == null";
            }
        }
        catch (SocketTimeoutException e) {
            return "SocketTimeoutException";
        }
        catch (IOException e) {
            return "IOException";
        }
        // Both the connect timeout and the read timeout are 3000 ms, so a silent server ends the
        // attempt after about three seconds per step.
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(3000);
        Map<String,List<String>> headers = conn.getHeaderFields();
        Preconditions.checkNotNull(headers);
        if(headers == null) {
            conn.disconnect();
            return "Error: Headers == null";
        }
        // The status line is stored in the header map under the null key, so the map's text
        // contains "404 Not Found" when the server sends that reason phrase.
        if(headers.toString().contains("404 Not Found")) {
            conn.disconnect();
            return "Error: 404";
        }

        String contentType = null;
        // Only the first Content-Type value is checked.
        if(headers.containsKey("Content-Type")) {
            contentType = headers.get("Content-Type").get(0);
            if(isAudioContentType(contentType)) {
                conn.disconnect();
                return url.toString();
            }
            // An ASF response is treated as a format that cannot be played, and it returns an
            // error instead of being parsed.
            if(contentType.equals("video/x-ms-asf")) {
                conn.disconnect();
                return "Error: Streamformat wird nicht unterstützt";
            }
        }

        // An icy-br header, which is the bitrate header of ICY stream servers, marks the URL
        // itself as a stream.
        if(headers.containsKey("icy-br")) {
            conn.disconnect();
            return url.toString();
        }

        // Only a Location value starting with "http" is followed. HttpURLConnection already
        // follows same-protocol redirects by itself, so a Location header seen here typically
        // comes from a redirect it did not follow, such as http to https.
        String newUrl = headers.containsKey("Location") ? headers.get("Location").get(0) : null;
        if(newUrl != null && newUrl.startsWith("http")) {
            conn.disconnect();
            try {
                // A MalformedURLException is an IOException, so a bad Location value ends up here.
                url = new URL(newUrl);
            } catch (IOException err) {
                return "Error: connect(): Error with malformed URL. Ignoring this URL.";
            }
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
            }
            catch (SocketTimeoutException e) {
                return "openConnection(): SocketTimeoutException: ";
            }
            catch (IOException e) {
                return "openConnection(): IOException: ";
            }
            // The checks for the redirect target mirror the ones above: 404, audio content type,
            // ASF, then icy-br.
            headers = conn.getHeaderFields();
            Preconditions.checkNotNull(headers);
            if(headers == null) {
                conn.disconnect();
                return "Error: Headers == null";
            }
            if(headers.toString().contains("404 Not Found")) {
                conn.disconnect();
                return "Error: 404";
            }

            contentType = null;
            if(headers.containsKey("Content-Type")) {
                contentType = headers.get("Content-Type").get(0);
                if(isAudioContentType(contentType)) {
                    conn.disconnect();
                    return url.toString();
                }
                if(contentType.equals("video/x-ms-asf")) {
                    conn.disconnect();
                    return "Error: Streamformat wird nicht unterstützt";
                }
            }

            if(headers.containsKey("icy-br")) {
                conn.disconnect();
                return url.toString();
            }

            // A further redirection is handed back as the stream URL
            String nextUrl = headers.containsKey("Location") ? headers.get("Location").get(0) : null;
            if(nextUrl != null && nextUrl.startsWith("http")) {
                conn.disconnect();
                return nextUrl;
            }

            // The body is read only after the header checks have found no direct stream, and it is
            // parsed as a playlist chosen by content type or file extension.
            try {
                InputStream local_inputStream = new BufferedInputStream(conn.getInputStream());
                streamingUrl = extractStreamUrl(contentType, local_inputStream, url.toString());
                local_inputStream.close();
            }
            catch (IOException local_error)
            {
                return "Retry: error when reading stream: ";
            }finally {
                conn.disconnect();
            }

            // When extractStreamUrl returns an "Error:" or "Retry:" text, that text is returned
            // here and later reaches onError.
            if (streamingUrl != null)
                return streamingUrl;
            else
                return "Retry: no redirection found";
        }
        else { // No usable redirection in the response header: go through the inputstream
            // A 503 "Server limit reached" response is reported as a Retry without reading the
            // body.
            if(!headers.toString().contains("503 Server limit reached")) {
                try {
                    InputStream local_inputStream = new BufferedInputStream(conn.getInputStream());
                    streamingUrl = extractStreamUrl(contentType, local_inputStream, url.toString());
                    local_inputStream.close();
                }
                catch (IOException local_error)
                {
                    // HttpURLConnection.getInputStream throws FileNotFoundException for a 404
                    // response, so that case gets its own error text.
                    if(local_error.toString().contains("FileNotFoundException")) {
                        return "Error: File not found.";
                    }
                    return "Retry: error when reading stream: " + url.toString();
                }finally {
                    conn.disconnect();
                }

                if (streamingUrl != null) {
                    return streamingUrl;
                }
            }
            else {
                conn.disconnect();
                return "Retry: Server limit reached for " + url.toString();
            }
        }

        // Reached when the body was read but yielded no URL, or when no branch above returned.
        return "Retry: no stream URL found for " + url.toString();
    }

    /**
     * Only exact matches count, apart from "audio/aacp" with a charset parameter. For example,
     * "audio/mpeg; charset=utf-8" does not match. The HLS playlist type
     * application/vnd.apple.mpegurl counts as playable. A null contentType would throw, but
     * callers only pass a value read from the headers.
     */
    public final boolean isAudioContentType(String contentType) {
        return contentType.equals("audio/mpeg") ||
                contentType.equals("audio/aacp") ||
                contentType.startsWith("audio/aacp; charset=") ||
                contentType.equals("audio/aac") ||
                contentType.equals("application/ogg") ||
                contentType.equals("audio/ogg") ||
                contentType.equals("application/vnd.apple.mpegurl");
    }

    @Override
    public void onPostExecute(String result) {

        // A null result becomes a generic Retry message, so the listener always receives some
        // callback.
        if(result == null) {
            result = "Retry: Generic error";
        }

        if(listener != null) {
            if(result.startsWith("http"))
                listener.onUrlResolved(result);
            else
                listener.onError(result);
        }
    }

    public final String extractStreamUrl(String contentType, InputStream local_inputStream, String initialUrlString) {
        String streamingUrl = null;

        if (contentType != null && (contentType.contains("audio/x-mpegurl") || contentType.contains("audio/mpegurl")
                || contentType.contains("audio/playlist") || initialUrlString.endsWith(".m3u"))) {
            streamingUrl = readM3uFormat(local_inputStream);
        } else if (contentType != null && ((contentType.contains("pls")) || (initialUrlString.endsWith(".pls")))) {
            streamingUrl = readPlsFormat(local_inputStream);
        } else {
            return "Retry: no stream URL found for " + initialUrlString;
        }

        if(streamingUrl != null && streamingUrl.endsWith(".ts")){
            streamingUrl = "Error: ts Format nicht unterstützt.";
        }
        return streamingUrl;
    }

    /**
     * Returns the first line that starts with "http", skipping lines such as "#EXTINF" comments.
     * Lines are not trimmed, so a URL with leading spaces is not found. When no line matches or
     * reading fails, it returns an "Error:" text rather than null. Closing the reader also closes
     * the stream it wraps.
     */
    private String readM3uFormat(InputStream inputStream) {
        String streamingUrl = null;
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String currentLine;
            while ((currentLine = reader.readLine()) != null) {
                if (currentLine.startsWith("http")) {
                    streamingUrl = currentLine;
                    break;
                }
            }
            if(streamingUrl == null){
                streamingUrl = "Error: readM3uFormat(): Kein gültigen Eintrag gefunden";
            }
        }
        catch (IOException e)
        {
            streamingUrl = "Error: readM3uFormat(): Error: ";
        }
        finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                }
        }

        return streamingUrl;
    }

    private String readPlsFormat(InputStream inputStream) {
        String streamingUrl = null;
        BufferedReader reader = null;

        try{
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String currentLine;
            // Take the first "File1=" entry or the first line that is a URL
            while ((currentLine = reader.readLine()) != null) {
                if (currentLine.startsWith("File1=")) {
                    streamingUrl = currentLine.replace("File1=", "");
                    break;
                }
                if (currentLine.startsWith("http")) {
                    streamingUrl = currentLine;
                    break;
                }
            }

            if(streamingUrl == null){
                streamingUrl = "Error: readPlsFormat(): Kein gültigen Eintrag gefunden";
            }
        }
        catch (IOException e)
        {
            streamingUrl = "Error: readPlsFormat(): Error: ";
        }
        finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                }
        }

        return streamingUrl;
    }
}
