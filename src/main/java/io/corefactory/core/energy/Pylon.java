package io.corefactory.core.energy;

import java.util.Objects;

/** A pylon: it covers a square of blocks around it and carries power up to its current ceiling. */
public record Pylon(String id, Pos pos, PylonType type) {

    public Pylon {
        Checks.id(id, "pylon id");
        Objects.requireNonNull(pos, "pylon pos");
        Objects.requireNonNull(type, "pylon type");
    }

    /** Whether the block lies in the pylon's square, at any height. */
    public boolean covers(Pos p) {
        return Math.abs(p.x() - pos.x()) <= type.halfSide() && Math.abs(p.z() - pos.z()) <= type.halfSide();
    }

    /** Transport capacity: the current ceiling at the nominal grid voltage. */
    public double capacityW() {
        return type.maxCurrentA() * Units.NOMINAL_V;
    }
}
