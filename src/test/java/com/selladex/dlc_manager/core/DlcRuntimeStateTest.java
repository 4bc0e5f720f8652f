/*
 * Exercises the static dependency and conflict queries of DlcRuntimeState on items built in
 * memory, with no files involved. Each test first hands its items to updateItemIndex, which the
 * later queries resolve dependency and conflict names against.
 */
package com.selladex.dlc_manager.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class DlcRuntimeStateTest {
    /**
     * Every item is a MOD whose id is mod:DLC| plus the identifier; the identifier also fills the
     * two text arguments after the id.
     */
    private static DlcItem item(String identifier, boolean enabled, boolean hidden, List<String> deps, List<String> conflicts) {
        return new DlcItem("mod:DLC|" + identifier, identifier, identifier, DlcType.MOD, null, null, enabled, null, null, deps, conflicts, true, hidden);
    }

    @Test
    void missingMeansAbsentWhileOffDependenciesAreListedThroughEnabledOnes() {
        DlcItem a = item("A", false, false, List.of("b", "Ghost"), null);
        DlcItem b = item("B", true, false, List.of(" h"), null);
        DlcItem h = item("H", false, true, null, null);
        DlcRuntimeState.updateItemIndex(List.of(a, b, h));

        // Names match regardless of case and surrounding spaces, so b finds B and " h" finds H. An
        // item that is off, such as H, still counts as present, leaving only Ghost as missing.
        assertEquals(Set.of("Ghost"), DlcRuntimeState.collectMissingDependencyIdentifiers(a));
        assertFalse(DlcRuntimeState.hasMissingDependencies(b));
        // A needs B, which is on; B needs the hidden H, which is off, so the line reads B>H and H
        // is the item to enable. The absent Ghost gives no line here.
        DlcRuntimeState.DependencyBatchResult result = DlcRuntimeState.collectMissingDependencies(List.of(a));
        assertEquals(List.of("B>H"), result.getLines().stream().map(l -> l.getItemName() + ">" + l.getDependencyName()).toList());
        assertEquals(List.of(h), result.getItemsToEnable());
    }

    @Test
    void conflictsPairTheBatchWithItselfAndWithEnabledOutsidersOnly() {
        DlcItem x = item("X", false, false, null, List.of("y", "W", "x"));
        DlcItem v = item("V", false, false, null, List.of("X "));
        DlcItem y = item("Y", true, false, null, null);
        DlcItem z = item("Z", true, false, null, List.of("x"));
        DlcItem w = item("W", false, false, null, null);
        DlcRuntimeState.updateItemIndex(List.of(x, v, y, z, w));

        // X-V comes from within the batch, matched despite the trailing space in "X ". X-Y and X-Z
        // pair X with enabled outsiders, Z through its own list. W is off and outside the batch,
        // so it gives no pair, X naming itself is ignored, and the repeated X adds no line.
        List<DlcRuntimeState.ConflictLine> lines = DlcRuntimeState.collectConflicts(List.of(x, v, x)).getLines();
        Set<Set<String>> pairs = lines.stream().map(l -> Set.of(l.getLeftName(), l.getRightName())).collect(Collectors.toSet());
        assertEquals(Set.of(Set.of("X", "Y"), Set.of("X", "V"), Set.of("X", "Z")), pairs);
        assertEquals(3, lines.size());
    }

    @Test
    void disablingTakesDependentsAndReleasesUnneededHiddenDependencies() {
        DlcItem core = item("Core", true, false, List.of("H1", "S"), null);
        DlcItem user = item("User", true, false, List.of("core"), null);
        DlcItem off = item("Off", false, false, List.of("User"), null);
        DlcItem far = item("Far", true, false, List.of("off"), null);
        DlcItem h1 = item("H1", true, true, List.of("H2"), null);
        DlcItem h2 = item("H2", true, true, null, null);
        DlcItem s = item("S", true, true, null, null);
        DlcItem keeper = item("Keeper", true, false, List.of("s"), null);
        DlcRuntimeState.updateItemIndex(List.of(core, user, off, far, h1, h2, s, keeper));

        // The walk passes through Off, which is disabled and left out, to reach Far, which is
        // enabled and included; the starting item comes first.
        List<DlcItem> dependents = List.copyOf(DlcRuntimeState.collectDependentsRecursive(core));
        assertSame(core, dependents.get(0));
        assertEquals(Set.of(core, user, far), Set.copyOf(dependents));
        // Still flagged enabled, as when the API asks before changing anything.
        assertEquals(Set.of(h1, h2), DlcRuntimeState.collectHiddenDependenciesToDisable(dependents));
    }
}
