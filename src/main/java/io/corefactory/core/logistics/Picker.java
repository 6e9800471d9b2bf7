package io.corefactory.core.logistics;

import io.corefactory.core.energy.Pos;

import java.util.Objects;

/**
 * A picker: it lifts an item from the cell on its input side and drops it onto the cell on its
 * output side.
 * <p>
 * {@code inDir} is the side the item is taken from, {@code outDir} the side it drops to; the two
 * must face away from each other.
 */
public record Picker(String id, Pos pos, Dir inDir, Dir outDir, LogisticsLevel level) {

    public Picker {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("picker id must not be blank");
        }
        Objects.requireNonNull(pos, "picker pos");
        Objects.requireNonNull(inDir, "picker input direction");
        Objects.requireNonNull(outDir, "picker output direction");
        Objects.requireNonNull(level, "picker level");
        // Only a straight pass-through is legal. Once inDir is fixed, outDir has exactly one
        // allowed value, and any turn is rejected here.
        if (outDir != inDir.opposite()) {
            throw new IllegalArgumentException("picker output must face away from its input: "
                    + inDir + " / " + outDir);
        }
    }

    /** The cell the item is lifted from. */
    public Pos inputCell() {
        // Unlike Splitter, inDir here names the source side, so the input cell is the neighbour on
        // that side.
        return inDir.step(pos);
    }

    /** The cell the item is dropped onto. */
    public Pos outputCell() {
        return outDir.step(pos);
    }
}
