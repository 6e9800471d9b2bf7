package io.corefactory.core.logistics;

import io.corefactory.core.energy.Pos;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A splitter: the item enters from the back and is sorted to the side its list belongs to.
 * <p>
 * The lists never overlap: an item is either on the right, on the left, or it falls through
 * straight when neither list contains it.
 */
public record Splitter(String id, Pos pos, Dir inDir, Set<Item> leftSet, Set<Item> rightSet,
                       LogisticsLevel level) {

    public Splitter {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("splitter id must not be blank");
        }
        Objects.requireNonNull(pos, "splitter pos");
        Objects.requireNonNull(inDir, "splitter input direction");
        Objects.requireNonNull(level, "splitter level");
        // The copies are immutable and detached from the caller's sets; Set.copyOf also rejects
        // null elements.
        leftSet = Set.copyOf(Objects.requireNonNull(leftSet, "left list"));
        rightSet = Set.copyOf(Objects.requireNonNull(rightSet, "right list"));
        for (final Item item : leftSet) {
            // Checking one direction is enough, since any shared item is also in the left list.
            if (rightSet.contains(item)) {
                throw new IllegalArgumentException("item on both splitter lists: " + item.id());
            }
        }
    }

    /** The cell the item comes from. */
    public Pos backCell() {
        // Here inDir is the direction of travel, so the back cell lies against it and the straight
        // cell along it.
        return inDir.opposite().step(pos);
    }

    /** The cell an item falls through to when neither list names it. */
    public Pos straightCell() {
        return inDir.step(pos);
    }

    /** The cell the items of the left-hand list go to. */
    public Pos leftCell() {
        return inDir.turnLeft().step(pos);
    }

    /** The cell the items of the right-hand list go to. */
    public Pos rightCell() {
        return inDir.turnRight().step(pos);
    }

    /** All cells the splitter may deliver to. */
    public List<Pos> outputCells() {
        // All three cells count as outputs whatever the lists hold, so Topology treats each one as
        // fed.
        return List.of(straightCell(), leftCell(), rightCell());
    }

    /** The cell a given item is delivered to. */
    public Pos outputCell(Item item) {
        // The order of these checks does not matter, because the constructor keeps the lists
        // disjoint.
        if (rightSet.contains(item)) {
            return rightCell();
        }
        if (leftSet.contains(item)) {
            return leftCell();
        }
        return straightCell();
    }
}
