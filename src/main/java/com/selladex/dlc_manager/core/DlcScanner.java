/*
 * Walks the configured DLC root folders and builds, for every DlcType, a list of DlcItem entries
 * for the packs, mods and loose files found there. scan creates an empty list per type and loads
 * tooltip metadata from the first DLC root. It then hands each distinct existing root to scanRoot,
 * whose file visitor skips metadata and TACZ subtrees, classifies folders and archives, and passes
 * each hit to addItem. When the tacz mod is loaded, scanTaczRoots adds each top-level folder or
 * zip of the TACZ roots as a TACZ pack. addItem applies tooltip overrides and takes the enabled
 * flag either from saved state or, when detection is requested, by probing the game's target
 * folders.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * Has no fields, so every call to scan rebuilds its result from disk and from DlcConfig state at
 * that moment.
 */
public class DlcScanner {
    /**
     * Leaves installed-state detection off, so each item's enabled flag comes from the saved
     * DlcConfig state looked up by its id.
     */
    public Map<DlcType, List<DlcItem>> scan() {
        return scan(false);
    }

    /**
     * With detectInstalledState set, enabled is found by checking target folders (or resource pack
     * selection), and enabled items also get their applied target paths filled in.
     */
    public Map<DlcType, List<DlcItem>> scan(boolean detectInstalledState) {
        // Every DlcType gets a list up front, so the later grouped.get(effectiveType).add never
        // meets a null list, and types with no items still map to an empty list.
        Map<DlcType, List<DlcItem>> grouped = new EnumMap<>(DlcType.class);
        for (DlcType type : DlcType.values()) {
            grouped.put(type, new ArrayList<>());
        }

        List<Path> roots = DlcPathConfig.getDlcRoots();
        List<Path> taczRoots = DlcPathConfig.getTaczDlcRoots();
        DlcTooltipLoader tooltipLoader = new DlcTooltipLoader();
        // Only the first configured root supplies tooltip metadata and the shared info folder;
        // with no roots there are no tooltips and a null info folder, which isUnderInfoDir treats
        // as matching nothing.
        Path mainDlcRoot = DlcPathConfig.getDlcRoots().isEmpty() ? null : DlcPathConfig.getDlcRoots().get(0);
        Path mainInfoDir = mainDlcRoot == null ? null : mainDlcRoot.resolve("info");
        Map<String, DlcTooltipLoader.TooltipData> tooltips = mainDlcRoot == null
                ? Map.of()
                : tooltipLoader.loadTooltips(mainDlcRoot);

        // Guards against scanning the same root twice when it is configured more than once; Path
        // values are compared as given.
        Set<Path> seen = new HashSet<>();
        for (Path root : roots) {
            // A missing root is skipped rather than failing the whole scan.
            if (!Files.exists(root)) {
                continue;
            }
            if (seen.contains(root)) {
                continue;
            }
            seen.add(root);
            scanRoot(grouped, root, taczRoots, tooltips, tooltipLoader, mainInfoDir, detectInstalledState);
        }

        // scanRoot always excludes TACZ roots from the normal walk, so their contents are listed
        // only through this separate pass when the tacz mod is present.
        if (CrossPlatformRuntime.isModLoaded("tacz")) {
            scanTaczRoots(grouped, tooltipLoader, detectInstalledState);
        }

        return grouped;
    }

    /**
     * Walks one root depth-first; a folder recognised as a pack becomes a single item and its
     * contents are not visited, while files become items when they are jars, zips, or named by a
     * tooltip.
     */
    private void scanRoot(Map<DlcType, List<DlcItem>> grouped,
            Path root,
            List<Path> taczRoots,
            Map<String, DlcTooltipLoader.TooltipData> tooltips,
            DlcTooltipLoader tooltipLoader,
            Path infoDir,
            boolean detectInstalledState) {
        // 在根目录扫描过程中，额外排除元数据区域（info、required、remote、preset、update 及临时目录）。
        Path localInfoDir = root.resolve("info");
        Path localRequiredDir = root.resolve("required");
        Path localRemoteDir = root.resolve("remote");
        Path localPresetDir = root.resolve("preset");
        Path localUpdateDir = root.resolve("update");
        // The current and legacy temp folders are skipped through the same prefix check as the
        // update folder.
        Path localTmpDir = DlcTmpPaths.root(root);
        Path localLegacyTmpDir = DlcTmpPaths.legacyRoot(root);
        // Maps every file listed by an UNKNOWN-typed tooltip to that tooltip's key, so visitFile
        // can list a multi-file group only once, under its primary file.
        Map<String, String> groupedOwners = buildGroupedOwners(tooltips);
        // An IOException aborts only this root; items already added to grouped earlier in the walk
        // are kept.
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // The root is entered before any check, so a root that itself holds
                    // pack.mcmeta and assets is walked into rather than listed as one pack.
                    if (root.equals(dir)) {
                        return FileVisitResult.CONTINUE;
                    }
                    // 跳过元数据区域、TACZ 子树以及已识别为包的目录。
                    if (isUnderInfoDir(dir, infoDir) || isUnderInfoDir(dir, localInfoDir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    if (isUnderRequiredDir(dir, localRequiredDir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    if (isUnderRemoteDir(dir, localRemoteDir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    if (isUnderPresetDir(dir, localPresetDir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    if (isUnderUpdateDir(dir, localUpdateDir) || isUnderUpdateDir(dir, localTmpDir)
                            || isUnderUpdateDir(dir, localLegacyTmpDir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    if (isUnderTaczRoot(dir, taczRoots)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    // Only folders with pack.mcmeta plus assets or data get a type; SKIP_SUBTREE
                    // then keeps their inner files from being listed separately.
                    DlcType type = classifyDirectory(dir);
                    if (type != null) {
                        addItem(grouped, root, dir, type, tooltips, tooltipLoader, infoDir, detectInstalledState);
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // The file checks repeat the folder ones because the root itself is never
                    // filtered: if the root lies inside a TACZ root or the main info folder, or a
                    // plain file is named like an excluded folder, only these checks catch it.
                    if (isUnderInfoDir(file, infoDir) || isUnderInfoDir(file, localInfoDir)) {
                        return FileVisitResult.CONTINUE;
                    }
                    if (isUnderRequiredDir(file, localRequiredDir)) {
                        return FileVisitResult.CONTINUE;
                    }
                    if (isUnderRemoteDir(file, localRemoteDir)) {
                        return FileVisitResult.CONTINUE;
                    }
                    if (isUnderPresetDir(file, localPresetDir)) {
                        return FileVisitResult.CONTINUE;
                    }
                    if (isUnderUpdateDir(file, localUpdateDir) || isUnderUpdateDir(file, localTmpDir)
                            || isUnderUpdateDir(file, localLegacyTmpDir)) {
                        return FileVisitResult.CONTINUE;
                    }
                    if (isUnderTaczRoot(file, taczRoots)) {
                        return FileVisitResult.CONTINUE;
                    }
                    String name = file.getFileName().toString();
                    // Forward slashes make the key match those built by buildGroupedOwners on any
                    // platform, e.g. root/x/a.txt becomes "x/a.txt".
                    String relative = root.relativize(file).toString().replace('\\', '/');
                    String owner = groupedOwners.get(relative);
                    // A file owned by another entry is skipped. Example: tooltip "pack.cfg" lists
                    // "x/a.txt"; visiting x/a.txt finds owner "pack.cfg", which differs from
                    // "a.txt", so no item is made for it.
                    if (owner != null && !owner.equals(name)) {
                        return FileVisitResult.CONTINUE;
                    }
                    // Jars are listed as mods without looking inside; the suffix test is
                    // case-sensitive, and a tooltip may still change the type in addItem.
                    if (name.endsWith(".jar")) {
                        addItem(grouped, root, file, DlcType.MOD, tooltips, tooltipLoader, infoDir, detectInstalledState);
                        return FileVisitResult.CONTINUE;
                    }
                    // A zip that is not a pack or cannot be read becomes UNKNOWN, which addItem
                    // drops unless its tooltip supplies another valid type or an AppliedTarget.
                    if (name.endsWith(".zip")) {
                        DlcType type = classifyZip(file);
                        addItem(grouped, root, file, type != null ? type : DlcType.UNKNOWN, tooltips, tooltipLoader,
                                infoDir, detectInstalledState);
                        return FileVisitResult.CONTINUE;
                    }
                    // Any other file appears only when a tooltip entry is keyed by its bare file
                    // name.
                    if (tooltips != null && tooltips.containsKey(name)) {
                        addItem(grouped, root, file, DlcType.UNKNOWN, tooltips, tooltipLoader, infoDir, detectInstalledState);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Path.startsWith compares whole name elements after normalize, so a folder "tacz2" is not
     * under a TACZ root "tacz".
     */
    private boolean isUnderTaczRoot(Path path, List<Path> taczRoots) {
        Path normalized = path.normalize();
        for (Path taczRoot : taczRoots) {
            Path root = taczRoot.normalize();
            if (normalized.startsWith(root)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null folder contains nothing. normalize resolves ".." lexically, so root/info/../mods/x
     * becomes root/mods/x and is not under root/info.
     */
    private boolean isUnderInfoDir(Path path, Path infoDir) {
        if (infoDir == null) {
            return false;
        }
        Path normalized = path.normalize();
        Path normalizedInfo = infoDir.normalize();
        return normalized.startsWith(normalizedInfo);
    }

    /**
     * Same null-safe element-wise prefix test, used for the required folder.
     */
    private boolean isUnderRequiredDir(Path path, Path requiredDir) {
        if (requiredDir == null) {
            return false;
        }
        Path normalized = path.normalize();
        Path normalizedRequired = requiredDir.normalize();
        return normalized.startsWith(normalizedRequired);
    }

    /**
     * Shared by the update folder and both temp folders.
     */
    private boolean isUnderUpdateDir(Path path, Path updateDir) {
        if (updateDir == null) {
            return false;
        }
        Path normalized = path.normalize();
        Path normalizedUpdate = updateDir.normalize();
        return normalized.startsWith(normalizedUpdate);
    }

    /**
     * Same prefix test, used for the remote folder.
     */
    private boolean isUnderRemoteDir(Path path, Path remoteDir) {
        if (remoteDir == null) {
            return false;
        }
        Path normalized = path.normalize();
        Path normalizedRemote = remoteDir.normalize();
        return normalized.startsWith(normalizedRemote);
    }

    /**
     * Same prefix test, used for the preset folder.
     */
    private boolean isUnderPresetDir(Path path, Path presetDir) {
        if (presetDir == null) {
            return false;
        }
        Path normalized = path.normalize();
        Path normalizedPreset = presetDir.normalize();
        return normalized.startsWith(normalizedPreset);
    }

    /**
     * Builds and registers one DlcItem. The tooltip type override is applied before the id is
     * formed, and the AppliedTarget and inList/hidden checks can still discard the item before it
     * reaches grouped.
     */
    private void addItem(Map<DlcType, List<DlcItem>> grouped,
            Path root,
            Path source,
            DlcType detectedType,
            Map<String, DlcTooltipLoader.TooltipData> tooltips,
            DlcTooltipLoader tooltipLoader,
            Path infoDir,
            boolean detectInstalledState) {
        String relative = root.relativize(source).toString().replace('\\', '/');
        // Including the root in the id keeps equal relative paths under different roots apart.
        String rootId = toGameRelativePath(root).replace('\\', '/');
        String name = source.getFileName().toString();
        // Tooltips are keyed by bare file name, so files with the same name in different roots or
        // subfolders share one tooltip entry.
        DlcTooltipLoader.TooltipData tooltipData = tooltips == null ? null : tooltips.get(name);
        List<String> fileNames = tooltipData == null ? List.of() : tooltipData.getFileNames();
        // When a tooltip lists files but not this one, its relative path is put first. Example:
        // relative "mods/a.jar" with list ["b.txt"] gives ["mods/a.jar", "b.txt"].
        if (!fileNames.isEmpty() && fileNames.stream().noneMatch(relative::equals)) {
            List<String> merged = new ArrayList<>(fileNames);
            merged.add(0, relative);
            fileNames = merged;
        }

        DlcType effectiveType = detectedType;
        if (tooltipData != null) {
            // A tooltip type replaces the detected one only when it is marked valid and is
            // non-null.
            if (tooltipData.isTypeValid() && tooltipData.getType() != null) {
                effectiveType = tooltipData.getType();
            }
        }
        // 不允许 tooltip 将 TACZ 包覆盖为其他类型。
        if (detectedType == DlcType.TACZ_PACK && effectiveType != DlcType.TACZ_PACK) {
            effectiveType = detectedType;
        }

        // Example: type DATA_PACK, rootId "dlc", relative "packs/foo.zip" gives
        // "data_pack:dlc|packs/foo.zip". The id uses the effective type, so a tooltip type change
        // also changes the key used for saved state.
        String id = effectiveType.name().toLowerCase() + ":" + rootId + "|" + relative;
        String identifier = tooltipData == null ? null : tooltipData.getIdentifier();
        // A missing or blank tooltip identifier falls back to the file name.
        if (identifier == null || identifier.isBlank()) {
            identifier = name;
        }
        String appliedTargetRaw = tooltipData == null ? null : tooltipData.getAppliedTargetRaw();
        boolean configType = tooltipData != null && tooltipData.isConfigType();

        // UNKNOWN 类型必须定义 AppliedTarget。
        if (effectiveType == DlcType.UNKNOWN && (appliedTargetRaw == null || appliedTargetRaw.isBlank())) {
            return;
        }

        // Detection probes the real targets; otherwise the saved state decides, and an id with no
        // saved state counts as disabled.
        boolean enabled = detectInstalledState
                ? isEnabledInTargets(name, fileNames, effectiveType, appliedTargetRaw, source, configType)
                : isEnabledInState(id);
        Map<String, String> tips = tooltipData == null ? null : tooltipData.getTips();
        // Items without a tooltip are listed; a tooltip with inList false keeps the item only when
        // it is also hidden.
        boolean inList = tooltipData == null || tooltipData.isInList();
        boolean hidden = tooltipData != null && tooltipData.isHidden();
        Map<String, String> displayNames = tooltipData == null ? null : tooltipData.getDisplayName();
        // Without display names the file name is shown under the en_us key.
        if (displayNames == null || displayNames.isEmpty()) {
            displayNames = Map.of("en_us", name);
        }
        if (!inList && !hidden) {
            return;
        }
        List<String> dependencies = tooltipData == null ? List.of() : tooltipData.getDependencies();
        List<String> conflicts = tooltipData == null ? List.of() : tooltipData.getConflicts();
        boolean alarm = tooltipData != null && tooltipData.isAlarm();
        // Without a tooltip an item may be enabled by a bulk enable-all action, while alarm
        // defaults off.
        boolean allowEnableByAll = tooltipData == null || tooltipData.AllowEnableByAll();

        List<Path> sources = new ArrayList<>();
        // Only UNKNOWN items with a file list carry several sources; each non-blank entry is
        // resolved against the root, e.g. "x/b.txt" becomes root/x/b.txt.
        if (!fileNames.isEmpty() && effectiveType == DlcType.UNKNOWN) {
            for (String entry : fileNames) {
                if (entry == null || entry.isBlank()) {
                    continue;
                }
                sources.add(root.resolve(entry.replace('\\', '/')));
            }
        }

        // The multi-source constructor is used only when at least one extra source was resolved.
        DlcItem item = sources.isEmpty()
                ? new DlcItem(id, identifier, name, effectiveType, source, appliedTargetRaw, enabled, tips, displayNames,
                        dependencies, conflicts, allowEnableByAll, hidden, configType, alarm)
                : new DlcItem(id, identifier, name, effectiveType, source, sources, appliedTargetRaw, enabled, tips,
                        displayNames, dependencies, conflicts, allowEnableByAll, hidden, configType, alarm);
        if (tooltipData != null) {
            item.setRedirectUrl(tooltipData.getRedirectUrl());
        }
        // Applied targets are collected only for items found enabled during detection, through the
        // same target resolution that decided enabled.
        if (detectInstalledState && enabled) {
            item.getAppliedTargets().addAll(
                    detectAppliedTargets(name, fileNames, effectiveType, appliedTargetRaw, source, configType));
        }
        // grouped holds a list for every type, so this lookup never returns null.
        grouped.get(effectiveType).add(item);
    }

    /**
     * UNKNOWN items are checked at their AppliedTarget; resource packs by the game's selection;
     * the other types by the file being present in their target folders.
     */
    private boolean isEnabledInTargets(String fileName, List<String> fileNames, DlcType type, String appliedTargetRaw,
            Path source, boolean configType) {
        if (type == DlcType.UNKNOWN) {
            Path target = DlcPaths.resolveAppliedTarget(appliedTargetRaw);
            if (target == null) {
                return false;
            }
            // Decides whether the target is a folder receiving files under their own names or a
            // single file path.
            boolean dirTarget = DlcPaths.isAppliedTargetDirectory(appliedTargetRaw, target, source);
            if (fileNames != null && !fileNames.isEmpty()) {
                // A single file target cannot hold several files, so a multi-file group aimed at
                // one counts as not enabled.
                if (!dirTarget && fileNames.size() > 1) {
                    return false;
                }
                for (String entry : fileNames) {
                    if (entry == null || entry.isBlank()) {
                        continue;
                    }
                    String normalized = entry.replace('\\', '/');
                    // For folder targets each entry is expected under its bare name: entry
                    // "cfg/a.toml" with target config/ is checked as config/a.toml.
                    Path check = dirTarget ? target.resolve(Path.of(normalized).getFileName().toString()) : target;
                    // Config-type items count as applied when DlcConfigDlcSupport reports a backup
                    // for the target, not when the target file exists.
                    if (configType) {
                        if (!DlcConfigDlcSupport.hasBackupForTarget(check)) {
                            return false;
                        }
                    } else if (!Files.exists(check)) {
                        return false;
                    }
                    // With a file target only the first non-blank entry is checked.
                    if (!dirTarget) {
                        break;
                    }
                }
                return true;
            }
            // Without a file list, the file name is looked up inside a folder target, or the
            // target itself is checked.
            if (dirTarget) {
                Path check = target.resolve(fileName);
                return configType ? DlcConfigDlcSupport.hasBackupForTarget(check) : Files.exists(check);
            }
            return configType ? DlcConfigDlcSupport.hasBackupForTarget(target) : Files.exists(target);
        }
        List<Path> targetDirs = switch (type) {
            case MOD -> List.of(DlcPaths.modsDir());
            case RESOURCE_PACK -> DlcPathConfig.getResourcepackRoots();
            case DATA_PACK -> DlcPathConfig.getDatapackRoots();
            case TACZ_PACK -> List.of(DlcPaths.taczDir());
            default -> List.of();
        };
        // Resource packs are judged by the game's selected pack list instead of folder presence.
        if (type == DlcType.RESOURCE_PACK) {
            return isResourcePackSelected(fileName);
        }
        if (targetDirs.isEmpty()) {
            return false;
        }
        // Every configured folder of the type must hold the file; one missing copy makes the item
        // disabled.
        for (Path dir : targetDirs) {
            Path check = dir.resolve(fileName);
            if (!Files.exists(check)) {
                return false;
            }
        }
        return true;
    }

    private boolean isEnabledInState(String id) {
        DlcConfig.DlcState state = DlcConfig.getState(id);
        return state != null && state.enabled;
    }

    /**
     * Follows the same rules as isEnabledInTargets but returns the matching paths; any missing
     * piece yields an empty list rather than a partial one.
     */
    private List<Path> detectAppliedTargets(String fileName, List<String> fileNames, DlcType type, String appliedTargetRaw,
            Path source, boolean configType) {
        if (type == DlcType.UNKNOWN) {
            Path target = DlcPaths.resolveAppliedTarget(appliedTargetRaw);
            if (target == null) {
                return List.of();
            }
            boolean dirTarget = DlcPaths.isAppliedTargetDirectory(appliedTargetRaw, target, source);
            if (fileNames != null && !fileNames.isEmpty()) {
                List<Path> result = new ArrayList<>();
                if (!dirTarget && fileNames.size() > 1) {
                    return List.of();
                }
                for (String entry : fileNames) {
                    if (entry == null || entry.isBlank()) {
                        continue;
                    }
                    String normalized = entry.replace('\\', '/');
                    Path check = dirTarget ? target.resolve(Path.of(normalized).getFileName().toString()) : target;
                    if (configType) {
                        // For config types the recorded path is the missing-marker when present,
                        // else the backup.
                        Path stored = detectConfigStatePath(check);
                        if (stored == null) {
                            return List.of();
                        }
                        result.add(stored);
                    } else {
                        if (!Files.exists(check)) {
                            return List.of();
                        }
                        result.add(check);
                    }
                    if (!dirTarget) {
                        break;
                    }
                }
                return result;
            }
            // Without a file list, the file name inside a folder target, or the target itself, is
            // the single candidate.
            Path check = dirTarget ? target.resolve(fileName) : target;
            if (configType) {
                Path stored = detectConfigStatePath(check);
                return stored == null ? List.of() : List.of(stored);
            }
            return Files.exists(check) ? List.of(check) : List.of();
        }
        List<Path> targetDirs = switch (type) {
            case MOD -> List.of(DlcPaths.modsDir());
            case RESOURCE_PACK -> DlcPathConfig.getResourcepackRoots();
            case DATA_PACK -> DlcPathConfig.getDatapackRoots();
            case TACZ_PACK -> List.of(DlcPaths.taczDir());
            default -> List.of();
        };
        if (targetDirs.isEmpty()) {
            return List.of();
        }
        // One path per configured folder, all required to exist; resource packs are checked by
        // folder here, unlike in isEnabledInTargets.
        List<Path> result = new ArrayList<>();
        for (Path dir : targetDirs) {
            Path check = dir.resolve(fileName);
            if (!Files.exists(check)) {
                return List.of();
            }
            result.add(check);
        }
        return result;
    }

    /**
     * The marker is checked first, so it wins when both exist; null means neither exists.
     */
    private Path detectConfigStatePath(Path target) {
        Path backup = DlcConfigDlcSupport.backupPathForTarget(target);
        Path marker = DlcConfigDlcSupport.missingMarkerPath(backup);
        if (Files.exists(marker)) {
            return marker;
        }
        if (Files.exists(backup)) {
            return backup;
        }
        return null;
    }

    /**
     * Any Throwable, such as a NullPointerException when no client instance exists, is reported as
     * not selected.
     */
    private boolean isResourcePackSelected(String fileName) {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            PackRepository repo = minecraft.getResourcePackRepository();
            String packId = resolvePackId(repo, fileName);
            if (packId == null) {
                return false;
            }
            return repo.getSelectedIds().contains(packId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries exact file and vanilla ids with and without the extension, then the first available id
     * ending in "/" plus either name. Example: "foo.zip" tries "file/foo.zip", "file/foo",
     * "vanilla/foo.zip", "vanilla/foo".
     */
    private String resolvePackId(PackRepository repo, String fileName) {
        if (repo == null) {
            return null;
        }
        String stripped = stripArchiveExtension(fileName);
        String[] candidates = new String[] {
                "file/" + fileName,
                "file/" + stripped,
                "vanilla/" + fileName,
                "vanilla/" + stripped
        };
        for (String candidate : candidates) {
            if (repo.getPack(candidate) != null) {
                return candidate;
            }
        }
        return repo.getAvailableIds().stream()
                .filter(id -> id.endsWith("/" + fileName) || id.endsWith("/" + stripped))
                .findFirst()
                .orElse(null);
    }

    /**
     * The suffix test ignores case but cuts the original string: "Pack.ZIP" becomes "Pack"; four
     * is the length of ".zip" and ".jar".
     */
    private String stripArchiveExtension(String fileName) {
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".zip") || lower.endsWith(".jar")) {
            return fileName.substring(0, fileName.length() - 4);
        }
        return fileName;
    }

    /**
     * Only tooltips typed UNKNOWN with a non-empty file list form groups, and the primary key maps
     * to itself; a file listed by two tooltips keeps whichever entry is processed last.
     */
    private Map<String, String> buildGroupedOwners(Map<String, DlcTooltipLoader.TooltipData> tooltips) {
        Map<String, String> owners = new HashMap<>();
        if (tooltips == null || tooltips.isEmpty()) {
            return owners;
        }
        for (Map.Entry<String, DlcTooltipLoader.TooltipData> entry : tooltips.entrySet()) {
            String primary = entry.getKey();
            if (primary == null || primary.isBlank()) {
                continue;
            }
            DlcTooltipLoader.TooltipData data = entry.getValue();
            if (data == null || data.getType() != DlcType.UNKNOWN) {
                continue;
            }
            List<String> fileNames = data.getFileNames();
            if (fileNames == null || fileNames.isEmpty()) {
                continue;
            }
            owners.put(primary, primary);
            for (String name : fileNames) {
                if (name == null || name.isBlank()) {
                    continue;
                }
                // Slashes are normalised to match the relative paths computed in visitFile.
                owners.put(name.replace('\\', '/'), primary);
            }
        }
        return owners;
    }

    /**
     * Requires pack.mcmeta and an assets or data entry; with both present the folder counts as a
     * resource pack. Files.exists also accepts plain files named assets or data.
     */
    private DlcType classifyDirectory(Path dir) {
        boolean hasPack = Files.exists(dir.resolve("pack.mcmeta"));
        boolean hasAssets = Files.exists(dir.resolve("assets"));
        boolean hasData = Files.exists(dir.resolve("data"));
        if (!hasPack || (!hasAssets && !hasData)) {
            return null;
        }
        if (hasAssets && !hasData) {
            return DlcType.RESOURCE_PACK;
        }
        if (hasData && !hasAssets) {
            return DlcType.DATA_PACK;
        }
        return DlcType.RESOURCE_PACK;
    }

    /**
     * Same rules applied to zip entries; pack.mcmeta must sit at the archive's top level, and an
     * unreadable archive gives null, which callers turn into UNKNOWN.
     */
    private DlcType classifyZip(Path zipPath) {
        try (ZipFile zip = new ZipFile(zipPath.toFile())) {
            boolean hasPack = zip.getEntry("pack.mcmeta") != null;
            boolean hasAssets = hasZipPrefix(zip, "assets/");
            boolean hasData = hasZipPrefix(zip, "data/");
            if (!hasPack || (!hasAssets && !hasData)) {
                return null;
            }
            if (hasAssets && !hasData) {
                return DlcType.RESOURCE_PACK;
            }
            if (hasData && !hasAssets) {
                return DlcType.DATA_PACK;
            }
            return DlcType.RESOURCE_PACK;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Scans every entry name; only top-level prefixes match, so "pack/assets/x" does not count as
     * assets.
     */
    private boolean hasZipPrefix(ZipFile zip, String prefix) {
        return zip.stream().map(ZipEntry::getName).anyMatch(name -> name.startsWith(prefix));
    }

    /**
     * Loads tooltips again from the first root and lists only the top level of each TACZ root;
     * every subfolder and every .zip becomes a TACZ_PACK item without content checks, and addItem
     * keeps tooltips from changing that type.
     */
    private void scanTaczRoots(Map<DlcType, List<DlcItem>> grouped, DlcTooltipLoader tooltipLoader,
            boolean detectInstalledState) {
        Path mainDlcRoot = DlcPathConfig.getDlcRoots().isEmpty() ? null : DlcPathConfig.getDlcRoots().get(0);
        Path mainInfoDir = mainDlcRoot == null ? null : mainDlcRoot.resolve("info");
        Map<String, DlcTooltipLoader.TooltipData> tooltips = mainDlcRoot == null
                ? Map.of()
                : tooltipLoader.loadTooltips(mainDlcRoot);
        for (Path root : DlcPathConfig.getTaczDlcRoots()) {
            // Missing or non-folder roots are skipped, and a listing error skips just that root.
            if (!Files.exists(root) || !Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> stream = Files.list(root)) {
                stream.forEach(path -> {
                    String name = path.getFileName().toString();
                    if (Files.isDirectory(path)) {
                        addItem(grouped, root, path, DlcType.TACZ_PACK, tooltips, tooltipLoader, mainInfoDir,
                                detectInstalledState);
                    } else if (name.endsWith(".zip")) {
                        addItem(grouped, root, path, DlcType.TACZ_PACK, tooltips, tooltipLoader, mainInfoDir,
                                detectInstalledState);
                    }
                });
            } catch (IOException e) {
                continue;
            }
        }
    }

    /**
     * Prefers real paths so symlinks resolve, then a lexical prefix test, then the absolute path.
     * Example: game /g with root /g/dlc gives "dlc"; root /other/dlc gives "/other/dlc".
     * toRealPath throws for missing paths, which the fallback absorbs.
     */
    private String toGameRelativePath(Path path) {
        if (path == null) {
            return "";
        }
        Path gameDir = DlcPaths.gameDir().toAbsolutePath().normalize();
        Path normalized = path.toAbsolutePath().normalize();
        try {
            Path gameReal = gameDir.toRealPath();
            Path pathReal = normalized.toRealPath();
            if (pathReal.startsWith(gameReal)) {
                return gameReal.relativize(pathReal).toString();
            }
        } catch (Exception e) {
            // Ignore and fall back to lexical normalization.
        }
        try {
            if (normalized.startsWith(gameDir)) {
                return gameDir.relativize(normalized).toString();
            }
        } catch (Exception e) {
            // Ignore and fall back to full path.
        }
        return normalized.toString();
    }
}
