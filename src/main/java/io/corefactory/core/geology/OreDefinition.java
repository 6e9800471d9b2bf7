package io.corefactory.core.geology;

import io.corefactory.core.config.ConfigValues;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;

/**
 * One ore — or a fluid, when {@link #drop} is null. Loaded from {@code ores.yml}'s {@code ores:} section.
 *
 * <p>{@link #host} and the {@link #replace} entries are validated {@link Material} names when parsed.
 */
public record OreDefinition(
        String id,
        String name,
        String host,
        String drop,
        int dropMin,
        int dropMax,
        Set<String> replace,
        int minY,
        int maxY,
        int volume,
        int weight
) {

    /** The default weight. */
    public static final int ORDINARY_WEIGHT = 2;

    /**
     * The supported y range. {@link GeologyRegistry} packs a world y as {@code y + 64} into 10 bits.
     */
    public static final int MIN_Y = -64;
    /**
     * 959 - (-64) = 1023, the largest value that fits in 10 bits.
     */
    public static final int MAX_Y = 959;

    /**
     * A definition with the {@linkplain #ORDINARY_WEIGHT default weight}.
     *
     * @param dropMin      the smallest per-break drop — 0 for a fluid
     * @param dropMax      the largest per-break drop — 0 for a fluid
     * @param replace      the block materials this ore may replace
     * @param minY         the lowest world y of the range
     * @param maxY         the highest world y of the range, above {@code minY}
     * @param volume       the deposit's volume; never negative, and positive for a fluid
     */
    public OreDefinition(
            final String id, final String name, final String host, final String drop,
            final int dropMin, final int dropMax, final Set<String> replace,
            final int minY, final int maxY, final int volume
    ) {
        this(id, name, host, drop, dropMin, dropMax, replace, minY, maxY, volume, ORDINARY_WEIGHT);
    }

    /** A definition with volume 0 and the {@linkplain #ORDINARY_WEIGHT default weight}. */
    public OreDefinition(
            final String id, final String name, final String host, final String drop,
            final int dropMin, final int dropMax, final Set<String> replace,
            final int minY, final int maxY
    ) {
        // With volume 0, this constructor cannot build a fluid: a null or blank drop throws "has
        // no drop".
        this(id, name, host, drop, dropMin, dropMax, replace, minY, maxY, 0, ORDINARY_WEIGHT);
    }

    /**
     * @param weight how common this ore is relative to others, at least 1
     * @throws IllegalArgumentException if the definition is internally inconsistent
     */
    public OreDefinition {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("has no id");
        }
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException("has no host");
        }
        if (drop == null || drop.isBlank()) {
            // No item: this is a fluid, which needs a positive volume and no drop amount.
            if (volume <= 0) {
                // The message reads "has no drop" because without a positive volume, a missing
                // drop is treated as an error, not as a fluid.
                throw new IllegalArgumentException("has no drop");
            }
            if (dropMin != 0 || dropMax != 0) {
                throw new IllegalArgumentException("has a drop-amount but no drop");
            }
            // A blank drop is normalised to null, so fluid() treats it as a fluid too.
            drop = null;
        } else if (dropMin < 1 || dropMin > dropMax) {
            throw new IllegalArgumentException("has an invalid drop-amount (need 1 <= min <= max)");
        }
        if (replace == null || replace.isEmpty()) {
            throw new IllegalArgumentException("has an empty replace list");
        }
        // min-y must be strictly below max-y: a min-y of 10 with a max-y of 10 is rejected.
        if (minY < MIN_Y || maxY > MAX_Y || minY >= maxY) {
            throw new IllegalArgumentException("has an invalid y range (need " + MIN_Y + " <= min-y < max-y <= " + MAX_Y + ")");
        }
        if (volume < 0) {
            throw new IllegalArgumentException("has a negative volume");
        }
        if (weight < 1) {
            throw new IllegalArgumentException("has a weight below 1");
        }
        // A blank name falls back to the id.
        if (name == null || name.isBlank()) {
            name = id;
        }
        // Stored as an immutable copy. The replace list's insertion order is not kept.
        replace = Set.copyOf(replace);
    }

    /** Whether this is a fluid — it has no drop. */
    public boolean fluid() {
        return drop == null;
    }

    /**
     * Parses the {@code ores:} section, skipping (with a warning) any entry that cannot be used — an
     * unrecognised block material, or an inconsistent value — so one bad ore never takes the others down with
     * it.
     *
     * <p>Definitions past the 256th are dropped, since an ore's index must fit in 8 bits.
     */
    public static List<OreDefinition> parse(final Map<String, Object> ores, final Logger log) {
        final List<OreDefinition> out = new ArrayList<>();
        if (ores == null) {
            log.warning("ores.yml has no 'ores:' section; no ores were loaded.");
            return out;
        }
        // The order of this loop becomes each ore's index, so the map must iterate in config
        // order.
        for (final String id : ores.keySet()) {
            final Map<String, Object> section = ConfigValues.optionalSection(ores, id);
            // An entry that is not a section is skipped before the cap check, so it does not use
            // one of the 256 slots.
            if (section == null) {
                log.warning("ores.yml: '" + id + "' is not a section and was skipped.");
                continue;
            }
            // Only ores actually added count toward the cap. Once 256 are loaded, every later
            // entry is skipped, valid or not.
            if (out.size() >= 256) {
                log.warning("ores.yml: more than 256 ores; '" + id + "' and the rest were skipped.");
                break;
            }
            try {
                out.add(read(id, section));
            } catch (final IllegalArgumentException e) {
                log.warning("ores.yml: '" + id + "' " + e.getMessage() + " and was skipped.");
            }
        }
        return out;
    }

    private static OreDefinition read(final String id, final Map<String, Object> s) {
        // The host is resolved first, so an unknown host is reported before any drop problem.
        final String host = block(ConfigValues.string(s, "host", null), "host");
        final String drop = ConfigValues.string(s, "drop", null);
        final boolean fluid = drop == null || drop.isBlank();
        // A fluid ignores any drop-amount in the config, so the constructor's "drop-amount but no
        // drop" check never fires from here.
        final int[] dropAmount = fluid ? new int[]{0, 0} : pair(s, "drop-amount");

        final Set<String> replace = new LinkedHashSet<>();
        final List<String> names = ConfigValues.stringList(s, "replace", List.of());
        if (names.isEmpty()) {
            // Refused before any entry is resolved.
            throw new IllegalArgumentException("has an empty replace list");
        }
        for (final String name : names) {
            // The set keeps canonical names, so different spellings of one material, such as stone
            // and STONE, collapse into one entry.
            replace.add(block(name, "replace entry"));
        }

        // y is not clamped: an out-of-range value makes the definition throw, and parse skips it with a warning.
        final int minY = integer(s, "min-y");
        final int maxY = integer(s, "max-y");

        return new OreDefinition(
                id,
                ConfigValues.string(s, "name", id),
                host,
                drop,
                dropAmount[0],
                dropAmount[1],
                replace,
                minY,
                maxY,
                ConfigValues.integer(s, "volume", 0),
                ConfigValues.integer(s, "weight", ORDINARY_WEIGHT)
        );
    }

    /** A required integer. Throws rather than defaulting so the caller can warn. */
    private static int integer(final Map<String, Object> s, final String key) {
        if (!ConfigValues.isInteger(s, key)) {
            throw new IllegalArgumentException("has no integer '" + key + "'");
        }
        // The default 0 is never used here, because isInteger has already been checked.
        return ConfigValues.integer(s, key, 0);
    }

    /** The canonical name of a block material — throws if it is unknown, which makes config typos self-reporting. */
    private static String block(final String name, final String what) {
        final Material material = name == null ? null : Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("has an unknown block for " + what + " '" + name + "'");
        }
        return material.name();
    }

    /** A required {@code [min, max]} integer pair. Throws rather than being clamped so the caller can warn. */
    private static int[] pair(final Map<String, Object> s, final String key) {
        final List<Integer> values = ConfigValues.integerList(s, key, List.of());
        if (values.size() != 2) {
            throw new IllegalArgumentException("needs '" + key + "' as [min, max]");
        }
        // The order of the two values is not checked here. The constructor rejects min above max.
        return new int[]{values.get(0), values.get(1)};
    }
}
