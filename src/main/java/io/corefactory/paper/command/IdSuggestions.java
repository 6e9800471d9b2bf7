package io.corefactory.paper.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Suggests real ids for one that does not exist.
 *
 * <p>Ranks by closeness — ids starting with what was typed first, then ids containing
 * it, then ids sharing its first letters — and bounds the list to {@link #LIMIT}.</p>
 *
 * <p>Kept out of the commands so the ranking is a pure function of two collections,
 * testable without a server.</p>
 */
public final class IdSuggestions {

    /** The most suggestions returned. */
    public static final int LIMIT = 5;

    /** Length of the prefix the loosest tier compares. */
    private static final int SHARED_PREFIX = 3;

    private IdSuggestions() {
    }

    /** The ids nearest to {@code typed}, best match first. */
    public static List<String> closest(final String typed, final Collection<String> ids) {
        // Blank or null input normalises to empty, and an empty key returns no suggestions.
        final String key = normalise(typed);
        if (key.isEmpty()) {
            return List.of();
        }
        // For example, "tnt_big" gives "tnt". A key of three letters or fewer is used whole,
        // making the third tier repeat the first.
        final String shared = key.length() > SHARED_PREFIX ? key.substring(0, SHARED_PREFIX) : key;
        final List<String> ranked = new ArrayList<>();
        // Most likely first, every tier sorted so the answer is the same on every reload.
        for (final List<String> tier : List.of(
                matching(ids, candidate -> candidate.startsWith(key)),
                matching(ids, candidate -> candidate.contains(key)),
                matching(ids, candidate -> candidate.startsWith(shared)))) {
            for (final String id : tier) {
                // An id starting with the key also contains it and shares its prefix, so without
                // this check it would be listed up to three times.
                if (!ranked.contains(id)) {
                    ranked.add(id);
                }
                // The check runs after every id, so no more than LIMIT ids are ever returned.
                if (ranked.size() == LIMIT) {
                    return ranked;
                }
            }
        }
        return ranked;
    }

    /**
     * The form ids are compared in: trimmed, lower-cased, with spaces and hyphens
     * turned into underscores.
     */
    static String normalise(final String typed) {
        if (typed == null) {
            return "";
        }
        // For example, " Big-Bomb " becomes "big_bomb".
        return typed.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }

    private static List<String> matching(final Collection<String> ids, final Predicate<String> test) {
        // Only the typed text is normalised; ids are compared as given. distinct drops repeated
        // ids, and sorted gives natural string order.
        return ids.stream().distinct().filter(test).sorted().toList();
    }
}
