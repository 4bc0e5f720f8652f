// Plumbing shared by the stand-ins for outside web services (Modrinth, CurseForge, GitHub).
package standin;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

final class StandInServer {
    interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    private StandInServer() {
    }

    /** Listens on localhost (port 0: a free one); an unanswered request gets 404. */
    static HttpServer start(int port, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
                send(exchange, 404, new byte[0]);
            } catch (IOException | RuntimeException e) {
                send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** A project's files, <project>/<loader>/<game version>/<file>, by path. */
    static List<Path> files(Path project) throws IOException {
        if (!Files.isDirectory(project)) {
            return List.of();
        }
        try (Stream<Path> walk = Files.walk(project)) {
            return walk.filter(path -> project.relativize(path).getNameCount() == 3 && Files.isRegularFile(path)).sorted().toList();
        }
    }

    static String base(HttpExchange exchange) {
        // Builds plain http URLs from the Host header; the real services use https.
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    static void json(HttpExchange exchange, JsonElement body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void file(HttpExchange exchange, Path file) throws IOException {
        if (Files.isRegularFile(file)) {
            send(exchange, 200, Files.readAllBytes(file));
        }
    }

    /** Only the first answer to an exchange is sent. */
    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        if (exchange.getResponseCode() == -1) {
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        }
    }
}
