package io.corefactory.core.energy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Grid identity between reloads: the {@code pylonId -> gridId} mapping, kept
 * as runtime state. This is not the grid, it is the memory of its number.
 */
public record GridRegistry(Map<String, Integer> idByPylon, int nextFreshId) {

    public static final GridRegistry EMPTY = new GridRegistry(Map.of(), 0);

    public GridRegistry {
        // Map.copyOf makes the map immutable and rejects null keys or values.
        idByPylon = Map.copyOf(idByPylon);
        Checks.nonNegative(nextFreshId, "next fresh grid id");
    }

    /**
     * The grid number of a pylon: the key of its colour.
     *
     * @throws IllegalArgumentException if the pylon belongs to no grid
     */
    public int idOf(String pylonId) {
        Integer id = idByPylon.get(pylonId);
        if (id == null) {
            throw new IllegalArgumentException("no grid for pylon " + pylonId);
        }
        return id;
    }

    /**
     * Assigns numbers to the received components.
     *
     * <p>Each old grid number goes to the component that now holds the
     * lexicographically smallest of its remaining pylons. A grid splitting in
     * two keeps its number on the part that holds that pylon, and the other
     * takes a fresh one. When several numbers claim one component, the lowest
     * wins.</p>
     */
    public GridRegistry assign(List<Set<String>> components) {
        List<List<String>> sorted = new ArrayList<>();
        Map<String, Integer> componentOf = new HashMap<>();
        for (Set<String> component : components) {
            // Sorting puts each component's smallest pylon first. That pylon is used for ordering
            // below.
            List<String> members = component.stream().sorted().toList();
            if (members.isEmpty()) {
                throw new IllegalArgumentException("a component has no pylon");
            }
            sorted.add(members);
        }
        // Deterministic order: the components themselves, by their first pylon.
        sorted.sort((a, b) -> a.get(0).compareTo(b.get(0)));
        for (int c = 0; c < sorted.size(); c++) {
            for (String pylon : sorted.get(c)) {
                // The same pylon in two components is rejected.
                if (componentOf.put(pylon, c) != null) {
                    throw new IllegalArgumentException("pylon in two components: " + pylon);
                }
            }
        }

        // Each old grid claims the component that now holds its smallest pylon.
        Map<Integer, String> smallestOfGrid = new HashMap<>();
        for (Map.Entry<String, Integer> entry : idByPylon.entrySet()) {
            // Pylons that are in no component are dropped, so a grid whose pylons are all gone
            // claims nothing.
            if (!componentOf.containsKey(entry.getKey())) {
                continue;
            }
            smallestOfGrid.merge(entry.getValue(), entry.getKey(),
                (x, y) -> x.compareTo(y) <= 0 ? x : y);
        }
        int[] assigned = new int[sorted.size()];
        Arrays.fill(assigned, -1);
        // Example: grid 2 with {b} and grid 5 with {e} are merged into {b, e}; the number 2 wins.
        // A grid that loses here does not try its other components.
        for (Map.Entry<Integer, String> entry : smallestOfGrid.entrySet()) {
            int component = componentOf.get(entry.getValue());
            if (assigned[component] < 0 || entry.getKey() < assigned[component]) {
                assigned[component] = entry.getKey();
            }
        }

        // Fresh numbers are handed out in component order and count upward from nextFreshId.
        // Example: old grid 3 with {a, c} splits into {a} and {c, d}. {a} keeps 3, and {c, d}
        // takes nextFreshId.
        int next = nextFreshId;
        for (int c = 0; c < assigned.length; c++) {
            if (assigned[c] < 0) {
                assigned[c] = next;
                next = Math.addExact(next, 1);
            }
        }

        Map<String, Integer> byPylon = new HashMap<>();
        for (Map.Entry<String, Integer> entry : componentOf.entrySet()) {
            byPylon.put(entry.getKey(), assigned[entry.getValue()]);
        }
        // The new map holds only pylons from the given components.
        return new GridRegistry(byPylon, next);
    }
}
