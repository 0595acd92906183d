/*
 * Plain stand-in for the WiFi speaker, a device that can't be had here: an HTTP server on
 * 127.0.0.1 (a free port) that takes GET /status, /play, /pause, /next and /previous, applies the
 * command to its tracks and answers its whole state as one JSON object.
 */
package speaker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Speaker {
    private final HttpServer server;
    private final String name;
    private final String source;
    private final String medium;
    private final int skiplimit;
    /** Each track is its title, artist and album art URI. */
    private final String[][] tracks;
    private int index;
    private String status;

    public Speaker(String name, String source, String medium, int skiplimit, String[]... tracks) throws IOException {
        this.name = name;
        this.source = source;
        this.medium = medium;
        this.skiplimit = skiplimit;
        this.tracks = tracks;
        status = tracks.length == 0 ? "NO_MEDIA_PRESENT" : "STOPPED";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String command : new String[]{"status", "play", "pause", "next", "previous"}) {
            server.createContext("/" + command, exchange -> answer(exchange, command));
        }
        server.start();
    }

    /** host:port, the value of the app's device_address setting. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JSONObject state() {
        String[] track = tracks.length == 0 ? new String[]{"", "", ""} : tracks[index];
        return new JSONObject(Map.of("name", name, "status", status, "source", source, "medium", medium,
                "skiplimit", skiplimit, "title", track[0], "artist", track[1], "albumArtURI", track[2]));
    }

    private synchronized void apply(String command) {
        if (tracks.length == 0 || command.equals("status")) return;
        if (command.equals("pause")) {
            status = "PAUSED_PLAYBACK";
            return;
        }
        if (command.equals("next")) index = (index + 1) % tracks.length;
        if (command.equals("previous")) index = (index + tracks.length - 1) % tracks.length;
        status = "PLAYING";
    }

    private void answer(HttpExchange exchange, String command) throws IOException {
        apply(command);
        byte[] body = state().toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
