package io.corefactory.paper.artillery;

import java.util.List;

/**
 * Pagination for the battery menu: the list of machines is shown six at a time.
 */
public final class MachinePages {

    /** Machines listed per page. */
    public static final int PER_PAGE = 6;

    private MachinePages() {
    }

    /** The number of pages, never less than one or an empty list has nowhere to show. */
    public static int count(int items) {
        // Ceiling division. 13 items give 3 pages, and 0 items give 1 page.
        return Math.max(1, (items + PER_PAGE - 1) / PER_PAGE);
    }

    /** The requested page pulled into range. */
    public static int clamp(int page, int items) {
        // A negative page becomes 0, and a page past the end becomes the last page.
        return Math.max(0, Math.min(page, count(items) - 1));
    }

    public static boolean hasNext(int page, int items) {
        return page < count(items) - 1;
    }

    public static boolean hasBack(int page) {
        return page > 0;
    }

    /** The items on a page, as a view of the given list. */
    public static <T> List<T> slice(List<T> items, int page) {
        // Both bounds are capped at the list size, so a page past the end gives an empty list
        // instead of throwing. The result is a subList, so later changes to the list show through
        // it.
        int from = Math.min(items.size(), Math.max(0, page) * PER_PAGE);
        int to = Math.min(items.size(), from + PER_PAGE);
        return items.subList(from, to);
    }
}
