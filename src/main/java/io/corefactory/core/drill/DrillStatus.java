package io.corefactory.core.drill;

/**
 * The state a drill shows in its info lines; the wording per kind is given by {@link #text}.
 */
public enum DrillStatus {

    /** Working. */
    RUNNING,

    /** No power from the grid. */
    NO_POWER,

    /** The output has no room left. */
    FULL,

    /** No deposit in range. */
    NO_TARGET,

    /** The deposit is used up. */
    EXHAUSTED;

    /**
     * The display wording for this state on a drill of {@code kind}: a petroleum drill speaks of its
     * network, an ore drill of its output.
     */
    public String text(DrillKind kind) {
        // An exhaustive switch over the enum means a new constant without a case will not compile.
        return switch (this) {
            case RUNNING -> "Running";
            case NO_POWER -> "No power";
            // Only FULL is worded differently per kind.
            case FULL -> kind == DrillKind.PETROLEUM ? "Network full" : "Output full";
            case NO_TARGET -> "No deposit in range";
            case EXHAUSTED -> "Deposit exhausted";
        };
    }
}
