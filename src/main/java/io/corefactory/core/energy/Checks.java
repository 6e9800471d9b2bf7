package io.corefactory.core.energy;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Input validation and deterministic ordering shared by the solver's value records. The network math
 * assumes finite, non-negative quantities and unique ids, and a broken value must fail loudly.
 */
final class Checks {

    private Checks() {}

    /** A non-null, non-blank id. */
    static String id(String id, String what) {
        // A null id fails with the given label as its message. Blank means empty or whitespace
        // only.
        Objects.requireNonNull(id, what);
        if (id.isBlank()) {
            throw new IllegalArgumentException(what + " must not be blank");
        }
        return id;
    }

    static double finiteNonNegative(double value, String what) {
        // NaN fails the isFinite test, so it is rejected along with both infinities.
        if (!Double.isFinite(value) || value < 0.0) {
            throw new IllegalArgumentException(what + " must be finite and not negative: " + value);
        }
        return value;
    }

    static int nonNegative(int value, String what) {
        if (value < 0) {
            throw new IllegalArgumentException(what + " must not be negative: " + value);
        }
        return value;
    }

    /**
     * Validates uniqueness and returns an id-sorted copy, so the solver's output does not depend on the
     * order the caller listed things in.
     */
    static <T> List<T> sortedUnique(List<T> items, Function<? super T, String> id, String what) {
        // A null list or a null entry throws before any sorting.
        Objects.requireNonNull(items, what);
        Set<String> seen = new HashSet<>();
        for (T item : items) {
            Objects.requireNonNull(item, what + " entry");
            // A false return from add means this id was already seen.
            if (!seen.add(id.apply(item))) {
                throw new IllegalArgumentException("duplicate " + what + " id: " + id.apply(item));
            }
        }
        // Sorted by the natural String order of the id. The returned list is unmodifiable.
        return items.stream().sorted(Comparator.comparing(id)).toList();
    }
}
