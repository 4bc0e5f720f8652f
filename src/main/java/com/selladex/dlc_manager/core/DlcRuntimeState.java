package com.selladex.dlc_manager.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory DLC state shared by the API threads and the client thread. The baseline (what is
 * applied on disk) and the override (the pending wanted state) are keyed by item id; the index is
 * keyed by identifier, which dependencies and conflicts name. Identifiers match after trim and
 * lower-casing, but lines always carry the items' own identifiers.
 */
public final class DlcRuntimeState {
    /**
     * Concurrent maps, since API threads and the client thread write both maps.
     */
    private static final Map<String, Boolean> BASELINE = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> OVERRIDES = new ConcurrentHashMap<>();
    /**
     * Replaced whole, never changed in place. Readers copy it once into a local so a whole walk
     * sees one index.
     */
    private static volatile Index index = new Index(Map.of(), List.of());

    /** byIdentifier keeps the first item per identifier; items keeps all, for the reverse walks. */
    private record Index(Map<String, DlcItem> byIdentifier, List<DlcItem> items) {
    }

    private interface Edge {
        void accept(DlcItem from, String declared, DlcItem dependency);
    }

    private DlcRuntimeState() {
    }

    public static void ensureBaseline(String id, boolean enabled) {
        if (id != null) {
            // Keeps the first value recorded. updateBaseline overwrites it.
            BASELINE.putIfAbsent(id, enabled);
        }
    }

    public static void updateBaseline(String id, boolean enabled) {
        if (id != null) {
            BASELINE.put(id, enabled);
        }
    }

    public static Boolean getBaselineEnabled(String id) {
        return id == null ? null : BASELINE.get(id);
    }

    /** False when no baseline is recorded, so an unknown item never shows as pending. */
    public static boolean isBaselineDifferent(String id, boolean enabled) {
        Boolean baseline = getBaselineEnabled(id);
        return baseline != null && baseline != enabled;
    }

    public static Boolean getOverride(String id) {
        return id == null ? null : OVERRIDES.get(id);
    }

    public static void setOverride(String id, boolean enabled) {
        if (id != null) {
            OVERRIDES.put(id, enabled);
        }
    }

    public static void clearOverride(String id) {
        if (id != null) {
            OVERRIDES.remove(id);
        }
    }

    public static void updateItemIndex(Collection<DlcItem> items) {
        Map<String, DlcItem> byIdentifier = new HashMap<>();
        List<DlcItem> all = new ArrayList<>();
        if (items != null) {
            for (DlcItem item : items) {
                if (item == null) {
                    continue;
                }
                all.add(item);
                // An item with a blank identifier is kept in items but cannot be found by
                // identifier. For a repeated identifier the first item wins.
                if (!key(item).isEmpty()) {
                    byIdentifier.putIfAbsent(key(item), item);
                }
            }
        }
        // Immutable copies, so a published index cannot change under readers.
        index = new Index(Map.copyOf(byIdentifier), List.copyOf(all));
    }

    public static DlcItem getItemByIdentifier(String identifier) {
        return index.byIdentifier().get(key(identifier));
    }

    public static boolean hasMissingDependencies(DlcItem item) {
        return !collectMissingDependencyIdentifiers(item).isEmpty();
    }

    /**
     * Declared dependency identifiers, anywhere in the item's dependency closure, that no item
     * provides.
     */
    public static Set<String> collectMissingDependencyIdentifiers(DlcItem item) {
        Map<String, String> missing = new LinkedHashMap<>();
        if (item != null) {
            walk(index, List.of(item), (from, declared, dependency) -> {
                if (dependency == null) {
                    // Keyed by identifier key, so "Foo" and "foo " are reported once, under the
                    // first spelling met.
                    missing.putIfAbsent(key(declared), declared);
                }
            });
        }
        return new LinkedHashSet<>(missing.values());
    }

    /**
     * Dependencies that exist but are off and are not among the items given, found through the
     * whole closure (enabled dependencies are walked through too). Hidden ones are listed as well,
     * since the UI enables itemsToEnable only from the prompt that the lines open.
     */
    public static DependencyBatchResult collectMissingDependencies(Collection<DlcItem> items) {
        List<DependencyLine> lines = new ArrayList<>();
        Map<String, DlcItem> toEnable = new LinkedHashMap<>();
        if (items != null) {
            Set<String> given = new HashSet<>();
            // Matched by identifier, so a dependency sharing an identifier with a given item is
            // not offered.
            items.forEach(item -> given.add(key(item)));
            Set<String> seen = new HashSet<>();
            walk(index, items, (from, declared, dependency) -> {
                // Skipped edges are still walked through, so a disabled dependency behind an
                // enabled one is found.
                if (dependency == null || dependency.isEnabled() || given.contains(key(dependency))) {
                    return;
                }
                toEnable.putIfAbsent(key(dependency), dependency);
                // One line per item and dependency pair, even when the walk meets the edge again.
                if (seen.add(key(from) + "\n" + key(dependency))) {
                    lines.add(new DependencyLine(from.getIdentifier(), dependency.getIdentifier()));
                }
            });
        }
        return new DependencyBatchResult(List.copyOf(lines), List.copyOf(toEnable.values()));
    }

    /**
     * Pairs among the items given, and pairs of a given item with an enabled item outside them,
     * whichever side declares the conflict. Dependencies are not expanded: callers pass them in.
     */
    public static ConflictBatchResult collectConflicts(Collection<DlcItem> items) {
        Index current = index;
        Map<String, DlcItem> planned = new LinkedHashMap<>();
        if (items != null) {
            for (DlcItem item : items) {
                if (item != null && !key(item).isEmpty()) {
                    planned.putIfAbsent(key(item), item);
                }
            }
        }
        List<ConflictLine> lines = new ArrayList<>();
        Set<String> pairs = new HashSet<>();
        for (DlcItem item : planned.values()) {
            for (String declared : item.getConflicts()) {
                // A planned item wins over the index entry, so a conflict inside the batch counts
                // even when the other item is off now.
                DlcItem other = planned.get(key(declared));
                if (other == null) {
                    other = current.byIdentifier().get(key(declared));
                    if (other == null || !other.isEnabled()) {
                        continue;
                    }
                }
                addConflict(lines, pairs, item, other);
            }
        }
        // The second pass finds conflicts that only the enabled outside item declares.
        for (DlcItem outside : current.items()) {
            if (!outside.isEnabled() || planned.containsKey(key(outside))) {
                continue;
            }
            for (String declared : outside.getConflicts()) {
                DlcItem item = planned.get(key(declared));
                if (item != null) {
                    addConflict(lines, pairs, item, outside);
                }
            }
        }
        return new ConflictBatchResult(List.copyOf(lines));
    }

    /**
     * The item itself first, then every enabled item whose dependency closure contains it. The
     * closure runs through disabled items too.
     */
    public static List<DlcItem> collectDependentsRecursive(DlcItem item) {
        Set<DlcItem> result = new LinkedHashSet<>();
        if (item == null) {
            return new ArrayList<>(result);
        }
        result.add(item);
        List<DlcItem> all = index.items();
        Set<String> reached = new HashSet<>(Set.of(key(item)));
        Set<DlcItem> walked = new HashSet<>(result);
        boolean changed = true;
        // Repeated passes until nothing new is reached, so the order of items does not matter. A
        // chain C→B→A→item ends within as many passes as its length.
        while (changed) {
            changed = false;
            for (DlcItem other : all) {
                // Blank dependency identifiers never match.
                if (walked.contains(other) || other.getDependencies().stream().noneMatch(dep -> !key(dep).isEmpty() && reached.contains(key(dep)))) {
                    continue;
                }
                walked.add(other);
                reached.add(key(other));
                changed = true;
                // Disabled dependents are still walked through, so an enabled item that depends on
                // item only through a disabled one is included.
                if (other.isEnabled()) {
                    result.add(other);
                }
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Every item given counts as being disabled whatever its flag (the API asks before it changes
     * anything). Returns the hidden, enabled items in their dependency closure that no other
     * enabled item still needs, directly or through other dependencies.
     */
    public static Set<DlcItem> collectHiddenDependenciesToDisable(Collection<DlcItem> items) {
        Set<DlcItem> result = new LinkedHashSet<>();
        if (items == null || items.isEmpty()) {
            return result;
        }
        Index current = index;
        Set<String> off = new HashSet<>();
        items.forEach(item -> off.add(key(item)));
        Map<String, DlcItem> candidates = new LinkedHashMap<>();
        walk(current, items, (from, declared, dependency) -> {
            // Only hidden, enabled dependencies that are not themselves being turned off can be
            // released.
            if (dependency != null && dependency.isHidden() && dependency.isEnabled() && !off.contains(key(dependency))) {
                candidates.putIfAbsent(key(dependency), dependency);
            }
        });
        if (candidates.isEmpty()) {
            return result;
        }
        // What the remaining enabled items need: the fixed point of the release, reached in one walk.
        List<DlcItem> keepers = new ArrayList<>();
        for (DlcItem other : current.items()) {
            // Candidates are left out of the keepers, so a candidate needed only by other
            // candidates is released too. If A (off) needs H1 and H1 needs H2, both go unless
            // another enabled item reaches them.
            if (other.isEnabled() && !off.contains(key(other)) && !candidates.containsKey(key(other))) {
                keepers.add(other);
            }
        }
        // No edge callback is given; only the reached set is needed.
        Set<String> needed = walk(current, keepers, null).keySet();
        candidates.forEach((key, dependency) -> {
            if (!needed.contains(key)) {
                result.add(dependency);
            }
        });
        return result;
    }

    /**
     * Breadth-first over the dependency closure of roots, each item expanded once. Edge sees every
     * declared dependency of every item reached (dependency null when nothing provides it).
     * Returns the reached dependencies by identifier key.
     */
    private static Map<String, DlcItem> walk(Index current, Collection<DlcItem> roots, Edge edge) {
        Map<String, DlcItem> reached = new LinkedHashMap<>();
        Set<String> queued = new HashSet<>();
        ArrayDeque<DlcItem> queue = new ArrayDeque<>();
        for (DlcItem root : roots) {
            // Roots with a blank key are queued without dedup, so each one is still expanded.
            // Other roots are queued once.
            if (root != null && (key(root).isEmpty() || queued.add(key(root)))) {
                queue.add(root);
            }
        }
        while (!queue.isEmpty()) {
            DlcItem item = queue.poll();
            for (String declared : item.getDependencies()) {
                if (key(declared).isEmpty()) {
                    continue;
                }
                DlcItem dependency = current.byIdentifier().get(key(declared));
                if (edge != null) {
                    edge.accept(item, declared, dependency);
                }
                if (dependency != null) {
                    reached.putIfAbsent(key(declared), dependency);
                    // The queued set stops cycles: with A needing B and B needing A, each is
                    // expanded once.
                    if (queued.add(key(declared))) {
                        queue.add(dependency);
                    }
                }
            }
        }
        return reached;
    }

    private static void addConflict(List<ConflictLine> lines, Set<String> pairs, DlcItem left, DlcItem right) {
        String a = key(left);
        String b = key(right);
        // The pair key is ordered, so A–B and B–A count once. An item conflicting with its own
        // identifier is dropped.
        if (!a.equals(b) && pairs.add(a.compareTo(b) < 0 ? a + "\n" + b : b + "\n" + a)) {
            lines.add(new ConflictLine(left.getIdentifier(), right.getIdentifier()));
        }
    }

    private static String key(DlcItem item) {
        return item == null ? "" : key(item.getIdentifier());
    }

    private static String key(String identifier) {
        // Locale.ROOT keeps lower-casing independent of the default locale, such as the Turkish
        // dotted I.
        return identifier == null ? "" : identifier.trim().toLowerCase(Locale.ROOT);
    }

    public static final class DependencyBatchResult {
        private final List<DependencyLine> lines;
        private final List<DlcItem> itemsToEnable;

        private DependencyBatchResult(List<DependencyLine> lines, List<DlcItem> itemsToEnable) {
            this.lines = lines;
            this.itemsToEnable = itemsToEnable;
        }

        public List<DependencyLine> getLines() {
            return lines;
        }

        /** Each dependency once, never null. */
        public List<DlcItem> getItemsToEnable() {
            return itemsToEnable;
        }
    }

    public static final class ConflictBatchResult {
        private final List<ConflictLine> lines;

        private ConflictBatchResult(List<ConflictLine> lines) {
            this.lines = lines;
        }

        public List<ConflictLine> getLines() {
            return lines;
        }
    }

    /** Both names are identifiers, not display names. */
    public static final class DependencyLine {
        private final String itemName;
        private final String dependencyName;

        private DependencyLine(String itemName, String dependencyName) {
            this.itemName = itemName;
            this.dependencyName = dependencyName;
        }

        public String getItemName() {
            return itemName;
        }

        public String getDependencyName() {
            return dependencyName;
        }
    }

    /** Both names are identifiers, not display names. */
    public static final class ConflictLine {
        private final String leftName;
        private final String rightName;

        private ConflictLine(String leftName, String rightName) {
            this.leftName = leftName;
            this.rightName = rightName;
        }

        public String getLeftName() {
            return leftName;
        }

        public String getRightName() {
            return rightName;
        }
    }
}
