package io.corefactory.core.drill;

import io.corefactory.core.oil.Fluid;

import java.util.Optional;

/**
 * What a drill works: a petroleum drill pumps petroleum, an ore drill mines ores.
 */
public enum DrillKind {

    /** A petroleum drill — pumps petroleum. */
    PETROLEUM("petroleum", "Petroleum drill", Fluid.PETROLEUM),

    /** An ore drill — mines ores. */
    ORE("ore", "Ore drill", null);

    private final String id;

    private final String label;

    /** The fluid the kind pumps, or {@code null} for the ore drill. */
    private final Fluid pumped;

    DrillKind(String id, String label, Fluid pumped) {
        this.id = id;
        this.label = label;
        this.pumped = pumped;
    }

    /** The kind's id in {@code processes.yml}'s drill entries. */
    public String id() {
        return id;
    }

    /** The kind's display name. */
    public String label() {
        return label;
    }

    /** The fluid a drill of this kind pumps, or empty for an ore drill. */
    public Optional<Fluid> pumps() {
        // Only ORE has a null fluid, so only ORE yields empty.
        return Optional.ofNullable(pumped);
    }

    /** The kind with the given id, if there is one. */
    public static Optional<DrillKind> parse(String id) {
        for (DrillKind kind : values()) {
            // The match is exact and case-sensitive. A null id matches nothing and yields empty.
            if (kind.id.equals(id)) {
                return Optional.of(kind);
            }
        }
        return Optional.empty();
    }
}
