package io.corefactory.core.logistics;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/**
 * One unit's items, ordered front to rear by position descending. The front item may reach the
 * unit edge {@code 1.0} and wait there until it is handed over. Followers are blocked by the
 * preceding item's occupancy.
 *
 * <p>Package-private: logistics internals, never a public contract.
 */
final class Lane {

    /** Minimum gap between items' rear edges: one item length. */
    static final double GAP = 0.25;

    /** Tolerance for float drift when comparing positions against the gap and the exit edge. */
    private static final double EPS = 1e-9;

    /** A carried item plus its monotonic identity and current scalar position. */
    private static final class Carried {
        private final Item item;
        private final long serial;
        private double position;

        Carried(Item item, double position, long serial) {
            this.item = item;
            this.position = position;
            this.serial = serial;
        }
    }

    /** Source of the serials given to newly carried items. */
    private final LongSupplier serials;
    /**
     * Kept front to rear: index 0 holds the highest position, and the last element is nearest the
     * entry.
     */
    private final List<Carried> items = new ArrayList<>();

    Lane(LongSupplier serials) {
        this.serials = serials;
    }

    /** Whether a new item fits: under capacity, and the entry is open when the lane is non-empty. */
    boolean hasRoom() {
        if (items.size() >= LogisticsTable.BELT_CAPACITY) return false;
        // The rearmost item must have moved at least one GAP from the entry before another item
        // can be pushed in at 0.
        return items.isEmpty() || items.get(items.size() - 1).position >= GAP - EPS;
    }

    /** Push an item at the entry (position 0, rear). */
    void insertAtEntry(Item item) {
        // This does not check capacity or gap itself; hasRoom must be checked first.
        items.add(new Carried(item, 0.0, serials.getAsLong()));
    }

    /** Insert an item at {@code arrivalProgress}, 0.0..1.0, if it keeps the gap to its neighbors. */
    boolean insertAt(Item item, double arrivalProgress) {
        if (arrivalProgress < 0.0 || arrivalProgress > 1.0) return false;
        if (items.size() >= LogisticsTable.BELT_CAPACITY) return false;
        int index = 0;
        while (index < items.size() && items.get(index).position > arrivalProgress) index++;
        // Example: a leader at 0.5 and an arrival at 0.3 are only 0.2 apart, under GAP, so the
        // insert is refused.
        if (index > 0 && items.get(index - 1).position - arrivalProgress < GAP - EPS) {
            return false;
        }
        if (index < items.size() && arrivalProgress - items.get(index).position < GAP - EPS) {
            return false;
        }
        items.add(index, new Carried(item, arrivalProgress, serials.getAsLong()));
        return true;
    }

    /** Whether the front item waits at the exit edge. */
    boolean exitWaiting() {
        return !items.isEmpty() && items.get(0).position >= 1.0 - EPS;
    }
    /** The item waiting at the exit, or null. */
    Item exitItem() {
        return exitWaiting() ? items.get(0).item : null;
    }

    /** Remove the exit item after the handover commits. */
    Item takeExit() {
        if (!exitWaiting()) throw new IllegalStateException("no item waits at the exit");
        return items.remove(0).item;
    }

    /** The current front item, moving or exit-waiting. */
    Item frontItem() {
        return items.isEmpty() ? null : items.get(0).item;
    }

    Item takeFront() {
        if (items.isEmpty()) throw new IllegalStateException("no item on the unit");
        return items.remove(0).item;
    }

    int size() {
        return items.size();
    }

    /** A copy for rendering; never a live view. */
    List<BeltItem> view() {
        List<BeltItem> view = new ArrayList<>(items.size());
        for (Carried carried : items) {
            view.add(new BeltItem(carried.item, carried.position));
        }
        return view;
    }

    List<Long> serialList() {
        List<Long> view = new ArrayList<>(items.size());
        for (Carried carried : items) {
            view.add(carried.serial);
        }
        return view;
    }

    /** Advance every item by {@code step}, capped by its leader. Returns committed exit handovers. */
    int advance(double step, Predicate<Item> handover) {
        int committed = 0;
        boolean leaderEligible = true;
        double leaderPosition = 0.0;
        for (int i = 0; i < items.size(); i++) {
            Carried carried = items.get(i);
            // Only the front item may run to the exit edge. Each follower stops one GAP behind
            // where its leader ended this tick.
            double gate = leaderEligible ? 1.0 : leaderPosition - GAP;
            // The outer max stops an item from moving backward when its gate lies behind it.
            double position = Math.max(carried.position, Math.min(carried.position + step, gate));
            if (leaderEligible && position >= 1.0 - EPS) {
                position = 1.0;
                // If the handover refuses, the item stays parked at 1.0 and still gates its
                // followers.
                if (handover.test(carried.item)) {
                    items.remove(i);
                    committed++;
                    i--; // the follower that was behind now shifts into this index
                    continue; // it becomes the new leader, re-evaluated on the next iteration
                }
            }
            carried.position = position;
            leaderEligible = false;
            leaderPosition = position;
        }
        return committed;
    }
}
