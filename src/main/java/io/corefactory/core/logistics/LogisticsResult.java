/*
 * An immutable snapshot of one tick: moved counts per node id in the order they were added, and
 * blocked ids.
 */
package io.corefactory.core.logistics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

public record LogisticsResult(Map<String, Integer> moved, Set<String> blocked) {

    public LogisticsResult {
        // Copying means later changes to the caller's collections do not show; the TreeSet also
        // sorts the ids.
        moved = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(moved, "moved")));
        blocked = Collections.unmodifiableSet(new TreeSet<>(Objects.requireNonNull(blocked, "blocked")));
    }

    public int movedBy(String nodeId) {
        // Unknown ids read as zero.
        return moved.getOrDefault(nodeId, 0);
    }

    public boolean isBlocked(String nodeId) {
        return blocked.contains(nodeId);
    }
}
