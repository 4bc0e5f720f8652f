package com.selladex.dlc_manager.core;

import net.neoforged.fml.loading.FMLPaths;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * The game directory and the install targets inside it.
 */
public final class DlcPaths {
    private DlcPaths() {
    }

    /**
     * Absolute and normalised, never null.
     */
    public static Path gameDir() {
        // Normalised so that startsWith and relativize against it match normalised targets.
        return FMLPaths.GAMEDIR.get().toAbsolutePath().normalize();
    }

    public static Path modsDir() {
        return gameDir().resolve("mods");
    }

    /**
     * The TACZ mod's own pack folder, where TACZ packs are installed; their sources sit in the DLC
     * roots (DlcPathConfig.getTaczDlcRoots).
     */
    public static Path taczDir() {
        return gameDir().resolve("tacz");
    }

    /**
     * Either slash works; a relative path resolves against the game directory. Blank or invalid
     * input gives null.
     */
    public static Path resolveAppliedTarget(String raw) {
        // Backslashes become slashes first, so "mods\a.jar" names the same target on every
        // platform.
        Path path = parsePathLenient(raw == null ? null : raw.replace('\\', '/'));
        // A raw value of "\"\"" strips to an empty path. This check gives null there instead of
        // the game directory itself.
        if (path == null || path.toString().isEmpty()) {
            return null;
        }
        // An absolute raw path replaces the game directory here.
        return gameDir().resolve(path).normalize();
    }

    /**
     * The raw text is passed too, since normalising drops a trailing slash: "cfg/" is a folder to
     * copy into, and so is an existing folder when the source is a single file.
     */
    public static boolean isAppliedTargetDirectory(String raw, Path resolvedTarget, Path firstSource) {
        String trimmed = raw == null ? "" : raw.trim();
        if (trimmed.endsWith("/") || trimmed.endsWith("\\")) {
            return true;
        }
        // A folder source onto an existing folder does not count as a directory target.
        return resolvedTarget != null && Files.isDirectory(resolvedTarget)
                && firstSource != null && !Files.isDirectory(firstSource);
    }

    /**
     * Trims, drops surrounding quotes, and gives null instead of throwing on an invalid path.
     */
    public static Path parsePathLenient(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String text = raw.trim();
        // The length check keeps a lone quote as it is. It both starts and ends the text, so
        // substring(1, 0) would otherwise throw.
        if (text.length() >= 2 && (text.startsWith("\"") && text.endsWith("\"") || text.startsWith("'") && text.endsWith("'"))) {
            text = text.substring(1, text.length() - 1).trim();
        }
        try {
            return Path.of(text);
        } catch (InvalidPathException e) {
            return null;
        }
    }
}
