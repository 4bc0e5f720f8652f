// Stand-in for GitHub's releases API: GET /repos/{owner}/{repo}/releases and the assets it names.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Answers from a folder: <folder>/<owner>/<repo>/<tag>/ is one release, made when the folder was
 * last modified (listed newest first, as GitHub does); its body.md is the release notes and every
 * other file is an asset, served under /assets/.
 * Run: java -cp <classes and gson> standin.GitHubReleasesStandIn <folder> <port>
 */
public final class GitHubReleasesStandIn {
    private GitHubReleasesStandIn() {
    }

    public static HttpServer start(Path folder, int port) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        return StandInServer.start(port, exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            if (parts.length == 5 && parts[1].equals("repos") && parts[4].equals("releases")) {
                // A missing repo folder gives an empty list with 200 here, unlike GitHub, which
                // answers 404 for an unknown repository; all releases come in one answer, with no
                // paging and no page query read.
                StandInServer.json(exchange, releases(root.resolve(parts[2]).resolve(parts[3]), StandInServer.base(exchange) + "/assets/"
                        + parts[2] + "/" + parts[3] + "/"));
            } else if (parts.length > 2 && parts[1].equals("assets")) {
                StandInServer.file(exchange, root.resolve(exchange.getRequestURI().getPath().substring("/assets/".length())));
            }
        });
    }

    private static JsonArray releases(Path repo, String assetBase) throws IOException {
        JsonArray releases = new JsonArray();
        for (Path dir : list(repo).stream().filter(Files::isDirectory).sorted(Comparator.comparing(GitHubReleasesStandIn::modified).reversed()).toList()) {
            String tag = dir.getFileName().toString();
            JsonObject release = new JsonObject();
            release.addProperty("tag_name", tag);
            release.addProperty("body", Files.isRegularFile(dir.resolve("body.md")) ? Files.readString(dir.resolve("body.md")) : "");
            JsonArray assets = new JsonArray();
            for (Path file : list(dir)) {
                if (!file.getFileName().toString().equals("body.md")) {
                    JsonObject asset = new JsonObject();
                    asset.addProperty("name", file.getFileName().toString());
                    asset.addProperty("browser_download_url", assetBase + tag + "/" + file.getFileName());
                    assets.add(asset);
                }
            }
            release.add("assets", assets);
            releases.add(release);
        }
        return releases;
    }

    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.list(dir)) {
            return stream.sorted().toList();
        }
    }

    private static long modified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }

    public static void main(String[] args) throws IOException {
        start(Path.of(args[0]), Integer.parseInt(args[1]));
    }
}
