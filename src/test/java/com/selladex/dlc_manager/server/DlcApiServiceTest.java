/*
 * Drives DlcApiService over real HTTP. setUp builds a fresh TestGame, picks a free port, writes
 * API settings for it and serves tmp/web as plain files. Each test lays out DLC files, creates and
 * starts a MinecraftServer through start, and calls routes with a bearer token through send and
 * call, reading data or error from the JSON answer. tearDown halts the server, stops the API and
 * the file server and resets the dist, so the next test starts from a new directory and port.
 */
package com.selladex.dlc_manager.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selladex.dlc_manager.DlcManager;
import com.selladex.dlc_manager.TestGame;
import com.sun.net.httpserver.HttpServer;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.CurseForgeStandIn;
import standin.ModrinthStandIn;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test builds a game directory, starts a stand-in server (which posts ServerStartedEvent to the
 * mod's listener) and calls the API over HTTP. Bodies are written with ' for ". Item ids differ
 * between tests, as DlcRuntimeState keeps its baselines for the life of the JVM.
 */
class DlcApiServiceTest {
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    static {
        // Started as the server host does; DlcManagerClientTest starts the client part.
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        // Constructing DlcManager registers its listeners once per class; the server start in each
        // test relies on them to launch the API.
        new DlcManager(new EventBus());
    }

    @TempDir
    Path tmp;
    private TestGame game;
    private MinecraftServer server;
    private HttpServer web;
    private int port;

    @BeforeEach
    void setUp() throws Exception {
        game = new TestGame(tmp.resolve("game"));
        // Opening port 0 and closing it again yields a port that was free a moment ago, which the
        // settings then give to the API.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        settings(true);
        // The plain file server for direct URLs: tmp/web.
        web = TestGame.serve(tmp.resolve("web"));
    }

    @AfterEach
    void tearDown() {
        // server stays null when a test never calls start.
        if (server != null) {
            server.halt(false);
        }
        DlcApiService.stop();
        web.stop(0);
        // Puts back the default dist, since both the static block and start change the global
        // FMLEnvironment.dist.
        FMLEnvironment.dist = Dist.CLIENT;
        game.close();
    }

    private void settings(boolean apiEnabled) throws Exception {
        // apiPort is the free port from setUp, and the token is the one call sends.
        game.settings("{'api': {'apiEnabled': " + apiEnabled + ", 'apiPort': " + port + ", 'apiToken': 'secret'}}".replace('\'', '"'));
    }

    private void start(boolean dedicated) {
        // The dist is set before the server is built, so code run during start sees the matching
        // side.
        FMLEnvironment.dist = dedicated ? Dist.DEDICATED_SERVER : Dist.CLIENT;
        server = new MinecraftServer(dedicated);
        server.start();
    }

    /** Writes a file outside the game directory (for the file servers). */
    private void put(String path, String text) throws Exception {
        Files.createDirectories(tmp.resolve(path).getParent());
        Files.writeString(tmp.resolve(path), text);
    }

    /**
     * Returns a URL on the local file server for the file just written under tmp/web.
     */
    private String web(String path, String text) throws Exception {
        put("web/" + path, text);
        return "http://localhost:" + web.getAddress().getPort() + "/" + path;
    }

    /** A mod in the DLC root with its info file: top-level lines, then [basic]. */
    private void dlc(String file, String identifier, String top) throws Exception {
        game.write("DLC/" + file, file);
        // top comes before [basic], so tests can add dependencies, conflicts or isHidden as
        // top-level keys.
        game.write("DLC/info/" + file + ".dc", top + "\n[basic]\nidentifier = " + identifier + "\nfile_name = " + file + "\ntype = mod\n");
    }

    private void enabledInState(String... ids) throws Exception {
        StringBuilder json = new StringBuilder("{");
        for (String id : ids) {
            // A comma goes before every entry but the first, because only after the first is the
            // builder longer than the opening brace.
            json.append(json.length() > 1 ? "," : "").append("'").append(id).append("': {'enabled': true}");
        }
        // Seeds the saved state file so that these ids begin enabled.
        game.write("config/dlc_manager_state.json", json.append("}").toString().replace('\'', '"'));
    }

    private HttpResponse<String> send(String token, String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        // A null body makes a GET; any other body, even an empty one, makes a POST.
        request = body == null ? request.GET() : request.POST(HttpRequest.BodyPublishers.ofString(body.replace('\'', '"')));
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The "data" of a 200 answer, or the "error" of any other. */
    private JsonObject call(int status, String path, String body) throws Exception {
        HttpResponse<String> response = send("secret", path, body);
        assertEquals(status, response.statusCode(), response.body());
        // The status is asserted first, with the body as the message, so a failed call shows the
        // server's answer.
        return JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonObject(status == 200 ? "data" : "error");
    }

    private JsonObject call(String path, String body) throws Exception {
        return call(200, path, body);
    }

    private static List<String> strings(JsonArray array, String key) {
        List<String> values = new ArrayList<>();
        array.forEach(element -> values.add(element.getAsJsonObject().get(key).getAsString()));
        return values;
    }

    private JsonObject await(String statusPath) throws Exception {
        JsonObject status = call(statusPath, null).getAsJsonObject("status");
        // Polls every 20 ms while state is running, at most 500 times (ten seconds of sleep), and
        // returns the last status whether it finished or not.
        for (int i = 0; i < 500 && status.get("state").getAsString().equals("running"); i++) {
            Thread.sleep(20);
            status = call(statusPath, null).getAsJsonObject("status");
        }
        return status;
    }

    @Test
    void pingVersionAndStateAnswerOnlyWithTheToken() throws Exception {
        game.write("DLC/info/version.dc", "base = 1.2.0\ndlc = 3.4\n");
        game.write("DLC/pv.jar", "jar");
        start(true);
        assertEquals("server", call("/api/ping", null).get("mode").getAsString());
        // The label joins base and dlc from version.dc with a plus.
        assertEquals("1.2.0+3.4", call("/api/version", null).get("label").getAsString());
        JsonObject state = call("/api/state", null);
        assertTrue(state.get("serverRunning").getAsBoolean() && state.get("dedicatedServer").getAsBoolean());
        assertEquals(1, state.getAsJsonObject("counts").get("mod").getAsInt());
        // A missing token and a wrong token both get 401.
        assertEquals(401, send(null, "/api/ping", null).statusCode());
        assertEquals(401, send("wrong", "/api/state", null).statusCode());
    }

    @Test
    void withTheApiDisabledNothingListens() throws Exception {
        // The settings are rewritten before start, so the API never binds and connecting fails.
        settings(false);
        start(true);
        assertThrows(ConnectException.class, () -> send("secret", "/api/ping", null));
    }

    @Test
    void enableMarksPendingPullsInDependenciesAndRefusesConflictsAndAmbiguity() throws Exception {
        dlc("ea.jar", "ea", "dependencies = edep");
        dlc("edep.jar", "edep", "");
        dlc("eb.jar", "eb", "conflicts = ec");
        dlc("ec.jar", "ec", "");
        dlc("et1.jar", "twin", "");
        dlc("et2.jar", "twin", "");
        // ec begins enabled, so enabling eb later meets a conflict with an item outside the
        // request.
        enabledInState("mod:DLC|ec.jar");
        start(true);
        // identifier and ids can be mixed in one request; the unknown id is echoed in unknownIds
        // while the rest still goes through.
        JsonObject enabled = call("/api/dlc/enable", "{'identifier': 'ea', 'ids': ['mod:DLC|gone.jar']}");
        assertEquals(List.of("ea"), strings(enabled.getAsJsonArray("changes"), "identifier"));
        // edep is pulled in as a linked change because ea depends on it.
        assertEquals(List.of("edep"), strings(enabled.getAsJsonArray("linkedChanges"), "identifier"));
        assertEquals("[\"mod:DLC|gone.jar\"]", enabled.get("unknownIds").toString());
        assertEquals(Set.of("ea", "edep"), Set.copyOf(strings(call("/api/dlc/pending", null).getAsJsonArray("items"), "identifier")));
        JsonArray mods = call("/api/dlc/list", null).getAsJsonArray("groups").get(0).getAsJsonObject().getAsJsonArray("items");
        JsonObject ea = mods.get(strings(mods, "identifier").indexOf("ea")).getAsJsonObject();
        // enabled shows the request, pending marks the change, and baselineEnabled is still false
        // until apply.
        assertTrue(ea.get("enabled").getAsBoolean() && ea.get("pending").getAsBoolean() && !ea.get("baselineEnabled").getAsBoolean());

        // A conflict answers 409, giving each pair as left and right.
        JsonObject conflict = call(409, "/api/dlc/enable", "{'identifiers': ['eb']}");
        assertEquals("conflicts_detected", conflict.get("code").getAsString());
        JsonObject pair = conflict.getAsJsonArray("conflicts").get(0).getAsJsonObject();
        assertEquals(Set.of("eb", "ec"), Set.of(pair.getAsJsonObject("left").get("identifier").getAsString(),
                pair.getAsJsonObject("right").get("identifier").getAsString()));
        // Two items share the identifier twin, so the name is refused and both of its ids are
        // listed.
        JsonObject ambiguous = call(409, "/api/dlc/enable", "{'identifier': 'twin'}");
        assertEquals(2, ambiguous.getAsJsonArray("ambiguousIdentifiers").get(0).getAsJsonObject().getAsJsonArray("ids").size());
    }

    @Test
    void disableTakesDependentsAndHiddenDependenciesNoLongerNeeded() throws Exception {
        dlc("dcore.jar", "dcore", "dependencies = dh");
        dlc("duser.jar", "duser", "dependencies = dcore");
        dlc("dh.jar", "dh", "isHidden = true");
        enabledInState("mod:DLC|dcore.jar", "mod:DLC|duser.jar", "mod:DLC|dh.jar");
        start(true);
        // Disabling dcore also takes duser, which depends on it, and the hidden dh that nothing
        // enabled still needs; all three become pending.
        JsonObject disabled = call("/api/dlc/disable", "{'identifier': 'dcore'}");
        assertEquals(List.of("dcore"), strings(disabled.getAsJsonArray("changes"), "identifier"));
        assertEquals(Set.of("duser", "dh"), Set.copyOf(strings(disabled.getAsJsonArray("linkedChanges"), "identifier")));
        assertEquals(3, call("/api/dlc/pending", null).get("count").getAsInt());
    }

    @Test
    void applyChangesFilesAndReloadsPacksWhenNoRestartIsNeeded() throws Exception {
        game.zip("DLC/adp.zip", "pack.mcmeta", "data/x.json");
        game.write("DLC/arp/pack.mcmeta", "{}");
        game.write("DLC/arp/assets/a.txt", "a");
        game.write("DLC/am.jar", "jar");
        // Not a dedicated start, so the client pack repository takes part as well.
        start(false);
        // The client has found its packs at its start.
        Minecraft.getInstance().getResourcePackRepository();
        // Applying with nothing pending is a 400 with code changes_empty.
        assertEquals("changes_empty", call(400, "/api/dlc/apply", "{}").get("code").getAsString());
        call("/api/dlc/enable", "{'ids': ['data_pack:DLC|adp.zip', 'resource_pack:DLC|arp']}");
        // Only a data pack and a resource pack are pending, so reload mode applies them live. This
        // gives one server reload, selects both packs under file/ names and saves the resource
        // pack to options.txt.
        JsonObject applied = call("/api/dlc/apply", "{'mode': 'reload'}");
        assertTrue(applied.get("hotReloaded").getAsBoolean());
        assertTrue(game.exists("datapacks/adp.zip") && game.exists("resourcepacks/arp/assets/a.txt"));
        assertEquals(1, server.getReloadCount());
        assertTrue(server.getPackRepository().getSelectedIds().contains("file/adp.zip"));
        assertTrue(Minecraft.getInstance().getResourcePackRepository().getSelectedIds().contains("file/arp"));
        assertTrue(game.read("options.txt").contains("\"file/arp\""));
        assertEquals(0, call("/api/dlc/pending", null).get("count").getAsInt());

        call("/api/dlc/enable", "{'ids': ['mod:DLC|am.jar']}");
        // A mod needs a restart, so reload mode copies the jar but skips the hot reload, and the
        // reload count stays at one.
        applied = call("/api/dlc/apply", "{'mode': 'reload'}");
        assertTrue(applied.get("requiresRestart").getAsBoolean() && !applied.get("hotReloaded").getAsBoolean());
        assertEquals("jar", game.read("mods/am.jar"));
        assertEquals(1, server.getReloadCount());
    }

    @Test
    void dcFilesAreListedTypedValidatedReadAndWrittenInTheConfigFoldersOnly() throws Exception {
        game.write("DLC/info/a.dc", "[basic]\nidentifier = a\nfile_name = a.jar\n");
        game.write("DLC/notice.dc", "isNoticeEnabled = true\n");
        start(true);
        JsonArray files = call("/api/dlc/root/list", null).getAsJsonArray("roots").get(0).getAsJsonObject().getAsJsonArray("files");
        // Files are listed by path relative to the DLC root, each with a type taken from its
        // folder or name.
        assertEquals(List.of("info/a.dc", "notice.dc"), strings(files, "path"));
        assertEquals(List.of("info", "notice"), strings(files, "type"));
        // detect-type works from the file name alone.
        assertEquals("version", call("/api/dc/detect-type", "{'name': 'version.dc'}").get("type").getAsString());
        assertTrue(call("/api/dc/validate", "{'type': 'info', 'content': '[basic]\\nidentifier = b\\nfile_name = b.jar'}").get("valid").getAsBoolean());
        // Validation takes either an explicit type or a game-relative path to infer it from; here
        // [basic] lacks identifier, which the first issue names.
        JsonObject invalid = call("/api/dc/validate", "{'path': 'DLC/info/c.dc', 'content': '[basic]\\nfile_name = c.jar'}");
        assertFalse(invalid.get("valid").getAsBoolean());
        assertEquals("identifier", invalid.getAsJsonArray("issues").get(0).getAsJsonObject().get("field").getAsString());
        // read takes a path relative to the DLC root and returns the file text as is.
        assertEquals(game.read("DLC/info/a.dc"), call("/api/dc/read", "{'path': 'info/a.dc'}").get("content").getAsString());

        call("/api/dc/write", "{'path': 'remote/n.dc', 'content': 'RedirectUrl = x'}");
        assertEquals("RedirectUrl = x", game.read("DLC/remote/n.dc"));
        // Writing outside the config folders, mods here, is refused with invalid_path, and no file
        // is created.
        assertEquals("invalid_path", call(400, "/api/dc/write", "{'path': 'mods/n.dc', 'content': 'a = 1'}").get("code").getAsString());
        assertFalse(game.exists("DLC/mods/n.dc"));
    }

    @Test
    void fileRoutesWorkInsideTheGameDirectoryOnly() throws Exception {
        start(true);
        call("/api/file/add", "{'path': 'config/a.txt', 'content': 'hi'}");
        // contentBase64 is decoded before writing, so the size check expects two bytes.
        call("/api/file/add", "{'path': 'bin/b.bin', 'contentBase64': 'AQI='}");
        call("/api/file/mv", "{'from': 'config/a.txt', 'to': 'kept/a.txt'}");
        call("/api/file/rename", "{'path': 'kept/a.txt', 'name': 'c.txt'}");
        assertEquals("hi", game.read("kept/c.txt"));
        assertEquals(2, Files.size(game.dir.resolve("bin/b.bin")));
        // upload takes the target from the query string and the raw body as the content.
        HttpResponse<String> upload = send("secret", "/api/file/upload?path=mods/u.jar", "jar");
        assertEquals(200, upload.statusCode());
        assertEquals("jar", game.read("mods/u.jar"));
        assertTrue(call("/api/file/del", "{'path': 'bin'}").get("deleted").getAsBoolean());
        assertFalse(game.exists("bin"));
        // Deleting the game directory itself is refused with 400, and its files stay.
        assertEquals(400, send("secret", "/api/file/del", "{'path': '.'}").statusCode());
        assertTrue(game.exists("kept/c.txt"));

        // Paths that climb out with .. are refused with 400 on upload, add and mv, and nothing
        // appears beside the game directory.
        assertEquals(400, send("secret", "/api/file/upload?path=../out.jar", "x").statusCode());
        assertEquals(400, send("secret", "/api/file/add", "{'path': '../out.txt', 'content': 'x'}").statusCode());
        assertEquals(400, send("secret", "/api/file/mv", "{'from': 'kept/c.txt', 'to': '../c.txt'}").statusCode());
        assertFalse(Files.exists(tmp.resolve("out.jar")) || Files.exists(tmp.resolve("out.txt")) || Files.exists(tmp.resolve("c.txt")));
    }

    @Test
    void updatesAreListedAppliedRolledBackAndImported() throws Exception {
        // The manifest moves dlc from 1.0.0 to 1.1.0 on base 1.0.0, and its [file] del entry
        // deletes config/old.txt when applied.
        String manifest = "[version]\nbase = 1.0.0\ndlc = 1.0.0\ndlc_new = 1.1.0\n";
        game.write("config/old.txt", "old");
        game.write("DLC/update/p.dc", manifest + "[file]\ndel = \"config/old.txt\"\n");
        start(true);
        JsonObject listed = call("/api/update/list", null);
        assertEquals("1.1.0", listed.getAsJsonArray("updates").get(0).getAsJsonObject().get("dlc_new").getAsString());
        assertTrue(call("/api/update/apply", "{}").get("success").getAsBoolean());
        assertFalse(game.exists("config/old.txt"));
        assertEquals(1, call("/api/update/state", null).getAsJsonArray("history").size());
        // Rolling back to base+dlc of before restores the deleted file and records 1.0.0+1.1.0 as
        // the version left.
        assertTrue(call("/api/update/rollback", "{'target': '1.0.0+1.0.0'}").get("success").getAsBoolean());
        assertEquals("old", game.read("config/old.txt"));
        JsonObject state = call("/api/update/state", null);
        assertTrue(state.get("rolledBack").getAsBoolean());
        assertEquals("1.0.0+1.1.0", state.get("rollbackFrom").getAsString());

        game.write("downloads/u.dc", manifest);
        // import copies a manifest from a game-relative path into DLC/update; import-url fetches
        // one and stores it under fileName with its text unchanged.
        assertTrue(call("/api/update/import", "{'path': 'downloads/u.dc'}").get("success").getAsBoolean());
        assertTrue(game.exists("DLC/update/u.dc"));
        String url = web("w.dc", manifest);
        assertTrue(call("/api/update/import-url", "{'url': '" + url + "', 'fileName': 'w.dc'}").get("success").getAsBoolean());
        assertEquals(manifest, game.read("DLC/update/w.dc"));
    }

    @Test
    void remoteAndRequiredFilesDownloadFromTheirSources() throws Exception {
        // Port 0 lets each server pick a free port, the system properties point the API clients at
        // them, and the finally stops both servers.
        List<HttpServer> standIns = List.of(ModrinthStandIn.start(tmp.resolve("mr"), 0), CurseForgeStandIn.start(tmp.resolve("cf"), 0));
        System.setProperty("dlc_manager.modrinthApi", "http://localhost:" + standIns.get(0).getAddress().getPort());
        System.setProperty("dlc_manager.curseforgeApi", "http://localhost:" + standIns.get(1).getAddress().getPort());
        try {
            put("mr/lib/neoforge/1.21.1/lib-1.jar", "lib-1");
            put("mr/lib/neoforge/1.21.1/lib-2.jar", "lib-2");
            // lib-1 gets the oldest possible timestamp, so lib-2 is the newer file by time as well
            // as by name.
            Files.setLastModifiedTime(tmp.resolve("mr/lib/neoforge/1.21.1/lib-1.jar"), FileTime.fromMillis(0));
            put("cf/77/neoforge/1.21.1/cf-1.jar", "cf-1");
            String modHeader = "[basic]\ntype = mod\nfile_name = ";
            // Three sources are used: a direct URL on the local file server, a CurseForge project
            // id, and a Modrinth project id for the required file.
            game.write("DLC/remote/x.dc", modHeader + "x.jar\n[download]\ndirectUrl = " + web("x.jar", "x") + "\n[DisplayName]\nen_us = Ex\n");
            game.write("DLC/remote/c.dc", modHeader + "c.jar\n[download]\ncurseforge_projectid = 77\n");
            game.write("DLC/required/lib.dc", "[basic]\nfile_name = lib.jar\n[download]\nmodrinth_projectid = lib\n");
            start(true);
            // Remote items are keyed by their .dc file name and sorted so the check ignores order.
            assertEquals(List.of("c.dc", "x.dc"), strings(call("/api/remote/list", null).getAsJsonArray("items"), "key").stream().sorted().toList());
            // This start fetches only x.dc in the background, and await waits for it to finish.
            call("/api/remote/download/start", "{'keys': ['x.dc']}");
            assertEquals("done", await("/api/remote/download/status").get("state").getAsString());
            assertEquals("x", game.read("DLC/x.jar"));
            // The blocking route fetches what remains, here only c.jar, after which the remote
            // list is empty.
            assertEquals(1, call("/api/remote/download", "{}").get("downloaded").getAsInt());
            assertEquals("cf-1", game.read("DLC/c.jar"));
            assertEquals(0, call("/api/remote/list", null).getAsJsonArray("items").size());
            // The downloaded file is scanned with the names its .dc gives.
            JsonArray mods = call("/api/dlc/list", null).getAsJsonArray("groups").get(0).getAsJsonObject().getAsJsonArray("items");
            assertEquals("Ex", mods.get(strings(mods, "name").indexOf("x.jar")).getAsJsonObject().getAsJsonObject("displayNames").get("en_us").getAsString());

            assertEquals(List.of("lib.dc"), strings(call("/api/required/list", null).getAsJsonArray("items"), "id"));
            call("/api/required/download/start", "{}");
            assertEquals("done", await("/api/required/download/status").get("state").getAsString());
            // Cancelling after completion reports canceled as false.
            assertFalse(call("/api/required/download/cancel", "{}").get("canceled").getAsBoolean());
            // apply installs the downloaded file into mods under its file_name, and uninstall
            // removes it again.
            assertEquals(1, call("/api/required/apply", "{'ids': ['lib.dc']}").get("applied").getAsInt());
            // The newest file for this loader and game version.
            assertEquals("lib-2", game.read("mods/lib.jar"));
            assertEquals(1, call("/api/required/uninstall", "{'ids': ['lib.dc']}").get("removed").getAsInt());
            assertFalse(game.exists("mods/lib.jar"));
        } finally {
            standIns.forEach(standIn -> standIn.stop(0));
        }
    }

    @Test
    void noticeContentComesFromTheUrl() throws Exception {
        start(true);
        String url = web("notice.md", "# News");
        assertEquals("# News", call("/api/notice/content", "{'url': '" + url + "'}").get("content").getAsString());
        // A URL that is not found gives empty content instead of an error status.
        assertEquals("", call("/api/notice/content", "{'url': '" + url + ".gone'}").get("content").getAsString());
    }
}
