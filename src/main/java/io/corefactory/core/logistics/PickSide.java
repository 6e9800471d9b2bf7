/*
 * Works out how a picker may take items from the belt at its input cell.
 */
package io.corefactory.core.logistics;

import java.util.Objects;

public enum PickSide {

    FRONT,

    SIDE,

    NONE;

    /**
     * Checks run in order: no belt, FRONT for flow matching outDir, NONE for flow matching inDir,
     * and SIDE only for a STRAIGHT belt.
     */
    public static PickSide of(Picker picker, BeltUnit belt, BeltShape shape) {
        Objects.requireNonNull(picker, "picker");
        if (belt == null) {
            return NONE;
        }
        Objects.requireNonNull(shape, "belt shape");
        if (belt.flow() == picker.outDir()) {
            return FRONT;
        }
        if (belt.flow() == picker.inDir()) {
            return NONE;
        }
        return shape == BeltShape.STRAIGHT ? SIDE : NONE;
    }
}
