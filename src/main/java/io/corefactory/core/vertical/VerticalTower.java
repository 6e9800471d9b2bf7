package io.corefactory.core.vertical;

import io.corefactory.core.energy.Pos;
import io.corefactory.core.logistics.Dir;

import java.util.List;
import java.util.Objects;

/**
 * One tube of tower belts: a contiguous run in a single column, all flowing one way.
 *
 * <p>Positions are ordered bottom first.</p>
 */
public final class VerticalTower {

    private final List<Pos> positions;
    private final List<Belt> belts;

    VerticalTower(List<Pos> positions, List<Belt> belts) {
        // An empty tower is rejected, so get(0) in direction(), bottom() and outputBelt() always
        // has an element.
        if (positions.isEmpty() || positions.size() != belts.size()) {
            throw new IllegalArgumentException("a tower needs one belt for each of its positions");
        }
        Pos first = positions.get(0);
        VerticalDir direction = belts.get(0).direction();
        for (int i = 0; i < positions.size(); i++) {
            Pos position = positions.get(i);
            if (position.x() != first.x() || position.z() != first.z()) {
                throw new IllegalArgumentException("tower positions must share x and z: " + position);
            }
            // Positions must be given bottom first, each one exactly one y above the one before.
            if (i > 0 && position.y() != positions.get(i - 1).y() + 1) {
                throw new IllegalArgumentException("tower positions must be contiguous in y: " + position);
            }
            if (belts.get(i).direction() != direction) {
                throw new IllegalArgumentException(
                        "a tower has one direction: mixed at " + position);
            }
        }
        // Copies make the tower unmodifiable, and the accessors return them directly.
        this.positions = List.copyOf(positions);
        this.belts = List.copyOf(belts);
    }

    public List<Pos> positions() {
        return positions;
    }

    public List<Belt> belts() {
        return belts;
    }

    public int size() {
        return positions.size();
    }

    /** The tower direction - every belt in it flows this way. */
    public VerticalDir direction() {
        // Reading the first belt is enough, because the constructor rejects any belt with a
        // different direction.
        return belts.get(0).direction();
    }

    /** The level of the belt at the output end. */
    public int level() {
        return outputBelt().level();
    }

    /** The bottom block. */
    public Pos bottom() {
        return positions.get(0);
    }

    /** The top block. */
    public Pos top() {
        return positions.get(positions.size() - 1);
    }

    public boolean contains(Pos position) {
        return positions.contains(position);
    }

    /** The output block the item eventually exits the tower from. */
    public Pos outputEnd() {
        return direction() == VerticalDir.UP ? top() : bottom();
    }

    /** The cell one step past the output block in the flow direction. */
    public Pos outputCell() {
        Pos end = outputEnd();
        // UP steps one above the top block. DOWN steps one below the bottom block.
        return new Pos(end.x(), end.y() + direction().dy(), end.z());
    }

    /** The cell one step before the input block against the flow direction. */
    public Pos inputEndCell() {
        Pos end = direction() == VerticalDir.UP ? bottom() : top();
        // UP steps one below the bottom block. DOWN steps one above the top block.
        return new Pos(end.x(), end.y() - direction().dy(), end.z());
    }

    /**
     * Whether the tower takes input at its belt at {@code belt} from {@code side}: true for
     * any belt of this tower.
     */
    public boolean acceptsFrom(Pos belt, Dir side) {
        Objects.requireNonNull(side, "side");
        // The side is only checked for null. Any side of any belt of this tower is accepted.
        return contains(belt);
    }

    /**
     * The exact cell that connects to the tower input at {@code belt} from {@code side}.
     */
    public Pos inputCell(Pos belt, Dir side) {
        if (!acceptsFrom(belt, side)) {
            throw new IllegalArgumentException("not a belt of this tower: " + belt);
        }
        return side.step(belt);
    }

    /**
     * The carry block of a belt: index {@code 0} is the input end, {@code size - 1} is
     * the output end.
     *
     * <p>This is also the order of {@link #positions()} for an upward tower, so the index
     * maps straight onto a {@link VerticalCarry} block index.</p>
     */
    public int carryBlock(Pos belt) {
        int index = positions.indexOf(belt);
        if (index < 0) {
            throw new IllegalArgumentException("not a belt of this tower: " + belt);
        }
        // Example: in a four-belt DOWN tower, the top (index 3) is carry block 0 and the bottom
        // (index 0) is carry block 3.
        return direction() == VerticalDir.UP ? index : size() - 1 - index;
    }

    private Belt outputBelt() {
        // Only this end belt sets level(), even when the other belts carry different levels.
        return belts.get(direction() == VerticalDir.UP ? belts.size() - 1 : 0);
    }
}
