package io.corefactory.paper.logistics;

import io.corefactory.core.energy.Pos;

/** Which face of a block cell a look ray meets, for an aim the block trace does not report. */
public final class PlacementAim {

    private PlacementAim() {
    }

    /**
     * The outward normal of the face of {@code cell} through which the ray from {@code eye}
     * along {@code direction} enters the unit cube: the face toward the player. Up when the ray
     * has no direction.
     */
    public static Pos entryFace(double[] eye, double[] direction, Pos cell) {
        double[] low = {cell.x(), cell.y(), cell.z()};
        double best = Double.NEGATIVE_INFINITY;
        int axis = 1;
        int sign = 1;
        for (int a = 0; a < 3; a++) {
            if (direction[a] == 0.0) continue;
            // The ray enters this axis's slab through its near plane.
            double plane = direction[a] > 0 ? low[a] : low[a] + 1.0;
            double t = (plane - eye[a]) / direction[a];
            if (t > best) {
                best = t;
                axis = a;
                sign = direction[a] > 0 ? -1 : 1;
            }
        }
        return new Pos(axis == 0 ? sign : 0, axis == 1 ? sign : 0, axis == 2 ? sign : 0);
    }
}
