/*
 * Exercises DlcUpdateService in a temp game directory. It covers finding pending packages that
 * chain from the current version, applying their file operations and required entries, stopping on
 * missing paths unless forced, rolling back, importing package files, filtering by Dist, and
 * refusing paths that leave the game directory. Packages come as single .dc files, folders with an
 * update.dc, or zips holding one. pending() and apply() each run a fresh checkForUpdates(), so
 * every call sees the files as they are at that moment. The version and history are read back
 * through DlcUpdateVersion and listUpdateHistory.
 */
package com.selladex.dlc_manager.client.update;

import com.google.gson.JsonObject;
import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.core.DcConfigIO;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcUpdateServiceTest {
    /**
     * Moves dlc 1.0.0 to 1.1.0 on base 1.0.0, which is the first step when no version file exists.
     */
    private static final String V1 = "[version]\nbase = 1.0.0\ndlc = 1.0.0\ndlc_new = 1.1.0\n";

    @TempDir
    Path tmp;

    private static void zip(Path file, String... namesAndTexts) throws IOException {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            // Arguments come in name and text pairs. An odd count makes namesAndTexts[i + 1] throw
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes());
            }
        }
    }

    private static List<String> pending() {
        return DlcUpdateService.checkForUpdates().getUpdates().stream().map(DlcUpdatePackage::getName).toList();
    }

    private static DlcUpdateService.UpdateApplyResult apply(boolean force) {
        return DlcUpdateService.applyUpdates(DlcUpdateService.checkForUpdates().getUpdates(), force);
    }

    @Test
    void checkFindsChainedPackagesInOrder() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            zip(game.dir.resolve("DLC/update/b.zip"), "update.dc", V1, "mods/x.jar", "x");
            // a.dc starts at dlc 1.1.0, where b.zip ends, so it follows b.zip even though its name
            // sorts first.
            game.write("DLC/update/a.dc", "[version]\nbase = 1.0.0\ndlc = 1.1.0\nbase_new = 2.0.0\n");
            // c.dc needs base 9.0.0, which no chain reaches, so it is not pending.
            game.write("DLC/update/c.dc", "[version]\nbase = 9.0.0\ndlc = 1.0.0\nbase_new = 9.1.0\n");
            assertEquals(List.of("b.zip", "a.dc"), pending());
        }
    }

    @Test
    void applyChangesFilesVersionAndHistory() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            game.write("config/a.txt", "x = 1");
            game.write("config/old.txt", "old");
            // The package mixes every operation. The move makes config/b.txt, which the modify
            // then edits, and the trailing slash in appliedTarget "mods/" keeps the added file's
            // name.
            zip(game.dir.resolve("DLC/update/p.zip"), "new.jar", "jar", "update.dc", V1 + """
                    [file]
                    del = "config/old.txt"
                    [file.add]
                    "new.jar" = {"appliedTarget": "mods/"}
                    [file.move]
                    config/a.txt = config/b.txt
                    [file.modify]
                    config/b.txt = {"find": "1", "replace": "2"}
                    [update.required.foo]
                    modrinth = "abc"
                    basic = {"file_name": "foo.jar"}
                    """);
            DlcUpdateService.UpdateApplyResult result = apply(false);
            assertTrue(result.isSuccess());
            assertTrue(result.hasRequiredAdd());
            assertFalse(result.hasRemoteAdd());
            assertFalse(game.exists("config/old.txt"));
            assertEquals("jar", game.read("mods/new.jar"));
            assertEquals("x = 2", game.read("config/b.txt"));
            // The required entry is written as DLC/required/foo.dc, with the modrinth value stored
            // under download.modrinth_projectid.
            JsonObject foo = DcConfigIO.read(game.dir.resolve("DLC/required/foo.dc"), DcConfigIO.Layout.GENERIC);
            assertEquals("abc", foo.getAsJsonObject("download").get("modrinth_projectid").getAsString());
            assertEquals("foo.jar", foo.getAsJsonObject("basic").get("file_name").getAsString());
            assertEquals("1.1.0", DlcUpdateVersion.load(game.dir.resolve("DLC")).getDlc());
            assertEquals("1.0.0+1.1.0", DlcUpdateService.listUpdateHistory().get(0).to);
            // Once applied, the package is no longer pending.
            assertEquals(List.of(), pending());
        }
    }

    @Test
    void missingPathsStopTheApplyUntilForced() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            game.write("DLC/update/p/x.txt", "x");
            // [file] can also hold add as an inline object.
            game.write("DLC/update/p/update.dc", V1 + "[file]\ndel = \"config/gone.txt\"\nadd = {\"x.txt\": {}}\n");
            DlcUpdateService.UpdateApplyResult result = apply(false);
            assertTrue(result.isMissing());
            assertEquals(List.of("config/gone.txt"), result.getMissingPaths());
            // A missing path stops the whole apply, so the add does not happen and no version file
            // is written.
            assertFalse(game.exists("x.txt"));
            assertNull(DlcUpdateVersion.load(game.dir.resolve("DLC")));

            // A forced apply skips the missing path and completes.
            assertTrue(apply(true).isSuccess());
            assertEquals("x", game.read("x.txt"));
            assertEquals("1.1.0", DlcUpdateVersion.load(game.dir.resolve("DLC")).getDlc());
        }
    }

    @Test
    void rollbackRestoresFilesAndVersion() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            game.write("config/a.txt", "old");
            game.write("DLC/update/p/a.txt", "new");
            game.write("DLC/update/p/n/b.txt", "b");
            // "n/" adds a folder with no target, so it lands at n/ in the game root.
            game.write("DLC/update/p/update.dc", V1 + "[file.add]\n\"a.txt\" = {\"appliedTarget\": \"config/a.txt\"}\n\"n/\" = {}\n");
            assertTrue(apply(false).isSuccess());
            assertEquals("new", game.read("config/a.txt"));

            DlcUpdateService.UpdateRollbackResult result = DlcUpdateService.rollbackTo("1.0.0+1.0.0");
            assertTrue(result.isSuccess());
            assertEquals("1.0.0+1.0.0", result.getVersion());
            assertEquals("old", game.read("config/a.txt"));
            // The rollback removes the folder the update created.
            assertFalse(game.exists("n"));
            DlcUpdateVersion version = DlcUpdateVersion.load(game.dir.resolve("DLC"));
            assertEquals("1.0.0", version.getDlc());
            // The version file records the version the rollback left.
            assertEquals("1.0.0+1.1.0", version.getRollbackFrom());
            assertTrue(DlcUpdateService.isRollbackMarkerActive(version.getRollbackFrom(), version.getBase(), version.getDlc()));
            assertEquals(List.of(), DlcUpdateService.listUpdateHistory());
            // The rolled-back entry drops out of the normal history but is still reachable through
            // listUpdateHistoryFrom with the rollbackFrom value.
            assertEquals(1, DlcUpdateService.listUpdateHistoryFrom(version.getRollbackFrom()).size());
        }
    }

    @Test
    void importTakesAPackageFileIntoTheUpdateFolder() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            assertTrue(DlcUpdateService.importUpdatePackage(game.write("downloads/u.dc", V1)));
            assertEquals(List.of("u.dc"), pending());
            // Importing a file that is already in DLC/update still succeeds and keeps it.
            assertTrue(DlcUpdateService.importUpdatePackage(game.dir.resolve("DLC/update/u.dc")));
            assertTrue(game.exists("DLC/update/u.dc"));
            zip(game.dir.resolve("downloads/bad.zip"), "readme.txt", "x");
            // A zip with no update.dc is refused and not copied.
            assertFalse(DlcUpdateService.importUpdatePackage(game.dir.resolve("downloads/bad.zip")));
            assertFalse(game.exists("DLC/update/bad.zip"));
        }
    }

    @Test
    void addFollowsOverrideModeAndModifyItsWhich() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            for (String file : List.of("t/true.txt", "t/false/x.txt", "t/all/z.txt", "t/none.txt")) {
                game.write(file, "old");
            }
            for (String file : List.of("a.txt", "b.txt", "d/x.txt", "d/y.txt", "e/x.txt")) {
                game.write("DLC/update/p/" + file, "new");
            }
            for (int i = 1; i <= 3; i++) {
                game.write("w/" + i + ".txt", "a a a");
            }
            game.write("w/4.json", "{\"k\": \"v\"}");
            // With no override, t/true.txt is replaced. With false, existing files are kept while
            // new ones are added. With "all", the target folder is replaced whole. With "none",
            // the file is left alone. For modify, which "0,2" on "a a a" replaces matches 0 and 2,
            // giving "b a b", "last" gives "a a b", and no which replaces every match. The
            // w/4.json find text names a key "x" that the file lacks, yet the expected result
            // below is {"k": "w"}.
            game.write("DLC/update/p/update.dc", V1 + """
                    [file.add]
                    "a.txt" = {"appliedTarget": "t/true.txt"}
                    "d/" = {"appliedTarget": "t/false/", "override": false}
                    "e/" = {"appliedTarget": "t/all/", "override": "all"}
                    "b.txt" = {"appliedTarget": "t/none.txt", "override": "none"}
                    [file.modify]
                    w/1.txt = {"find": "a", "replace": "b", "which": "0,2"}
                    w/2.txt = {"find": "a", "replace": "b", "which": "last"}
                    w/3.txt = {"find": "a", "replace": "b"}
                    w/4.json = {"find": "\\"x\\": 1,\\n\\"k\\": \\"v\\"", "replace": "\\"k\\": \\"w\\""}
                    """);
            assertTrue(apply(false).isSuccess());
            assertEquals("new", game.read("t/true.txt"));
            assertEquals("old", game.read("t/false/x.txt"));
            assertEquals("new", game.read("t/false/y.txt"));
            assertFalse(game.exists("t/all/z.txt"));
            assertEquals("new", game.read("t/all/x.txt"));
            assertEquals("old", game.read("t/none.txt"));
            assertEquals("b a b", game.read("w/1.txt"));
            assertEquals("a a b", game.read("w/2.txt"));
            assertEquals("b b b", game.read("w/3.txt"));
            assertEquals("{\"k\": \"w\"}", game.read("w/4.json"));
        }
    }

    @Test
    void platformFilterFollowsTheSide() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            // platform limits c.dc to clients and s.dc to servers.
            game.write("DLC/update/c.dc", "[version]\nplatform = client\nbase = 1.0.0\ndlc = 1.0.0\ndlc_new = 2.0.0\n");
            game.write("DLC/update/s.dc", "[version]\nplatform = server\nbase = 1.0.0\ndlc = 1.0.0\ndlc_new = 3.0.0\n");
            assertEquals(List.of("c.dc"), pending());
            // FMLEnvironment.dist is static and shared, so the finally block resets it to CLIENT
            // even if an assertion fails.
            FMLEnvironment.dist = Dist.DEDICATED_SERVER;
            assertEquals(List.of("s.dc"), pending());
        } finally {
            FMLEnvironment.dist = Dist.CLIENT;
        }
    }

    @Test
    void pathLeavingTheGameDirectoryRefusesThePackage() throws Exception {
        // outside.txt sits in the game directory's parent, which "../outside.txt" reaches.
        Files.writeString(tmp.resolve("outside.txt"), "keep");
        try (TestGame game = new TestGame(tmp.resolve("game"))) {
            game.write("config/a.txt", "a");
            game.write("DLC/update/p.dc", V1 + "[file]\ndel = [\"config/a.txt\", \"../outside.txt\"]\n");
            DlcUpdateService.UpdateApplyResult result = apply(false);
            // One escaping path refuses the whole package. It is neither a success nor a
            // missing-path stop, and even the in-range config/a.txt is not deleted.
            assertFalse(result.isSuccess() || result.isMissing());
            assertTrue(game.exists("config/a.txt"));
            assertTrue(Files.exists(tmp.resolve("outside.txt")));
        }
    }
}
