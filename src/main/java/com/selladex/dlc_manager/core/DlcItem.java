/*
 * Describes one add-on entry: its ids, type, source files, raw target for UNKNOWN items, display
 * data and relations, plus mutable enabled, dirty and redirect fields. The shorter constructors
 * chain to the full ones, which set configType and alarm to false when omitted and turn null maps
 * and lists into empty immutable ones. DlcApplier reads the type, sources, target text and enabled
 * flag to decide what to copy or remove.
 */
package com.selladex.dlc_manager.core;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DlcItem {
    private final String id;
    private final String identifier;
    private final String name;
    private final DlcType type;
    private final Path sourcePath;
    private final List<Path> sourcePaths;
    private final String appliedTargetRaw;
    /**
     * The desired state that DlcApplier.apply compares with the recorded state; changing it
     * touches no files.
     */
    private boolean enabled;
    /**
     * Starts empty and is returned directly by getAppliedTargets, so callers change it in place.
     */
    private final List<Path> appliedTargets = new ArrayList<>();
    private final Map<String, String> tooltips;
    private final Map<String, String> displayNames;
    private final List<String> dependencies;
    private final List<String> conflicts;
    private final boolean allowEnableByAll;
    private final boolean hidden;
    private final boolean configType;
    private final boolean alarm;
    private String redirectUrl;
    private boolean dirty;

    public DlcItem(String id, String identifier, String name, DlcType type, Path sourcePath, String appliedTargetRaw, boolean enabled, Map<String, String> tooltips, Map<String, String> displayNames, List<String> dependencies, List<String> conflicts, boolean allowEnableByAll, boolean hidden) {
        this(id, identifier, name, type, sourcePath, appliedTargetRaw, enabled, tooltips, displayNames, dependencies, conflicts, allowEnableByAll, hidden, false, false);
    }

    public DlcItem(String id, String identifier, String name, DlcType type, Path sourcePath, String appliedTargetRaw, boolean enabled, Map<String, String> tooltips, Map<String, String> displayNames, List<String> dependencies, List<String> conflicts, boolean allowEnableByAll, boolean hidden, boolean configType) {
        this(id, identifier, name, type, sourcePath, appliedTargetRaw, enabled, tooltips, displayNames, dependencies, conflicts, allowEnableByAll, hidden, configType, false);
    }

    /**
     * Single-source form: sourcePaths is the one path, or empty when sourcePath is null.
     */
    public DlcItem(String id, String identifier, String name, DlcType type, Path sourcePath, String appliedTargetRaw, boolean enabled, Map<String, String> tooltips, Map<String, String> displayNames, List<String> dependencies, List<String> conflicts, boolean allowEnableByAll, boolean hidden, boolean configType, boolean alarm) {
        this.id = id;
        this.identifier = identifier;
        this.name = name;
        this.type = type;
        this.sourcePath = sourcePath;
        this.sourcePaths = sourcePath == null ? List.of() : List.of(sourcePath);
        this.appliedTargetRaw = appliedTargetRaw;
        this.enabled = enabled;
        // Non-null maps and lists are kept as given, not copied, so later changes by the caller
        // show through.
        this.tooltips = tooltips == null ? Map.of() : tooltips;
        this.displayNames = displayNames == null ? Map.of() : displayNames;
        this.dependencies = dependencies == null ? List.of() : dependencies;
        this.conflicts = conflicts == null ? List.of() : conflicts;
        this.allowEnableByAll = allowEnableByAll;
        this.hidden = hidden;
        this.configType = configType;
        this.alarm = alarm;
    }

    public DlcItem(String id, String identifier, String name, DlcType type, Path sourcePath, List<Path> sourcePaths, String appliedTargetRaw, boolean enabled, Map<String, String> tooltips, Map<String, String> displayNames, List<String> dependencies, List<String> conflicts, boolean allowEnableByAll, boolean hidden) {
        this(id, identifier, name, type, sourcePath, sourcePaths, appliedTargetRaw, enabled, tooltips, displayNames, dependencies, conflicts, allowEnableByAll, hidden, false, false);
    }

    public DlcItem(String id, String identifier, String name, DlcType type, Path sourcePath, List<Path> sourcePaths, String appliedTargetRaw, boolean enabled, Map<String, String> tooltips, Map<String, String> displayNames, List<String> dependencies, List<String> conflicts, boolean allowEnableByAll, boolean hidden, boolean configType) {
        this(id, identifier, name, type, sourcePath, sourcePaths, appliedTargetRaw, enabled, tooltips, displayNames, dependencies, conflicts, allowEnableByAll, hidden, configType, false);
    }

    /**
     * Multi-source form; a null or empty list falls back to the single source, as in the other
     * full constructor.
     */
    public DlcItem(String id, String identifier, String name, DlcType type, Path sourcePath, List<Path> sourcePaths, String appliedTargetRaw, boolean enabled, Map<String, String> tooltips, Map<String, String> displayNames, List<String> dependencies, List<String> conflicts, boolean allowEnableByAll, boolean hidden, boolean configType, boolean alarm) {
        this.id = id;
        this.identifier = identifier;
        this.name = name;
        this.type = type;
        this.sourcePath = sourcePath;
        if (sourcePaths == null || sourcePaths.isEmpty()) {
            this.sourcePaths = sourcePath == null ? List.of() : List.of(sourcePath);
        } else {
            // List.copyOf makes an immutable copy and throws NullPointerException on null
            // elements; for example, sourcePath a with sourcePaths [b, c] gives getSourcePaths [b,
            // c], while getSourcePath stays a.
            this.sourcePaths = List.copyOf(sourcePaths);
        }
        this.appliedTargetRaw = appliedTargetRaw;
        this.enabled = enabled;
        this.tooltips = tooltips == null ? Map.of() : tooltips;
        this.displayNames = displayNames == null ? Map.of() : displayNames;
        this.dependencies = dependencies == null ? List.of() : dependencies;
        this.conflicts = conflicts == null ? List.of() : conflicts;
        this.allowEnableByAll = allowEnableByAll;
        this.hidden = hidden;
        this.configType = configType;
        this.alarm = alarm;
    }

    public String getId() {
        return id;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public DlcType getType() {
        return type;
    }

    /**
     * The only source DlcApplier copies for MOD, pack and TACZ types, even when sourcePaths holds
     * more.
     */
    public Path getSourcePath() {
        return sourcePath;
    }

    /**
     * Never null and immutable; used for UNKNOWN items, whose sources may differ from
     * getSourcePath.
     */
    public List<Path> getSourcePaths() {
        return sourcePaths;
    }

    public String getAppliedTargetRaw() {
        return appliedTargetRaw;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Only updates the flag; files change when the item is passed to DlcApplier.apply.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<Path> getAppliedTargets() {
        return appliedTargets;
    }

    public Map<String, String> getTooltips() {
        return tooltips;
    }

    public Map<String, String> getDisplayNames() {
        return displayNames;
    }

    public List<String> getDependencies() {
        return dependencies;
    }

    public List<String> getConflicts() {
        return conflicts;
    }

    public boolean AllowEnableByAll() {
        return allowEnableByAll;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isConfigType() {
        return configType;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Only stored here; nothing in this class sets or clears it otherwise.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
