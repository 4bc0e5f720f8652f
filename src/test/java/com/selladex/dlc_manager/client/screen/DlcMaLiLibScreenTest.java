/*
 * Drives the DLC manager screen through clicks, scrolls and key presses, and checks the text it
 * draws and the files it changes. The helpers render into a GuiGraphics that records drawn text.
 * They find widgets or list rows by label or name and click just inside their top-left corner.
 * Each test lays out DLC, mods, preset or redirect files, opens the screen, and walks through the
 * prompts for notices, conflicts, dependencies, alarms, presets, redirects and settings. Each test
 * then checks the resulting files, resource pack selection, opened URIs or saved config. The
 * screen is closed after each test.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.client.config.DlcServerConfigClient;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class DlcMaLiLibScreenTest {
    /**
     * All helpers act on MC.screen, the single screen currently shown.
     */
    private static final Minecraft MC = Minecraft.getInstance();

    @TempDir
    Path tmp;

    @AfterEach
    void closeScreen() {
        // Clearing the screen keeps one test's open screen and prompts from leaking into the next.
        MC.setScreen(null);
    }

    /**
     * Renders once and returns the text drawn, in draw order, with the mouse at the given point so
     * hover tooltips can be tested.
     */
    private static List<String> render(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics();
        MC.screen.render(graphics, mouseX, mouseY, 0);
        return graphics.drawnText();
    }

    private static String shown() {
        return String.join("\n", render(0, 0));
    }

    /**
     * Each text must appear after the previous match. For example, with drawn [A, B, A] and texts
     * (B, A), B matches at index 1 and A is then searched from index 2.
     */
    private static void assertShownInOrder(String... texts) {
        List<String> drawn = render(0, 0);
        int at = -1;
        for (String text : texts) {
            int next = drawn.subList(at + 1, drawn.size()).indexOf(text);
            assertTrue(next >= 0, text + " in order in " + drawn);
            at += next + 1;
        }
    }

    private static void click(int x, int y) {
        // The one-pixel offset puts the click inside the widget rather than on its edge.
        MC.screen.mouseClicked(x + 1, y + 1, 0);
    }

    private static void press(String label) {
        // A render first makes sure widgets are laid out for the current state before their
        // positions are read.
        render(0, 0);
        for (AbstractWidget widget : MC.screen.children()) {
            if (widget.getMessage().getString().equals(label)) {
                click(widget.getX(), widget.getY());
                return;
            }
        }
        fail(label + " not in " + shown());
    }

    /** The row of an item (by file name) or a redirect (by name). */
    private static DlcListEntry row(String name) {
        render(0, 0);
        for (DlcListEntry entry : ((DlcMaLiLibScreen) MC.screen).entries) {
            DlcListRow row = entry.getEntry();
            // Item rows match on file name, and redirect rows match on their en_us display name.
            // Rows with neither never match.
            if (row.getItem() != null ? name.equals(row.getItem().getName())
                    : row.getRedirectEntry() != null && name.equals(row.getRedirectEntry().resolveDisplayName("en_us"))) {
                return entry;
            }
        }
        return fail(name + " not listed");
    }

    private static void pressRowButton(String name) {
        // A row's first button is its toggle, or the open action for a redirect.
        ButtonBase button = row(name).buttons().get(0);
        click(button.getX(), button.getY());
    }

    @Test
    void managerListsByTypeAndFolderAndApplyEnablesAll() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            // PER_LAUNCH_MANAGER makes the notice appear over the manager as soon as it opens.
            game.write("DLC/notice.dc", "isNoticeEnabled = true\nshowFrequency = PER_LAUNCH_MANAGER\n[Contents]\nen_us = \"# Welcome\"\n");
            game.write("DLC/la.jar", "a");
            game.write("DLC/lc.jar", "c");
            // The display name has a formatting code, and the drawn text is expected without it.
            game.write("DLC/info/lc.dc", "[basic]\nfile_name = lc.jar\n[DisplayName]\nen_us = \"§6Big C\"\n");
            game.write("DLC/extra/lb.jar", "b");
            game.write("DLC/info/lb.dc", "AllowEnableByAll = false\n[basic]\nfile_name = lb.jar\n[DisplayName]\nen_us = \"Extra B\"\n");
            game.write("DLC/lh.jar", "h");
            game.write("DLC/info/lh.dc", "isHidden = true\n[basic]\nfile_name = lh.jar\n");
            // A zip with pack.mcmeta is listed as a resource pack, not a mod.
            game.zip("DLC/lrp.zip", "pack.mcmeta", "assets/x.txt");
            game.write("DLC/remote/redirect/site.dc", "RedirectUrl = \"https://example.org/site\"\n");

            MC.setScreen(new DlcMaLiLibScreen(null));
            assertTrue(shown().contains("Welcome"));
            press("OK");
            // Items are grouped by type and then by folder. Items with a display name are listed
            // under that name, such as Big C for lc.jar.
            assertShownInOrder("DLC Manager", "Mods", "DLC", "Big C", "la.jar", "DLC/extra", "Extra B", "Resource packs");
            // isHidden keeps lh.jar out of the list entirely.
            assertFalse(render(0, 0).contains("lh.jar"));
            // Three scroll steps bring the lower sections into view.
            for (int i = 0; i < 3; i++) {
                MC.screen.mouseScrolled(0, 0, 0, -1);
            }
            assertShownInOrder("lrp.zip", "Links", "site");

            press("Enable all");
            press("Apply");
            assertTrue(game.exists("mods/la.jar") && game.exists("resourcepacks/lrp.zip"));
            // lb has AllowEnableByAll set to false and lh is hidden, so Enable all skips both.
            assertFalse(game.exists("mods/lb.jar") || game.exists("mods/lh.jar"));
            // Applying also selects the copied pack in the game's resource pack repository.
            assertTrue(MC.getResourcePackRepository().getSelectedIds().contains("file/lrp.zip"));
            assertTrue(shown().contains("Restart the game"));
        }
    }

    @Test
    void conflictAsksFirstThenTheDependencyComesAlong() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            game.write("DLC/ca.jar", "a");
            game.write("DLC/cb.jar", "b");
            game.write("DLC/cc.jar", "c");
            game.write("mods/cc.jar", "c");
            game.write("DLC/cd.jar", "d");
            game.write("mods/cd.jar", "d");
            // ca needs cb, cb conflicts with the enabled cd, and the enabled cc conflicts with ca,
            // so enabling ca touches both enabled items.
            game.write("DLC/info/ca.dc", "dependencies = cb.jar\n[basic]\nfile_name = ca.jar\n");
            game.write("DLC/info/cb.dc", "conflicts = cd.jar\n[basic]\nfile_name = cb.jar\n");
            game.write("DLC/info/cc.dc", "conflicts = ca.jar\n[basic]\nfile_name = cc.jar\n");
            game.write("config/dlc_manager_state.json", "{\"mod:DLC|cc.jar\": {\"enabled\": true, \"appliedTargets\": [\"mods/cc.jar\"]},"
                    + " \"mod:DLC|cd.jar\": {\"enabled\": true, \"appliedTargets\": [\"mods/cd.jar\"]}}");

            MC.setScreen(new DlcMaLiLibScreen(null));
            pressRowButton("ca.jar");
            // The dependency's conflict is asked for with the item's own.
            assertTrue(shown().contains("turned off: cd.jar, cc.jar"));
            // Answering No cancels, so ca has to be pressed again to get the same prompt.
            press("No");
            pressRowButton("ca.jar");
            press("Turn them off and enable");
            assertTrue(shown().contains("This also needs cb.jar"));
            press("Enable dependencies");
            press("Apply");
            assertTrue(game.exists("mods/ca.jar") && game.exists("mods/cb.jar"));
            // Apply removes the installed copies of the items that were turned off.
            assertFalse(game.exists("mods/cc.jar") || game.exists("mods/cd.jar"));
        }
    }

    @Test
    void enableAllAsksForAlarmsAfterDependenciesAndSkipsWhatNeedsASkippedDependency() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            game.write("DLC/ga.jar", "a");
            game.write("DLC/gb.jar", "b");
            game.write("DLC/gd.jar", "d");
            game.write("DLC/ge.jar", "e");
            // ga carries an alarm with a tip. gd and ge are left out of Enable all, but gd can
            // still come in as gb's dependency.
            game.write("DLC/info/ga.dc", "alarm = true\n[basic]\nfile_name = ga.jar\n[tips]\nen_us = \"Loud sounds\"\n");
            game.write("DLC/info/gb.dc", "dependencies = gd.jar\n[basic]\nfile_name = gb.jar\n");
            game.write("DLC/info/gd.dc", "AllowEnableByAll = false\nconflicts = ge.jar\n[basic]\nfile_name = gd.jar\n");
            game.write("DLC/info/ge.dc", "AllowEnableByAll = false\n[basic]\nfile_name = ge.jar\n");

            MC.setScreen(new DlcMaLiLibScreen(null));
            press("Enable all");
            // Enable all first confirms the group with its dependencies and only then shows ga's
            // alarm. Declining the alarm leaves nothing marked to turn on.
            press("Enable group and dependencies");
            assertTrue(shown().contains("Loud sounds"));
            press("No");
            assertEquals(0, Collections.frequency(render(0, 0), "will turn on"));

            // gd now conflicts with an enabled item, so gb, which needs it, is skipped with it.
            pressRowButton("ge.jar");
            press("Enable all");
            press("Enable group and dependencies");
            // Skipping leaves out gd and gb. The 2 marked items are ge, from its own toggle, and
            // ga, after its alarm is accepted.
            press("Skip these, enable the rest");
            assertTrue(shown().contains("Loud sounds"));
            press("Yes");
            assertEquals(2, Collections.frequency(render(0, 0), "will turn on"));
        }
    }

    @Test
    void alarmAndRedirectAskBeforeActing() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            game.write("DLC/aa.jar", "a");
            game.write("DLC/ab.jar", "b");
            // aa carries an alarm and also needs ab, so the alarm and the dependency prompts both
            // come up for one click.
            game.write("DLC/info/aa.dc", "alarm = true\ndependencies = ab.jar\n[basic]\nfile_name = aa.jar\n[tips]\nen_us = \"Loud sounds\"\n");
            game.write("DLC/remote/redirect/docs.dc", "RedirectUrl = \"https://example.org/docs\"\n[notice]\nen_us = \"Opens the wiki\"\n");

            MC.setScreen(new DlcMaLiLibScreen(null));
            pressRowButton("aa.jar");
            assertTrue(shown().contains("Loud sounds"));
            press("Yes");
            // The list is back before the enable goes on, so its dependency prompt stays open.
            press("Enable dependencies");
            // The two marked items are aa and ab.
            assertEquals(2, Collections.frequency(render(0, 0), "will turn on"));

            pressRowButton("docs");
            assertTrue(shown().contains("Opens the wiki") && shown().contains("Open https://example.org/docs"));
            // The URI is opened only after Yes, and the manager stays open afterwards.
            assertFalse(Util.openedUris().contains("https://example.org/docs"));
            press("Yes");
            assertEquals("https://example.org/docs", Util.openedUris().get(Util.openedUris().size() - 1));
            assertInstanceOf(DlcMaLiLibScreen.class, MC.screen);
        }
    }

    @Test
    void presetInForceBlocksItsItemsUntilPresetsAreOff() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            game.write("DLC/pa.jar", "a");
            game.write("DLC/pb.jar", "b");
            // The identifier is written as PA.jar but matches pa.jar, so identifiers are matched
            // regardless of case. Only the enabled preset is in force.
            game.write("DLC/preset/survival.dc", "enable = true\nidentifiers = [\"PA.jar\"]\n[DisplayName]\nen_us = \"Survival\"\n");
            game.write("DLC/preset/loose.dc", "enable = false\nidentifiers = pb.jar\n[DisplayName]\nen_us = \"Loose\"\n");

            MC.setScreen(new DlcMaLiLibScreen(null));
            pressRowButton("pa.jar");
            // The pa press changes nothing, and only pb turns on.
            pressRowButton("pb.jar");
            DlcListEntry pa = row("pa.jar");
            // Hovering at this offset inside pa's row draws the tooltip that names the preset.
            List<String> drawn = render(pa.getX() + 12, pa.getY() + 8);
            assertTrue(drawn.contains("Fixed by the preset Survival"));
            assertEquals(1, Collections.frequency(drawn, "will turn on"));

            // With preset functions turned off, pa can be toggled, making two marked items.
            game.settings("{\"ui\": {\"isPresetFuncOn\": false}}");
            pressRowButton("pa.jar");
            assertEquals(2, Collections.frequency(render(0, 0), "will turn on"));
        }
    }

    @Test
    void settingsScreenSavesChangedOptions() throws Exception {
        // The settings are static, so they are snapshotted here and reloaded in finally.
        JsonObject before = DlcServerConfigClient.toJson();
        try (TestGame game = new TestGame(tmp)) {
            MC.setScreen(new DlcMaLiLibScreen(null));
            press("Settings");
            press("Interface");
            // This toggles an Interface option that starts labelled On. The saved file later shows
            // isEnableAllButtonShown as false.
            press("On");
            press("Server");
            // The API port field is found by its current value 10086 rather than by position.
            EditBox port = MC.screen.children().stream().filter(w -> w instanceof EditBox box && box.getValue().equals("10086"))
                    .map(EditBox.class::cast).findFirst().orElseThrow();
            click(port.getX(), port.getY());
            // Five backspaces (key 259) clear the five digits of 10086.
            for (int i = 0; i < 5; i++) {
                MC.screen.keyPressed(259, 0, 0);
            }
            // An emptied number field keeps the value from when the screen opened; its label's hover shows the comment.
            assertEquals(10086, DlcServerConfigClient.toJson().getAsJsonObject("api").get("apiPort").getAsInt());
            assertTrue(render(20, port.getY()).contains("Port the DLC API listens on."));
            "8080".chars().forEach(c -> MC.screen.charTyped((char) c, 0));
            // Key 256 leaves the settings screen, returns to the manager, and saves the changes,
            // as the checks below show.
            MC.screen.keyPressed(256, 0, 0);

            assertInstanceOf(DlcMaLiLibScreen.class, MC.screen);
            // The Enable all button is gone, matching the option turned off above.
            assertFalse(shown().contains("Enable all"));
            assertEquals(8080, DlcPathConfig.getApiPort());
            JsonObject saved = JsonParser.parseString(game.read("config/dlc_manager.json")).getAsJsonObject();
            assertFalse(saved.getAsJsonObject("ui").get("isEnableAllButtonShown").getAsBoolean());
        } finally {
            DlcServerConfigClient.loadFromJson(before);
        }
    }
}
