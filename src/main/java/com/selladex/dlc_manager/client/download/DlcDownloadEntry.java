package com.selladex.dlc_manager.client.download;

import com.google.gson.JsonObject;
import com.selladex.dlc_manager.client.remote.DlcRedirectEntry;
import com.selladex.dlc_manager.client.remote.DlcRedirectLoader;
import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * One .dc under remote/ or required/ describing a file to download: [basic] identifier, file_name;
 * [download] directUrl, modrinth_projectid, curseforge_projectid; a top-level appliedTarget;
 * [DisplayName] language -> name.
 */
public class DlcDownloadEntry {
    private Path configPath;
    private String key;
    private String identifier;
    private String fileName;
    private String appliedTarget;
    private String directUrl;
    private String modrinthId;
    private String curseforgeId;
    private final Map<String, String> displayNames = new LinkedHashMap<>();

    /**
     * The .dc files under dir except the excluded path, keyed by their path under dir. Files
     * without a file_name or any download source are left out.
     */
    public static <T extends DlcDownloadEntry> List<T> load(Path dir, Path excluded, Supplier<T> factory) {
        List<T> entries = new ArrayList<>();
        // A null or missing folder gives an empty list.
        if (dir == null || !Files.isDirectory(dir)) {
            return entries;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // startsWith compares path names, so excluded skips that file or everything under that
            // folder. Sorting keeps the order stable whatever order the walk returns.
            for (Path file : walk.filter(DcConfigIO::isDc).filter(path -> !path.startsWith(excluded)).sorted().toList()) {
                T entry = factory.get();
                // A fresh instance per file: read fills its fields, and a rejected entry is simply
                // not added.
                if (entry.read(dir, file)) {
                    entries.add(entry);
                }
            }
        } catch (IOException ignored) {
        }
        return entries;
    }

    boolean read(Path dir, Path file) {
        JsonObject obj = DcConfigIO.read(file, DcConfigIO.Layout.DLC_STRUCTURED);
        JsonObject download = JsonCaseUtil.getObjectIgnoreCase(obj, "download");
        configPath = file;
        // Backslashes become slashes, so keys read the same on every system, e.g. sub\a.dc becomes
        // sub/a.dc.
        key = dir.relativize(file).toString().replace('\\', '/');
        fileName = text(obj, "file_name");
        // A blank identifier falls back to file_name.
        identifier = text(obj, "identifier").isEmpty() ? fileName : text(obj, "identifier");
        appliedTarget = text(obj, "appliedTarget");
        directUrl = text(download, "directUrl");
        modrinthId = text(download, "modrinth_projectid");
        curseforgeId = text(download, "curseforge_projectid");
        displayNames.putAll(DlcRedirectLoader.readLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "DisplayName")));
        // Kept only with a file name and at least one source. Values are trimmed, so whitespace
        // counts as empty.
        return !fileName.isEmpty() && !(directUrl + modrinthId + curseforgeId).isEmpty();
    }

    private static String text(JsonObject obj, String key) {
        String value = JsonCaseUtil.getStringIgnoreCase(obj, key);
        // An absent key reads as "", so callers test isEmpty, never null.
        return value == null ? "" : value.trim();
    }

    /**
     * Tries directUrl, then Modrinth, then CurseForge, saving file_name into dir: a source that does
     * not resolve or fails to download falls through to the next. Cancel is not caught.
     */
    public Path download(Path dir, DlcDownloadService.ProgressListener progress, BooleanSupplier cancel) throws IOException {
        // Thrown only when no source gives a URL; otherwise it is replaced by the latest failure.
        IOException last = new IOException("No download source for " + fileName);
        for (int source = 0; source < 3; source++) {
            try {
                String url = switch (source) {
                    // A blank source gives null and is skipped; modrinth and curseforge also
                    // return null for a blank id.
                    case 0 -> directUrl.isEmpty() ? null : directUrl;
                    case 1 -> DlcDownloadSources.modrinth(modrinthId);
                    default -> DlcDownloadSources.curseforge(curseforgeId);
                };
                if (url != null) {
                    return DlcDownloadService.download(url, dir, fileName, progress, cancel);
                }
            } catch (DlcDownloadService.DownloadCanceledException e) {
                throw e;
            } catch (IOException | RuntimeException e) {
                // Runtime errors from resolving a source are wrapped, so the loop goes on and the
                // caller only sees an IOException.
                last = e instanceof IOException io ? io : new IOException(e.getMessage(), e);
            }
        }
        // Only the last failure is reported.
        throw last;
    }

    /** The requested language, then en_us, then the first name; the identifier when there is none. */
    public String resolveDisplayName(String lang) {
        return DlcRedirectEntry.resolveLocalized(displayNames, lang, identifier);
    }

    public Path getConfigPath() {
        return configPath;
    }

    /** The .dc path under remote/ or required/, with forward slashes. */
    public String getKey() {
        return key;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getFileName() {
        return fileName;
    }

    public String getAppliedTarget() {
        return appliedTarget;
    }
}
