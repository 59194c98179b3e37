package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands for an internet radio station's streaming server (Icecast/Shoutcast style) on this
 * machine's loopback: /stream sends an endless MP3 stream (silent MPEG-1 Layer III frames,
 * 128 kbit/s, 44.1 kHz, mono), with ICY metadata (icy-metaint, StreamTitle) from its own title
 * list when the request asks for it (Icy-MetaData: 1); /stream.m3u and /stream.pls are playlists
 * pointing at it, /redirect is one redirect to it, /missing answers 404 and /page is an HTML page
 * (no stream). A query string is ignored. The app's station list names it as
 * http://radio.example:PORT/... (the run's hosts file points radio.example at 127.0.0.1).
 */
public class StreamServer {
    public static final int METAINT = 8000;
    /** Metadata blocks (METAINT bytes of audio each, half a second) per title before the next one. */
    public static final int BLOCKS_PER_TITLE = 4;

    /** Titles sent in turn, the last one stays; an entry holding "StreamTitle=" is sent as raw metadata. */
    public volatile List<String> titles = Arrays.asList("Artist One - Song One", "Artist Two - Song Two");
    /** Paths asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Metadata blocks after which /stream ends, as a station's server that drops the listener. */
    public volatile int blocksPerStream = Integer.MAX_VALUE;
    /** As a station server does: after a burst of 8 blocks on connect, one block per half second (the bit rate). */
    public volatile boolean realTime;
    private final ServerSocket socket;
    private static final byte[] FRAME = new byte[417];

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC0;
    }

    public StreamServer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    Thread worker = new Thread(() -> serve(client));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String url(String path) {
        return "http://radio.example:" + socket.getLocalPort() + path;
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            String path = in.readLine().split(" ")[1].split("\\?")[0];
            requests.add(path);
            boolean icy = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                icy |= line.equalsIgnoreCase("Icy-MetaData: 1");
            }
            OutputStream out = c.getOutputStream();
            switch (path) {
                case "/stream":
                    stream(out, icy);
                    break;
                case "/stream.m3u":
                    text(out, "200 OK", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Stub\n" + url("/stream") + "\n");
                    break;
                case "/stream.pls":
                    text(out, "200 OK", "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + url("/stream") + "\n");
                    break;
                case "/redirect":
                    out.write(("HTTP/1.1 302 Found\r\nLocation: " + url("/stream") + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    break;
                case "/page":
                    text(out, "200 OK", "text/html", "<html><body>Kein Stream</body></html>");
                    break;
                default:
                    text(out, "404 Not Found", "text/plain", "not found");
            }
            out.flush();
        } catch (IOException | RuntimeException closedByClient) {
            // the player went away
        }
    }

    private static void text(OutputStream out, String status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
    }

    private void stream(OutputStream out, boolean icy) throws IOException {
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: 128\r\nicy-name: Stub Radio\r\n"
                + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        byte[] audio = new byte[METAINT];
        long position = 0;
        String sent = null;
        for (int block = 0; block < blocksPerStream; block++) {
            if (realTime && block >= 8) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
            for (int i = 0; i < METAINT; i++, position++) {
                audio[i] = FRAME[(int) (position % FRAME.length)];
            }
            out.write(audio);
            if (!icy) {
                continue;
            }
            List<String> list = titles;
            String title = list.get(Math.min(block / BLOCKS_PER_TITLE, list.size() - 1));
            if (title.equals(sent)) {
                out.write(0);
                continue;
            }
            sent = title;
            String meta = title.contains("StreamTitle=") ? title : "StreamTitle='" + title + "';";
            byte[] text = meta.getBytes(StandardCharsets.UTF_8);
            int blocks = (text.length + 15) / 16;
            out.write(blocks);
            out.write(Arrays.copyOf(text, blocks * 16));
        }
    }
}
