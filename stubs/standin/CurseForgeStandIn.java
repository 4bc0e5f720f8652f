// Stand-in for CurseForge's keyless website file API: GET /api/v1/mods/{id}/files and .../files/{fileId}/download.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.List;

/**
 * Answers from a folder: <folder>/<project>/<loader>/<game version>/<file> is one file whose game
 * versions are that version and loader, created when the file was last modified; its id is its
 * place (from 1) among the project's files by path. The listing is newest first.
 * Run: java -cp <classes and gson> standin.CurseForgeStandIn <folder> <port>
 */
public final class CurseForgeStandIn {
    private CurseForgeStandIn() {
    }

    public static HttpServer start(Path folder, int port) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        return StandInServer.start(port, exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            if (parts.length < 6 || !parts[1].equals("api") || !parts[2].equals("v1") || !parts[3].equals("mods")
                    || !parts[5].equals("files")) {
                return;
            }
            List<Path> files = StandInServer.files(root.resolve(parts[4]));
            if (parts.length == 8 && parts[7].equals("download")) {
                int id = Integer.parseInt(parts[6]);
                if (id >= 1 && id <= files.size()) {
                    StandInServer.file(exchange, files.get(id - 1));
                }
                return;
            }
            if (parts.length != 6 || files.isEmpty()) {
                return;
            }
            JsonArray data = new JsonArray();
            for (Path file : files.stream().sorted(Comparator.comparing(CurseForgeStandIn::modified).reversed()).toList()) {
                JsonObject entry = new JsonObject();
                // Ids here are the file's position among the project's files; CurseForge file ids
                // are global, not counted from 1.
                entry.addProperty("id", files.indexOf(file) + 1);
                entry.addProperty("dateCreated", modified(file).toInstant().toString());
                entry.add("gameVersions", new JsonArray());
                entry.getAsJsonArray("gameVersions").add(file.getParent().getFileName().toString());
                entry.getAsJsonArray("gameVersions").add(file.getParent().getParent().getFileName().toString());
                data.add(entry);
            }
            JsonObject page = new JsonObject();
            page.add("data", data);
            StandInServer.json(exchange, page);
        });
    }

    private static FileTime modified(Path file) {
        try {
            return Files.getLastModifiedTime(file);
        } catch (IOException e) {
            return FileTime.fromMillis(0);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Path.of(args[0]), Integer.parseInt(args[1]));
    }
}
