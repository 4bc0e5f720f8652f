/*
 * Runs the client's server DLC screens and release updates against a real local setup. Each test
 * writes settings, DLC files and release folders into a temp game directory, starts the server,
 * and points release checks at a local HTTP server that serves tmp/gh. Tests render the current
 * screen to read its text and click widgets by label, then check both the text and the files on
 * disk. The Minecraft singleton, the githubApi property, the current server and the screen are
 * shared across tests, so setUp sets them and tearDown clears them.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.DlcManager;
import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateClient;
import com.selladex.dlc_manager.server.DlcApiService;
import com.sun.net.httpserver.HttpServer;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.GitHubReleasesStandIn;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The client on a multiplayer server whose DLC API (started through the mod's start class) shares
 * the game directory, with GitHub's releases from the stand-in (folder tmp/gh/o/r). Item names
 * differ between tests, as the API keeps its baselines for the life of the JVM.
 */
class DlcServerScreensTest {
    /**
     * Screens are set on this one client instance and read back through MC.screen, so every test
     * acts on the same object.
     */
    private static final Minecraft MC = Minecraft.getInstance();

    static {
        // Started as the server host does; the client part stays DlcManagerClientTest's.
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        // Runs in a static initializer, so the mod is constructed once per JVM while dist says
        // DEDICATED_SERVER, on a throwaway EventBus.
        new DlcManager(new EventBus());
        // Put back straight away so every test runs the client's code paths.
        FMLEnvironment.dist = Dist.CLIENT;
    }

    /**
     * JUnit gives each test method a fresh directory, so game files, release folders and settings
     * never carry over between tests.
     */
    @TempDir
    Path tmp;
    private TestGame game;
    private HttpServer github;
    /**
     * JUnit makes a new instance per test method by default, so each test starts and halts its own
     * server.
     */
    private final MinecraftServer server = new MinecraftServer(true);
    /**
     * One free port serves as both apiPort and serverPort in settings().
     */
    private int port;

    @BeforeEach
    void setUp() throws Exception {
        game = new TestGame(tmp.resolve("game"));
        // Binding port 0 makes the OS pick a free port. The socket closes before the API binds it,
        // so the port is only likely to be free, not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Written before server.start() so the server sees the API port, token 't' and repo o/r
        // when it starts.
        settings("'serverPassword': 't'");
        // Port 0 again picks any free port. Its real port is read back on the next line to build
        // the API URL that release checks use.
        github = GitHubReleasesStandIn.start(tmp.resolve("gh"), 0);
        System.setProperty("dlc_manager.githubApi", "http://localhost:" + github.getAddress().getPort());
        // Tests that call DlcServerEntry.forCurrentServer() run with this server set. tearDown
        // resets it to null.
        MC.setCurrentServer(new ServerData("s", "localhost:25565", ServerData.Type.OTHER));
        server.start();
    }

    @AfterEach
    void tearDown() {
        // Undoes setUp in roughly reverse order. The DLC API is stopped explicitly as well as
        // halting the server.
        server.halt(false);
        DlcApiService.stop();
        github.stop(0);
        System.clearProperty("dlc_manager.githubApi");
        MC.setCurrentServer(null);
        MC.setScreen(null);
        game.close();
    }

    /** The API's port and token 't'; the client's server settings. */
    private void settings(String server) throws Exception {
        // The template uses single quotes for readability, and replace turns them into JSON double
        // quotes. The argument is spliced in as extra members of "server", so it must be key/value
        // pairs with no trailing comma. For example, settings("'serverPassword': 't'") gives
        // "server": {"serverPort": P, "updateGithubRepo": "o/r", "serverPassword": "t"}, where P
        // is the chosen port.
        game.settings("{'api': {'apiEnabled': true, 'apiPort': %d, 'apiToken': 't'}, 'server': {'serverPort': %d, 'updateGithubRepo': 'o/r', %s}}"
                .formatted(port, port, server).replace('\'', '"'));
    }

    /**
     * Renders the screen at mouse (0, 0) with partial tick 0 into a fresh GuiGraphics and joins
     * the drawn strings with newlines. It throws if no screen is set.
     */
    private static String shown() {
        GuiGraphics graphics = new GuiGraphics();
        MC.screen.render(graphics, 0, 0, 0);
        return String.join("\n", graphics.drawnText());
    }

    private static void press(String label) {
        // Renders once first so the screen's widgets are laid out before they are searched.
        shown();
        for (AbstractWidget widget : MC.screen.children()) {
            if (widget.getMessage().getString().equals(label)) {
                // Clicks one pixel inside the widget's top-left corner with button 0, the left
                // button. Only the first widget whose label matches is pressed.
                MC.screen.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0);
                return;
            }
        }
        fail(label + " not in " + shown());
    }

    private static void toggle(String name) {
        shown();
        // The cast fails unless the server DLC screen is open. Entries with no item are skipped,
        // and only the first button of the matching entry is clicked.
        for (DlcServerListEntry entry : ((DlcServerMaLiLibScreen) MC.screen).entries) {
            if (entry.getEntry().getItem() != null && name.equals(entry.getEntry().getItem().name)) {
                ButtonBase button = entry.buttons().get(0);
                MC.screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
                return;
            }
        }
        fail(name + " not listed");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart, which is about 10 s. On timeout it returns quietly
        // and leaves the failure to the caller's next assertion.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    private void mod(String file, String info) throws Exception {
        // The DLC file's content is simply its own name.
        game.write("DLC/" + file, file);
        // The info text comes before a [basic] section that names the file, so its keys sit above
        // that section. For example, mod("ta.jar", "dependencies = tb.jar") writes "dependencies =
        // tb.jar\n[basic]\nfile_name = ta.jar\n".
        game.write("DLC/info/" + file + ".dc", info + "\n[basic]\nfile_name = " + file + "\n");
    }

    /** A release made age minutes ago; each .zip asset is an update package to its tag's dlc. */
    private void release(String tag, int age, String... assets) throws Exception {
        // The gh/o/r path matches the repo 'o/r' set in settings, and the tag is the folder name.
        Path dir = Files.createDirectories(tmp.resolve("gh/o/r/" + tag));
        Files.writeString(dir.resolve("body.md"), "Notes " + tag);
        for (String asset : assets) {
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(dir.resolve(asset)))) {
                out.putNextEntry(new ZipEntry("update.dc"));
                // dlc_new is the part of the tag after '+'. For "v1.0.0+1.1.0" that is "1.1.0". A
                // tag with no '+' gives indexOf -1, so substring(0) returns the whole tag.
                out.write(("[version]\nbase = 1.0.0\ndlc = 1.0.0\ndlc_new = " + tag.substring(tag.indexOf('+') + 1)).getBytes());
            }
        }
        // Backdating the folder sets the release's age, so a larger age means an older release.
        Files.setLastModifiedTime(dir, FileTime.fromMillis(System.currentTimeMillis() - age * 60_000L));
    }

    @Test
    void serverListShowsTheServersItemsByType() throws Exception {
        mod("sl.jar", "[DisplayName]\nen_us = \"List A\"");
        game.zip("DLC/srp.zip", "pack.mcmeta", "assets/x.txt");
        MC.setScreen(new DlcMaLiLibScreen(null));
        // Opens the server screen from the main DLC screen's button.
        press("Server DLC");
        String shown = shown();
        // (?s) lets '.' cross newlines. The pattern checks order: the Mods heading, then the mod's
        // display name from DisplayName en_us rather than its file name, then Resource packs, then
        // the zip.
        assertTrue(shown.matches("(?s).*Mods.*List A.*Resource packs.*srp\\.zip.*"), shown);
    }

    @Test
    void withoutServerSupportNoButtonAndAWrongTokenFails() throws Exception {
        // Rewritten after the server started. serverPassword 'x' no longer matches apiToken 't',
        // so the request gets HTTP 401. serverSupport false hides the main screen's button, but
        // the server screen can still be opened directly.
        settings("'serverPassword': 'x', 'serverSupport': false");
        MC.setScreen(new DlcMaLiLibScreen(null));
        assertFalse(shown().contains("Server DLC"));
        MC.setScreen(new DlcServerMaLiLibScreen(null, DlcServerEntry.forCurrentServer()));
        assertTrue(shown().contains("Server request failed: HTTP 401"));
    }

    @Test
    void toggleWithADependencyAsksFirst() throws Exception {
        mod("ta.jar", "dependencies = tb.jar");
        mod("tb.jar", "");
        MC.setScreen(new DlcServerMaLiLibScreen(null, DlcServerEntry.forCurrentServer()));
        // ta.jar's info lists tb.jar as a dependency, so turning ta on asks before marking
        // anything.
        toggle("ta.jar");
        assertTrue(shown().contains("This also needs tb.jar"));
        press("Cancel");
        // Cancel leaves nothing pending, so no "will turn on" marker appears.
        assertFalse(shown().contains("will turn on"));
        toggle("ta.jar");
        press("Enable dependencies");
        // Collections.frequency counts whole lines equal to "will turn on". Two lines means both
        // ta.jar and tb.jar are marked.
        assertEquals(2, Collections.frequency(shown().lines().toList(), "will turn on"));
    }

    @Test
    void applyChangesTheServersFiles() throws Exception {
        mod("sa.jar", "");
        mod("sb.jar", "");
        game.write("mods/sb.jar", "sb.jar");
        // The state file marks sb.jar as already enabled, with mods/sb.jar as its applied target.
        // Toggling it therefore turns it off while sa.jar turns on.
        game.write("config/dlc_manager_state.json", "{\"mod:DLC|sb.jar\": {\"enabled\": true, \"appliedTargets\": [\"mods/sb.jar\"]}}");
        MC.setScreen(new DlcServerMaLiLibScreen(null, DlcServerEntry.forCurrentServer()));
        toggle("sa.jar");
        toggle("sb.jar");
        press("Apply");
        assertTrue(game.exists("mods/sa.jar"));
        assertFalse(game.exists("mods/sb.jar"));
        assertTrue(shown().contains("Restart the server"));
        // After Apply, no pending "will turn" markers are left.
        assertFalse(shown().contains("will turn"));
    }

    @Test
    void serverUpdateManagerAppliesAPendingPackageAndRollsItBack() throws Exception {
        game.write("config/old.txt", "old");
        // The pending package deletes config/old.txt and moves dlc 1.0.0 to 1.1.0 on base 1.0.0.
        game.write("DLC/update/p.dc", "[version]\nbase = 1.0.0\ndlc = 1.0.0\ndlc_new = 1.1.0\n[file]\ndel = \"config/old.txt\"\n");
        MC.setScreen(new DlcServerUpdateManagerScreen(null, DlcServerEntry.forCurrentServer()));
        // Each pending package is listed as name: base+dlc -> base+dlc_new.
        assertTrue(shown().contains("p.dc: 1.0.0+1.0.0 -> 1.0.0+1.1.0"), shown());
        press("Apply update");
        assertFalse(game.exists("config/old.txt"));
        assertTrue(shown().contains("Server version: 1.0.0+1.1.0"));
        press("Roll back");
        assertEquals("old", game.read("config/old.txt"));
        assertTrue(shown().contains("(rolled back)"));
        assertTrue(shown().contains("Rolled back to 1.0.0+1.0.0."), shown());
    }

    @Test
    void clientReleaseDownloadsIntoTheUpdateFolderThenTheUpdatePromptFollows() throws Exception {
        // Ages 3, 2 and 1 make 1.0.0+1.0.0 the oldest release and 1.0.0+1.2.0 the newest.
        release("1.0.0+1.0.0", 3);
        release("v1.0.0+1.1.0", 2, "up-client.zip", "up-server.zip", "up.zip", "notes.txt");
        release("1.0.0+1.2.0", 1, "up-client.zip");
        MC.setScreen(new DlcPackReleaseUpdateScreen(null, DlcPackReleaseUpdateService.checkForClient()));
        // The prompt offers the newest release's dlc, 1.2.0.
        assertTrue(shown().contains("DLC 1.0.0 -> 1.2.0"));
        press("Download");
        // The download runs off the test thread, so this waits for the screen to change.
        await(() -> !(MC.screen instanceof DlcPackReleaseUpdateScreen));
        // Downloads are saved as tag-asset in DLC/update, with the tag's leading 'v' dropped. The
        // client takes the -client zips and the unsuffixed up.zip from every pending release.
        assertTrue(game.exists("DLC/update/1.0.0+1.1.0-up-client.zip") && game.exists("DLC/update/1.0.0+1.1.0-up.zip")
                && game.exists("DLC/update/1.0.0+1.2.0-up-client.zip"));
        // -server zips and non-zip assets are not downloaded to the client.
        assertFalse(game.exists("DLC/update/1.0.0+1.1.0-up-server.zip") || game.exists("DLC/update/1.0.0+1.1.0-notes.txt"));
        // Once downloads finish, the update prompt titled "DLC update" follows.
        assertEquals("DLC update", MC.screen.getTitle().getString());
    }

    @Test
    void serverReleaseUploadsToTheServerAndItsUpdateListShowsIt() throws Exception {
        release("1.0.0+1.0.0", 2);
        release("1.0.0+1.2.0", 1, "up-client.zip", "up-server.zip", "up.zip");
        MC.setScreen(new DlcServerUpdateManagerScreen(null, DlcServerEntry.forCurrentServer()));
        press("Check releases");
        press("Download");
        // Waits for the download to finish and the update manager to come back.
        await(() -> MC.screen instanceof DlcServerUpdateManagerScreen);
        // The server receives -server and unsuffixed zips, and its list shows the package moving
        // 1.0.0+1.0.0 to the tag's dlc.
        assertTrue(shown().contains("1.0.0+1.2.0-up-server.zip: 1.0.0+1.0.0 -> 1.0.0+1.2.0"), shown());
        assertTrue(game.exists("DLC/update/1.0.0+1.2.0-up.zip"));
        // -client assets are left out of the server's update folder.
        assertFalse(game.exists("DLC/update/1.0.0+1.2.0-up-client.zip"));
    }

    @Test
    void cancelStopsADownload() throws Exception {
        release("1.0.0+1.0.0", 2);
        release("1.0.0+1.3.0", 1);
        // A large asset, so the download calls the progress callback before it finishes.
        Files.write(tmp.resolve("gh/o/r/1.0.0+1.3.0/big.zip"), new byte[300_000]);
        AtomicBoolean cancel = new AtomicBoolean();
        // The progress callback sets the flag on its first call, so cancel::get reports true from
        // then on and the download stops.
        DlcPackReleaseUpdateService.DownloadResult result = DlcPackReleaseUpdateService.downloadClientPackages(
                DlcPackReleaseUpdateService.checkForClient(), (step, steps, file, done, total, overall) -> cancel.set(true), cancel::get);
        assertTrue(result.canceled);
        // A canceled download leaves no file behind in DLC/update.
        assertFalse(game.exists("DLC/update/1.0.0+1.3.0-big.zip"));
    }

    @Test
    void skipIsRememberedUntilANewerRelease() throws Exception {
        release("1.0.0+1.0.0", 3);
        release("1.0.0+1.4.0", 2, "up.zip");
        // The start's release step offers it until skipped, and a newer release again.
        MC.setScreen(DlcUpdateClient.startupReleasePrompt(null));
        press("Skip this update");
        // After the skip, the startup step returns no screen for the same release.
        assertNull(DlcUpdateClient.startupReleasePrompt(null));
        release("1.0.0+1.5.0", 1, "up.zip");
        // A newer release than the skipped one brings the prompt back.
        assertTrue(DlcUpdateClient.startupReleasePrompt(null) instanceof DlcPackReleaseUpdateScreen);
    }

    @Test
    void pendingReleasesAreThoseBeforeTheCurrentOneNewestFirst() throws Exception {
        // Ages 0 to 4 order the releases from nightly, the newest, to 0.9+1, the oldest.
        release("nightly", 0);
        release("2.0+1", 1);
        release("1.5+1", 2, "a-server.zip");
        release("1.0.0+1.0.0", 3);
        release("0.9+1", 4, "old.zip");
        DlcPackReleaseUpdateService.CheckResult result = DlcPackReleaseUpdateService.checkForClient();
        // The target is 2.0+1 even though nightly is newer.
        assertEquals("2.0+1", result.targetBase + "+" + result.targetDlc);
        // The changelog joins the notes of the pending releases newest first, each under a "##
        // tag" heading. Releases at or older than 1.0.0+1.0.0 are left out.
        assertEquals("## 2.0+1\n\nNotes 2.0+1\n\n## 1.5+1\n\nNotes 1.5+1", result.resolveCombinedChangelog("en_us"));
        // The only zip among the pending releases is a-server.zip, so the client has nothing to
        // download while the server does.
        assertFalse(result.canDownload());
        assertTrue(DlcPackReleaseUpdateService.checkForServer(DlcServerEntry.forCurrentServer()).canDownload());

        // A current version of 3.0+1 is ahead of every release, so there is no update and the
        // changelog is null.
        game.write("DLC/info/version.dc", "base = 3.0\ndlc = 1\n");
        result = DlcPackReleaseUpdateService.checkForClient();
        assertFalse(result.hasUpdate() || result.canDownload());
        assertNull(result.resolveCombinedChangelog("en_us"));
    }
}
