package com.selladex.dlc_manager.client.preset;

import com.selladex.dlc_manager.client.remote.DlcRedirectEntry;
import com.selladex.dlc_manager.client.remote.DlcRedirectLoader;
import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcTooltipLoader;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The presets in force: each <dlcRoot>/preset/*.dc with enable = true fixes the DLC identifiers
 * listed in its "identifiers" (an array or a comma-separated string), which then cannot be
 * switched either way; its [DisplayName] names it. With the preset function off nothing is fixed.
 */
public final class DlcPresetRuntimeState {
    /**
     * null means not read yet; reload and load both hold the class lock.
     */
    private static List<Preset> presets;

    private record Preset(Path file, JsonObject names, Set<String> identifiers) {
    }

    private DlcPresetRuntimeState() {
    }

    /** Reads the preset folder again at the next question (the DLC manager calls it as it opens). */
    public static synchronized void reload() {
        presets = null;
    }

    public static boolean isDlcBlocked(String identifier) {
        return !getBlockers(identifier).isEmpty();
    }

    /** The names of the presets in force that fix the identifier, for the language; never null. */
    public static List<String> getDlcBlockerNames(String identifier, String lang) {
        List<String> names = new ArrayList<>();
        for (Preset preset : getBlockers(identifier)) {
            // Falls back to the file name without .dc in any case, e.g. Hard.DC gives Hard.
            names.add(DlcRedirectEntry.resolveLocalized(DlcRedirectLoader.readLocalized(preset.names()), lang,
                    preset.file().getFileName().toString().replaceFirst("(?i)\\.dc$", "")));
        }
        return names;
    }

    private static List<Preset> getBlockers(String identifier) {
        // The function switch is read on every call, so turning it off frees every DLC without a
        // reload.
        if (identifier == null || !DlcPathConfig.isPresetFuncOn()) {
            return List.of();
        }
        // Lookup is by the trimmed, lowercased identifier, matching the lowercased set from
        // identifiers().
        String key = identifier.trim().toLowerCase(Locale.ROOT);
        // A DLC fixed by several presets yields each of them.
        return load().stream().filter(preset -> preset.identifiers().contains(key)).toList();
    }

    private static synchronized List<Preset> load() {
        if (presets != null) {
            return presets;
        }
        // Set before reading, so even a failed read stays cached as empty until reload.
        presets = new ArrayList<>();
        Path root = DlcPathConfig.getDlcRoot();
        if (root == null || !Files.isDirectory(root.resolve("preset"))) {
            return presets;
        }
        try (Stream<Path> files = Files.list(root.resolve("preset"))) {
            // Only the folder itself, not subfolders, sorted so the names come in file order.
            for (Path file : files.filter(DcConfigIO::isDc).sorted().toList()) {
                JsonObject preset = DcConfigIO.read(file, DcConfigIO.Layout.GENERIC);
                // A preset without enable = true is left out entirely.
                if (preset != null && JsonCaseUtil.getBooleanIgnoreCase(preset, "enable", false)) {
                    presets.add(new Preset(file, JsonCaseUtil.getObjectIgnoreCase(preset, "DisplayName"),
                            identifiers(JsonCaseUtil.getIgnoreCase(preset, "identifiers"))));
                }
            }
        } catch (IOException ignored) {
            // An unreadable folder fixes nothing.
        }
        return presets;
    }

    private static Set<String> identifiers(JsonElement element) {
        Set<String> identifiers = new HashSet<>();
        DlcTooltipLoader.TooltipData.list(element).forEach(identifier -> identifiers.add(identifier.toLowerCase(Locale.ROOT)));
        return identifiers;
    }
}
