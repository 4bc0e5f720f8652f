/*
 * Walks the client's update screens end to end, from the update prompt through confirmation,
 * missing-file, required and remote download, result and manager screens. Packages are written
 * under DLC/update in a TestGame directory, and the prompt is opened from a fresh
 * DlcUpdateService.checkForUpdates(). Applies and downloads run on worker threads, so every press
 * and screen check polls with await before acting. The only state shared between tests is the
 * client's screen, which closeScreen clears.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.client.update.DlcUpdateClient;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.sun.net.httpserver.HttpServer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcUpdateScreensTest {
    private static final Minecraft MC = Minecraft.getInstance();
    /**
     * A version section that moves dlc 1.0.0 to 1.1.0 on base 1.0.0. Tests append their own
     * sections to it.
     */
    private static final String V1 = "[version]\nbase = 1.0.0\ndlc = 1.0.0\ndlc_new = 1.1.0\n";

    @TempDir
    Path tmp;

    @AfterEach
    void closeScreen() {
        MC.setScreen(null);
    }

    private static String shown() {
        GuiGraphics graphics = new GuiGraphics();
        MC.screen.render(graphics, 0, 0, 0);
        return String.join("\n", graphics.drawnText());
    }

    /** The apply and the downloads run on worker threads, so this looks again, for up to 5 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    private static Optional<AbstractWidget> button(String label) {
        // Only active widgets match, so a button that is present but still disabled is not
        // pressed.
        return MC.screen.children().stream()
                .filter(widget -> widget.active && widget.getMessage().getString().equals(label)).findFirst();
    }

    /** A screen that a worker thread opens or updates may not have its button, or have it on, yet. */
    private static void press(String label) throws InterruptedException {
        await(() -> button(label).isPresent());
        // If the button never appears, the failure message includes the screen's current text.
        AbstractWidget button = button(label).orElseThrow(() -> new AssertionError(label + " not in " + shown()));
        MC.screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
    }

    private static void waitFor(Class<? extends Screen> type) throws InterruptedException {
        await(() -> type.isInstance(MC.screen));
        assertInstanceOf(type, MC.screen);
    }

    private static void applyFromPrompt() throws InterruptedException {
        // A null parent is passed. "Yes" confirms the apply that "Apply update" asks about.
        DlcUpdateClient.showPrompt(null, DlcUpdateService.checkForUpdates());
        press("Apply update");
        press("Yes");
    }

    @Test
    void promptAppliesOrStopsOnTheMissingScreenWhoseForceCompletes() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            // The package deletes a path that does not exist, which stops the apply at the
            // missing-file screen.
            game.write("DLC/update/p/update.dc", V1 + "[file]\ndel = \"config/gone.txt\"\n");
            applyFromPrompt();
            waitFor(DlcUpdateMissingScreen.class);
            assertTrue(shown().contains("- config/gone.txt"));
            // Forces the apply despite the missing path.
            press("Apply anyway");
            waitFor(DlcUpdateResultScreen.class);

            game.write("DLC/update/q/x.txt", "x");
            // q starts at dlc 1.1.0, the version the forced apply of p reached, so it chains on.
            // Its add puts x.txt at the game root.
            game.write("DLC/update/q/update.dc", "[version]\nbase = 1.0.0\ndlc = 1.1.0\ndlc_new = 1.2.0\n[file.add]\n\"x.txt\" = {}\n");
            applyFromPrompt();
            waitFor(DlcUpdateResultScreen.class);
            assertTrue(shown().contains("The update was applied."));
            assertEquals("x", game.read("x.txt"));
        }
    }

    @Test
    void requiredThenRemoteDownloadsAfterAnUpdate() throws Exception {
        // The server serves tmp/web, which does not exist yet, so the first download gets a 404.
        HttpServer web = TestGame.serve(tmp.resolve("web"));
        String url = "http://localhost:" + web.getAddress().getPort() + "/";
        try (TestGame game = new TestGame(tmp.resolve("game"))) {
            // One package declares a required mod, foo.jar, and a remote resource pack, bar.zip,
            // both with direct URLs on the local server.
            game.write("DLC/update/r.dc", V1 + "[update.required.foo]\ndirectUrl = \"" + url + "foo.jar\"\nbasic = {\"file_name\": \"foo.jar\"}\n"
                    + "[update.remote.bar]\ndirectUrl = \"" + url + "bar.zip\"\nbasic = {\"file_name\": \"bar.zip\", \"type\": \"resourcepack\"}\n");
            applyFromPrompt();
            // The required download screen comes before the remote one.
            waitFor(DlcRequiredDownloadScreen.class);
            assertTrue(shown().contains("- foo.jar"));
            press("Download");
            await(() -> shown().contains("Download failed"));
            assertTrue(shown().contains("HTTP 404"));

            // Creating the files lets a second press of Download succeed.
            Files.createDirectories(tmp.resolve("web"));
            Files.writeString(tmp.resolve("web/foo.jar"), "foo");
            Files.writeString(tmp.resolve("web/bar.zip"), "bar");
            press("Download");
            waitFor(DlcRemoteDownloadScreen.class);
            // The required jar lands in mods/.
            assertEquals("foo", game.read("mods/foo.jar"));
            assertTrue(shown().contains("- bar.zip"));
            press("Download");
            waitFor(DlcUpdateResultScreen.class);
            // The resource pack lands in DLC/.
            assertEquals("bar", game.read("DLC/bar.zip"));
        } finally {
            // The web server is not owned by TestGame, so it is stopped in finally even when an
            // assertion fails.
            web.stop(0);
        }
    }

    @Test
    void updateManagerListsPendingAndHistoryAndRollsBack() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            game.write("config/m.txt", "old");
            game.write("DLC/update/p/m.txt", "new");
            game.write("DLC/update/p/update.dc", V1 + "[file.add]\n\"m.txt\" = {\"appliedTarget\": \"config/m.txt\"}\n");
            // p is applied through the service with force false, not through the screens. This
            // leaves one history entry and the version at 1.0.0+1.1.0.
            assertTrue(DlcUpdateService.applyUpdates(DlcUpdateService.checkForUpdates().getUpdates(), false).isSuccess());
            // q starts at dlc 1.1.0, so it shows as pending after p.
            game.write("DLC/update/q.dc", "[version]\nbase = 1.0.0\ndlc = 1.1.0\ndlc_new = 1.2.0\n");

            MC.setScreen(new DlcMaLiLibScreen(null));
            press("Updates");
            String shown = shown();
            // The manager shows the current version, pending packages as "- name", and history as
            // "name: from -> to".
            assertTrue(shown.contains("Current version: 1.0.0+1.1.0") && shown.contains("- q.dc")
                    && shown.contains("p: 1.0.0+1.0.0 -> 1.0.0+1.1.0"), shown);
            press("Roll back");
            press("Yes");
            assertEquals("old", game.read("config/m.txt"));
            // After the rollback, p is listed as pending again.
            assertTrue(shown().contains("Rolled back to 1.0.0+1.0.0") && shown().contains("- p"));
            // Once nothing is left to roll back, the Roll back button is gone.
            assertFalse(shown().contains("Roll back"));
            press("Apply update");
            assertInstanceOf(DlcUpdatePromptScreen.class, MC.screen);

            // Turning the update manager off in settings removes the main screen's Updates button.
            game.settings("{\"ui\": {\"isUpdateManagerOn\": false}}");
            MC.setScreen(new DlcMaLiLibScreen(null));
            assertFalse(shown().contains("Updates"));
        }
    }
}
