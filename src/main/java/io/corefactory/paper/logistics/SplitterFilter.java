package io.corefactory.paper.logistics;

import io.corefactory.core.logistics.Item;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A splitter's two item lists, as its menu edits them. The lists never overlap, and each holds
 * at most {@value #MAX_TYPES} types.
 */
public final class SplitterFilter {

    /** The list an item is sorted by: it leaves the splitter on that side. */
    public enum Side { LEFT, RIGHT }

    /** What adding a type to a list did. */
    public enum Outcome { ADDED, MOVED, ALREADY_HERE, FULL }

    public static final int MAX_TYPES = 9;

    /** In the 54-slot menu each list is one row, under its label row. */
    private static final int LEFT_FIRST = 18;
    private static final int RIGHT_FIRST = 36;

    private final Map<Side, List<Item>> lists = new EnumMap<>(Side.class);

    private SplitterFilter() {
        lists.put(Side.LEFT, new ArrayList<>());
        lists.put(Side.RIGHT, new ArrayList<>());
    }

    /** A new filter with both lists empty. */
    public static SplitterFilter empty() {
        return new SplitterFilter();
    }

    /**
     * A filter with these lists.
     *
     * @throws IllegalArgumentException when a type is listed twice, on both lists, or a list
     *     holds too many types
     */
    public static SplitterFilter of(List<Item> left, List<Item> right) {
        SplitterFilter filter = empty();
        for (Side side : Side.values()) {
            for (Item item : side == Side.LEFT ? left : right) {
                Outcome outcome = filter.add(side, item);
                if (outcome != Outcome.ADDED) {
                    throw new IllegalArgumentException(item.id() + " on the " + side + " list: " + outcome);
                }
            }
        }
        return filter;
    }

    public List<Item> items(Side side) {
        return List.copyOf(lists.get(side));
    }

    public Set<Item> leftSet() {
        return Set.copyOf(lists.get(Side.LEFT));
    }

    public Set<Item> rightSet() {
        return Set.copyOf(lists.get(Side.RIGHT));
    }

    /** Puts a type on a list, taking it off the other one. */
    public Outcome add(Side side, Item item) {
        List<Item> list = lists.get(side);
        if (list.contains(item)) return Outcome.ALREADY_HERE;
        if (list.size() >= MAX_TYPES) return Outcome.FULL;
        boolean moved = lists.get(side == Side.LEFT ? Side.RIGHT : Side.LEFT).remove(item);
        list.add(item);
        return moved ? Outcome.MOVED : Outcome.ADDED;
    }

    /** Takes the entry at this index off a list, if there is one. */
    public Optional<Item> remove(Side side, int index) {
        List<Item> list = lists.get(side);
        return index >= 0 && index < list.size() ? Optional.of(list.remove(index)) : Optional.empty();
    }

    /** The index in a list a raw menu slot shows, or -1 when the slot is not that list's. */
    public static int indexOf(Side side, int rawSlot) {
        int first = side == Side.LEFT ? LEFT_FIRST : RIGHT_FIRST;
        return rawSlot >= first && rawSlot < first + MAX_TYPES ? rawSlot - first : -1;
    }

    /** The raw menu slots of a list, in list order. */
    public static int[] slots(Side side) {
        int first = side == Side.LEFT ? LEFT_FIRST : RIGHT_FIRST;
        int[] slots = new int[MAX_TYPES];
        for (int i = 0; i < MAX_TYPES; i++) slots[i] = first + i;
        return slots;
    }
}
