// Stand-in for Modrinth's API: GET /v2/project/{id}/version?loaders=[..]&game_versions=[..] and the files it names.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Answers from a folder: <folder>/<project>/<loader>/<game version>/<file> is one version with
 * that one primary file, published when the file was last modified. Files are served under /files/.
 * Run: java -cp <classes and gson> standin.ModrinthStandIn <folder> <port>
 */
public final class ModrinthStandIn {
    private ModrinthStandIn() {
    }

    public static HttpServer start(Path folder, int port) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        return StandInServer.start(port, exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            if (parts.length == 5 && parts[1].equals("v2") && parts[2].equals("project") && parts[4].equals("version")) {
                versions(exchange, root, parts[3]);
            } else if (parts.length > 2 && parts[1].equals("files")) {
                StandInServer.file(exchange, root.resolve(exchange.getRequestURI().getPath().substring("/files/".length())));
            }
        });
    }

    private static void versions(HttpExchange exchange, Path root, String project) throws IOException {
        if (!Files.isDirectory(root.resolve(project))) {
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        JsonArray versions = new JsonArray();
        for (Path file : StandInServer.files(root.resolve(project))) {
            String loader = file.getParent().getParent().getFileName().toString();
            String gameVersion = file.getParent().getFileName().toString();
            if (!accepts(query, "loaders", loader) || !accepts(query, "game_versions", gameVersion)) {
                continue;
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("url", StandInServer.base(exchange) + "/files/" + root.relativize(file).toString().replace('\\', '/'));
            entry.addProperty("primary", true);
            // A version holds only date_published and files here; Modrinth's also carry id,
            // version_number, loaders and game_versions, among others.
            JsonObject version = new JsonObject();
            version.addProperty("date_published", Files.getLastModifiedTime(file).toInstant().toString());
            version.add("files", new JsonArray());
            version.getAsJsonArray("files").add(entry);
            versions.add(version);
        }
        StandInServer.json(exchange, versions);
    }

    /** A filter given as a JSON array in the query must list the value; a missing one lets all pass. */
    private static boolean accepts(String query, String name, String value) {
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith(name + "=")) {
                JsonArray wanted = JsonParser.parseString(param.substring(name.length() + 1)).getAsJsonArray();
                return wanted.contains(JsonParser.parseString("\"" + value + "\""));
            }
        }
        return true;
    }

    public static void main(String[] args) throws IOException {
        start(Path.of(args[0]), Integer.parseInt(args[1]));
    }
}
