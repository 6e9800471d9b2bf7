package io.corefactory.core.logistics;

import io.corefactory.core.energy.Pos;

import java.util.List;
import java.util.Objects;

/**
 * The bidirectional placed unit: one placement occupies {@code anchor} and the cell to its
 * right (perpendicular to {@code flow}), with a pair of back cells and a pair of output cells.
 * It carries no item state and no tick behavior.
 */
public record Duplex(String id, Pos anchor, Dir flow, LogisticsLevel level) {

    public Duplex {
        // The id must be non-null and contain at least one non-whitespace character.
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("duplex id must not be blank");
        }
        Objects.requireNonNull(anchor, "duplex anchor");
        Objects.requireNonNull(flow, "duplex flow");
        Objects.requireNonNull(level, "duplex level");
    }

    /** The companion cell to the right of {@code anchor} under {@code flow} (clockwise-from-above). */
    public static Pos secondCell(Pos anchor, Dir flow) {
        // Example: for an anchor flowing north, the second cell is one step east, at x + 1.
        return flow.turnRight().step(anchor);
    }

    /** The companion (second) cell. */
    public Pos second() {
        return secondCell(anchor, flow);
    }

    /** Both occupied cells, anchor first. */
    public List<Pos> cells() {
        return List.of(anchor, second());
    }

    /** The cells behind the unit, anchor side then second side. */
    public List<Pos> backCells() {
        // Both pair lists keep anchor-then-second order, so index 0 of each lines up with the
        // anchor.
        return List.of(flow.opposite().step(anchor), flow.opposite().step(second()));
    }

    /** The cells ahead of the unit, anchor side then second side. */
    public List<Pos> outputCells() {
        return List.of(flow.step(anchor), flow.step(second()));
    }
}
