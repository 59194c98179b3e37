/*
 * Answers on loopback port 80 with a plain-text settings file naming the list version and, at
 * /abc.def, a zip4j archive of the stations joined by newlines; each requested path is logged.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands for the station list server http://stations.example (port 80): /settings.txt names the
 * list's version, /abc.def is the station list it holds, packed by zip4j as the app's list file.
 */
public class StationListServer {
    public int version;
    public String[] stations;
    /** When set, /abc.def answers 404. */
    public boolean broken;
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public StationListServer(int version, String... stations) throws IOException {
        this.version = version;
        this.stations = stations;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        byte[] body = null;
        if (path.equals("/settings.txt")) {
            body = ("app_version=149=app_version\nlist_of_stations=" + version + "=list_of_stations\n").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/abc.def") && !broken) {
            body = zip();
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    private byte[] zip() throws IOException {
        File file = File.createTempFile("stations", ".zip");
        file.delete();
        ZipParameters parameters = new ZipParameters();
        parameters.setFileNameInZip("stations.txt");
        try (ZipFile zip = new ZipFile(file)) {
            zip.addStream(new ByteArrayInputStream(String.join("\n", stations).getBytes(StandardCharsets.UTF_8)), parameters);
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }

    public void stop() {
        server.stop(0);
    }
}
