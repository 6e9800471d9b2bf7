package io.corefactory.paper.artillery;

import io.corefactory.core.artillery.Position;

import java.util.ArrayList;
import java.util.List;

/** When a shell whistles, when a hazard's interval comes round, and where its smoke puffs go. */
final class ArtilleryTrail {

    private ArtilleryTrail() {
    }

    /** True on every {@code intervalTicks}-th tick of the flight, starting at launch. */
    static boolean whistleDue(int flightTick, int intervalTicks) {
        return intervalTicks > 0 && flightTick % intervalTicks == 0;
    }

    /** True when a multiple of {@code intervalTicks} lies in {@code (fromTicks, toTicks]}. */
    static boolean crossed(long fromTicks, long toTicks, int intervalTicks) {
        return intervalTicks > 0
                && Math.floorDiv(toTicks, intervalTicks) > Math.floorDiv(fromTicks, intervalTicks);
    }

    /** Up to {@code maxPuffs} points evenly spread over the stretch flown this tick, none for zero. */
    static List<Position> puffs(Position from, Position to, int maxPuffs) {
        List<Position> puffs = new ArrayList<>();
        for (int i = 0; i < maxPuffs; i++) {
            double t = (i + 0.5) / maxPuffs;
            puffs.add(new Position(from.x() + (to.x() - from.x()) * t,
                    from.y() + (to.y() - from.y()) * t, from.z() + (to.z() - from.z()) * t));
        }
        return puffs;
    }
}
