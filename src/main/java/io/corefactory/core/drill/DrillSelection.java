package io.corefactory.core.drill;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * A drill's ore selection: every ore is mined by default, and the drill skips only the ores whose ids
 * are in its ignored list.
 *
 * <p>Pure logic, no Bukkit.
 */
public final class DrillSelection {

    /** The ignored ore ids, kept sorted so the serialised list is stable. */
    private final TreeSet<String> ignored;

    /** A selection with every ore mining. */
    public DrillSelection() {
        this(List.of());
    }

    /** The selection the given ignored list describes, blanks skipped. */
    public DrillSelection(Collection<String> ignored) {
        // This copies into its own set, so later changes to the caller's collection do not reach
        // the selection.
        this.ignored = new TreeSet<>();
        for (String id : ignored) {
            if (id != null && !id.isBlank()) {
                this.ignored.add(id);
            }
        }
    }

    /** Whether the drill mines the ore (not in its ignored list). */
    public boolean isMining(String oreId) {
        // A TreeSet with natural ordering throws on a null lookup, so oreId must not be null.
        return !ignored.contains(oreId);
    }

    /** Toggles the ore between mining and ignored, returning whether it mines after the toggle. */
    public boolean toggle(String oreId) {
        // remove returns false when the ore was not ignored, and the ore is then added. Each call
        // therefore flips its state.
        if (!ignored.remove(oreId)) {
            ignored.add(oreId);
        }
        return isMining(oreId);
    }

    /** The ignored ore ids, sorted. */
    public List<String> serialise() {
        // This returns an unmodifiable sorted copy, so callers cannot change the selection through
        // it.
        return List.copyOf(ignored);
    }
}
