package io.corefactory.core.deposit;

import java.util.ArrayList;
import java.util.List;

/**
 * The restriction used to see only one kind of deposit.
 *
 * <p>A filter is a state rather than a value: empty means every deposit, and every other state names
 * exactly one ore. Cycling goes once around the ore set and back to everything.
 */
public final class DepositFilter {

    /** The filter that restricts nothing. */
    public static final String ALL = "";

    private DepositFilter() {}

    /**
     * The filter after {@code current} in the cycle {@code all, ore1, ores ..., all, ...}.
     *
     * <p>A current value that is not in the ore set answers as {@code all}.
     */
    public static String next(String current, List<String> ores) {
        List<String> states = new ArrayList<>(ores.size() + 1);
        states.add(ALL);
        states.addAll(ores);
        // A null current counts as ALL. An absent value gives -1, which becomes 0, so the cycle
        // restarts at the first ore.
        int found = states.indexOf(current == null ? ALL : current);
        int at = Math.max(0, found);
        // The modulo wraps the last ore back to ALL. With no ores, states holds only ALL and the
        // answer is always ALL.
        return states.get((at + 1) % states.size());
    }

    /** Whether a deposit of {@code ore} passes the filter. */
    public static boolean matches(String filter, String ore) {
        // A null filter or ALL passes every ore.
        return filter == null || filter.isEmpty() || filter.equals(ore);
    }
}
