// Starts the stand-ins for the app's three servers (ConfigServer, GameServer, ProfileServer) on
// 127.0.0.1 and points the app's settings puzzle.config.url, puzzle.game.url, puzzle.profile.url at them.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.function.Function;

public class Servers {
    public final String configUrl, gameUrl, profileUrl;
    private final HttpServer[] servers;

    private Servers(HttpServer... servers) {
        this.servers = servers;
        configUrl = url(servers[0]);
        gameUrl = url(servers[1]);
        profileUrl = url(servers[2]);
    }

    public static Servers start() throws IOException {
        Servers s = new Servers(serve(new ConfigServer()), serve(new GameServer()), serve(new ProfileServer()));
        System.setProperty("puzzle.config.url", s.configUrl);
        System.setProperty("puzzle.game.url", s.gameUrl);
        System.setProperty("puzzle.profile.url", s.profileUrl);
        return s;
    }

    public void stop() {
        for (HttpServer server : servers) server.stop(0);
    }

    private static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app/";
    }

    /** Answers each POSTed Java-serialized map with the serialized map the handler gives, or 400 for null. */
    @SuppressWarnings("unchecked")
    private static HttpServer serve(Function<Map<String, Object>, Map<String, Object>> handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Map<String, Object> answer = null;
            try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
                answer = handler.apply((Map<String, Object>) in.readObject());
            } catch (Exception e) {
                e.printStackTrace();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (answer != null) {
                try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                    out.writeObject(answer);
                }
            }
            exchange.sendResponseHeaders(answer != null ? 200 : 400, answer != null ? bytes.size() : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                bytes.writeTo(out);
            }
        });
        server.start();
        return server;
    }

    /** Runs the three stand-ins until killed. */
    public static void main(String[] args) throws IOException {
        Servers s = start();
        System.out.println("config " + s.configUrl + "\ngame " + s.gameUrl + "\nprofile " + s.profileUrl);
    }
}
