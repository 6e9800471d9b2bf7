package io.corefactory.core.logistics;

import io.corefactory.core.energy.Pos;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Decides whether one more element may be placed, leaving the network untouched and returning
 * the reason when it may not.
 */
public final class Placement {

    private Placement() {
    }

    /** Would a belt oriented {@code dir} at {@code pos} fit into the existing {@code units}? */
    public static PlacementReason canPlace(Pos pos, Dir dir, List<BeltUnit> units, Endpoints endpoints) {
        Objects.requireNonNull(pos, "pos");
        Objects.requireNonNull(dir, "dir");
        Objects.requireNonNull(units, "units");
        Objects.requireNonNull(endpoints, "endpoints");

        var now = new Topology(units, endpoints.pickers(), endpoints.splitters(), endpoints.duplexes());
        // Occupancy is checked before the trial topology is built, because the Topology
        // constructor throws on a taken cell instead of returning a reason. Ports are not part of
        // Topology, so they are checked separately.
        if (now.occupied(pos) || endpoints.ports().contains(pos)) {
            return PlacementReason.OCCUPIED;
        }
        // The trial runs on a copy, so the caller's list is never changed.
        var next = new ArrayList<>(units);
        // The level is fixed at I. validate looks only at cells and directions, so the level does
        // not affect the result.
        next.add(new BeltUnit(pos, dir, LogisticsLevel.I));
        return new Topology(next, endpoints.pickers(), endpoints.splitters(), endpoints.duplexes()).validate();
    }

    /** Would a picker fit among the existing units? */
    public static PlacementReason canPlacePicker(Picker candidate, List<BeltUnit> units, Endpoints endpoints) {
        Objects.requireNonNull(candidate, "candidate");
        var pickers = new ArrayList<>(endpoints.pickers());
        pickers.add(candidate);
        return canPlaceEndpoint(candidate.pos(), units, endpoints, pickers, endpoints.splitters(), endpoints.duplexes());
    }

    /** Would a splitter fit among the existing units? */
    public static PlacementReason canPlaceSplitter(Splitter candidate, List<BeltUnit> units, Endpoints endpoints) {
        Objects.requireNonNull(candidate, "candidate");
        var splitters = new ArrayList<>(endpoints.splitters());
        splitters.add(candidate);
        return canPlaceEndpoint(candidate.pos(), units, endpoints, endpoints.pickers(), splitters, endpoints.duplexes());
    }

    /** Would a duplex fit among the existing units? All of its cells are checked. */
    public static PlacementReason canPlaceDuplex(Duplex candidate, List<BeltUnit> units, Endpoints endpoints) {
        Objects.requireNonNull(candidate, "candidate");
        var duplexes = new ArrayList<>(endpoints.duplexes());
        duplexes.add(candidate);
        // The anchor is only nominal here; every cell the duplex covers is tested for occupancy.
        return canPlaceEndpoint(candidate.anchor(), units, endpoints, endpoints.pickers(), endpoints.splitters(),
                duplexes, candidate.cells());
    }

    private static PlacementReason canPlaceEndpoint(Pos pos, List<BeltUnit> units, Endpoints before,
            List<Picker> pickers, List<Splitter> splitters, List<Duplex> duplexes) {
        return canPlaceEndpoint(pos, units, before, pickers, splitters, duplexes, List.of(pos));
    }

    private static PlacementReason canPlaceEndpoint(Pos pos, List<BeltUnit> units, Endpoints before,
            List<Picker> pickers, List<Splitter> splitters, List<Duplex> duplexes, List<Pos> cells) {
        // Built from the lists without the candidate, so the candidate's own cells do not read as
        // taken.
        var now = new Topology(units, before.pickers(), before.splitters(), before.duplexes());
        for (var cell : cells) {
            if (now.occupied(cell) || before.ports().contains(cell)) {
                return PlacementReason.OCCUPIED;
            }
        }
        // Only this second topology includes the candidate. A candidate whose id repeats an
        // existing one of the same kind still makes the constructor throw.
        return new Topology(units, pickers, splitters, duplexes).validate();
    }
}
