package io.corefactory.core.vertical;

import io.corefactory.core.energy.Pos;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Tower grouping and direction changes - pure, without world access.
 *
 * <p>Towers are not stored anywhere; they are recomputed from the belt cells every time.</p>
 */
public final class VerticalTowers {

    /**
     * Sorting by column and then y makes the towers come out in a fixed order, whatever the map's
     * key order is.
     */
    private static final Comparator<Pos> COLUMN_ORDER =
            Comparator.comparingInt(Pos::x).thenComparingInt(Pos::z).thenComparingInt(Pos::y);

    private VerticalTowers() {
    }

    /**
     * Draws towers from the belt cells: a tower starts at a belt whose below neighbour is not
     * a belt, and runs up its column until the next cell holds no belt.
     *
     * <p>A column with mixed directions in one run is rejected by {@link VerticalTower}.</p>
     */
    public static List<VerticalTower> towersOf(Map<Pos, Belt> belts) {
        Objects.requireNonNull(belts, "belts");
        List<Pos> keys = new ArrayList<>(belts.keySet());
        keys.sort(COLUMN_ORDER);

        List<VerticalTower> towers = new ArrayList<>();
        for (Pos bottom : keys) {
            Pos below = new Pos(bottom.x(), bottom.y() - 1, bottom.z());
            // Only the bottom of a run starts a tower, so each belt ends up in exactly one tower.
            if (belts.containsKey(below)) {
                continue; // not the bottom of its run
            }
            List<Pos> positions = new ArrayList<>();
            List<Belt> run = new ArrayList<>();
            Pos position = bottom;
            while (belts.containsKey(position)) {
                positions.add(position);
                run.add(belts.get(position));
                position = new Pos(position.x(), position.y() + 1, position.z());
            }
            // A run mixing directions makes this constructor throw, so towersOf throws for the
            // whole map.
            towers.add(new VerticalTower(positions, run));
        }
        return towers;
    }

    /**
     * Sets the direction of the tower at {@code anyPosition}.
     *
     * <p>The whole tower flows one way, so every belt of it is changed. Levels stay at the
     * blocks.</p>
     *
     * @return the new belt cells of all towers
     */
    public static Map<Pos, Belt> setDirection(List<VerticalTower> towers, Pos anyPosition, VerticalDir direction) {
        Objects.requireNonNull(towers, "towers");
        Objects.requireNonNull(anyPosition, "anyPosition");
        Objects.requireNonNull(direction, "direction");

        VerticalTower target = null;
        for (VerticalTower tower : towers) {
            // The first tower holding the position is the one that changes.
            if (tower.contains(anyPosition)) {
                target = tower;
                break;
            }
        }
        if (target == null) {
            throw new IllegalArgumentException("no tower holds " + anyPosition);
        }

        Map<Pos, Belt> result = new HashMap<>();
        for (VerticalTower tower : towers) {
            for (int i = 0; i < tower.size(); i++) {
                Belt belt = tower.belts().get(i);
                // Every belt of every tower is copied out; only the target's belts get the new
                // direction.
                result.put(tower.positions().get(i), tower == target ? belt.withDirection(direction) : belt);
            }
        }
        // The map returned cannot be modified.
        return Map.copyOf(result);
    }
}
