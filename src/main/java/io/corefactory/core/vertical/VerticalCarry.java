package io.corefactory.core.vertical;

import java.util.ArrayList;
import java.util.List;

/**
 * Items moving along one tower column, measured in blocks from the input end ({@code 0})
 * to the output end ({@code blocks}).
 *
 * <p>Items keep a gap of {@code 1 / capacityPerBlock} blocks between each other.</p>
 */
public final class VerticalCarry {

    /**
     * This tolerance lets a position a rounding error short of the end still count as at the end
     * or inside a block.
     */
    private static final double EPS = 1e-9;

    private final int blocks;
    /** Ordered from the output end back - index 0 is the leading item. */
    private final List<Double> positions = new ArrayList<>();

    public VerticalCarry(int blocks) {
        if (blocks < 1) {
            throw new IllegalArgumentException("a tower has at least one block: " + blocks);
        }
        this.blocks = blocks;
    }

    public int blocks() {
        return blocks;
    }

    public int size() {
        return positions.size();
    }

    /** The items sitting at the output end. */
    public int waiting() {
        int count = 0;
        for (double position : positions) {
            // step snaps arrivals to exactly blocks, so this test finds every item that reached
            // the end.
            if (position >= blocks - EPS) {
                count++;
            }
        }
        return count;
    }

    public List<Double> positions() {
        return List.copyOf(positions);
    }

    /** Places an item entering at the start of block {@code block}. */
    public boolean offer(int block, int capacityPerBlock) {
        if (block < 0 || block >= blocks) {
            throw new IllegalArgumentException("block must be 0 to " + (blocks - 1) + ": " + block);
        }
        // The whole block number is used as the entry position, so the item starts at the block's
        // lower edge.
        return place(block, capacityPerBlock) >= 0;
    }

    /**
     * Finds the list slot for an entry at {@code entry}, or {@code -1} when another item is
     * already too close there.
     */
    public int slotFor(double entry, int capacityPerBlock) {
        if (!Double.isFinite(entry) || entry < 0 || entry > blocks) {
            throw new IllegalArgumentException("entry must be 0 to " + blocks + ": " + entry);
        }
        checkCapacity(capacityPerBlock);
        double gap = 1.0 / capacityPerBlock;

        int index = 0;
        // The list is held in descending order. This stops at the first item at or behind the
        // entry.
        while (index < positions.size() && positions.get(index) > entry) {
            index++;
        }
        // Example: capacity 4 gives a gap of 0.25. An item at 0.2 then blocks an entry at 0, and
        // an item at 0.25 does not.
        if (index > 0 && positions.get(index - 1) - entry < gap - EPS) {
            return -1;
        }
        if (index < positions.size() && entry - positions.get(index) < gap - EPS) {
            return -1;
        }
        return index;
    }

    /** Places an item entering at {@code entry} (block units, the input end is {@code 0}). */
    public int place(double entry, int capacityPerBlock) {
        int index = slotFor(entry, capacityPerBlock);
        if (index >= 0) {
            // Inserting at the found slot keeps the list in descending order.
            positions.add(index, entry);
        }
        return index;
    }

    /**
     * Advances one tick. Returns the number of items waiting at the output end.
     */
    public int step(double dt, double speedBlocksPerSecond, int capacityPerBlock) {
        if (!Double.isFinite(dt) || dt < 0) {
            throw new IllegalArgumentException("time step must be finite and not negative: " + dt);
        }
        if (!Double.isFinite(speedBlocksPerSecond) || speedBlocksPerSecond <= 0) {
            throw new IllegalArgumentException(
                    "speed must be finite and above zero: " + speedBlocksPerSecond);
        }
        checkCapacity(capacityPerBlock);

        double distance = speedBlocksPerSecond * dt;
        double gap = 1.0 / capacityPerBlock;
        double exit = blocks;

        // Items are moved front to back, so each one is limited by the position its leader has
        // just reached.
        for (int i = 0; i < positions.size(); i++) {
            double curr = positions.get(i);
            double target = curr + distance;
            double limit;
            if (i == 0) {
                // The leading item may run all the way to the end.
                limit = exit;
            } else {
                double ahead = positions.get(i - 1);
                if (ahead >= exit - EPS) {
                    // The item in front waits at the end.
                    limit = (i < capacityPerBlock && target >= exit) ? exit : exit - gap;
                } else {
                    limit = ahead - gap;
                }
            }
            // The max keeps an item from moving backwards when its limit is behind it.
            double next = Math.max(curr, Math.min(target, limit));
            // Snapping to exactly blocks is what makes the item count in waiting().
            positions.set(i, next >= exit - EPS ? exit : next);
        }
        return waiting();
    }

    /** Hands over the first {@code accepted} waiting items at the output end. */
    public void output(int accepted) {
        if (accepted < 0 || accepted > waiting()) {
            throw new IllegalArgumentException("accepted must be 0 to " + waiting() + ": " + accepted);
        }
        // Waiting items are always at the front of the descending list, so clearing the first ones
        // hands over exactly those.
        positions.subList(0, accepted).clear();
    }

    /** The list index of the most advanced item inside block {@code block}, or {@code -1}. */
    public int indexIn(int block) {
        checkBlockIndex(block);
        for (int i = 0; i < positions.size(); i++) {
            double position = positions.get(i);
            // Blocks are half-open, so an item at exactly blocks (waiting) lies in no block.
            if (position >= block - EPS && position < block + 1 - EPS) {
                // The list is descending, so the first match is the most advanced item in the
                // block.
                return i;
            }
        }
        return -1;
    }

    /** The number of items sitting inside block {@code block}. */
    public int countIn(int block) {
        checkBlockIndex(block);
        int count = 0;
        for (double position : positions) {
            if (position >= block - EPS && position < block + 1 - EPS) {
                count++;
            }
        }
        return count;
    }

    /** Pulls the item at list {@code index} out of the column. */
    public void remove(int index) {
        if (index < 0 || index >= positions.size()) {
            throw new IllegalArgumentException("index must be 0 to " + (positions.size() - 1) + ": " + index);
        }
        positions.remove(index);
    }

    private void checkBlockIndex(int block) {
        if (block < 0 || block >= blocks) {
            throw new IllegalArgumentException("block must be 0 to " + (blocks - 1) + ": " + block);
        }
    }

    private static void checkCapacity(int capacityPerBlock) {
        if (capacityPerBlock < 1) {
            throw new IllegalArgumentException(
                    "capacity per block must be at least 1: " + capacityPerBlock);
        }
    }
}
