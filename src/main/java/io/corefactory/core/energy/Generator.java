package io.corefactory.core.energy;

import java.util.Objects;

/**
 * A generator. Renewable kinds take the weather, charcoal and the nuclear
 * reactor hold an internal fuel state, and the fluid kinds take fuel
 * handed by the fluid layer, one delivery at a time.
 */
public record Generator(String id, Pos pos, GeneratorKind kind, GeneratorState state) {
    /**
     * Tolerance so that a leftover burn time in the order of rounding error counts as spent.
     */
    private static final double EPS = 1e-9;

    public Generator {
        Checks.id(id, "generator id");
        Objects.requireNonNull(pos, "generator pos");
        Objects.requireNonNull(kind, "generator kind");
        Objects.requireNonNull(state, "generator state");
    }

    /** Water at the generator's own block, and not a block of air anywhere above. */
    public static boolean isUnderwater(boolean ownBlockWater, int airCount) {
        // The && stops early, so airCount is only checked when the block is water.
        return ownBlockWater && Checks.nonNegative(airCount, "air count") == 0;
    }

    /** Output as a pure function of the environment and its own state. */
    public GeneratorStep tick(GeneratorEnvironment env, double dtSeconds) {
        // NaN fails dtSeconds <= 0 but also fails isFinite, so it is still rejected.
        requireTick(dtSeconds);
        return switch (kind) {
            case WIND -> new GeneratorStep(Sky.windOutputW(env.openAir(), env.worldTick(), env.seed()), state);
            case SOLAR -> new GeneratorStep(Sky.solarOutputW(env.irradianceWPerM2()), state);
            // Away from water, the state is returned unchanged: no rod is loaded and no burn time
            // runs down.
            case NUCLEAR -> env.underwater() ? burn(dtSeconds) : new GeneratorStep(0, state);
            case CHARCOAL -> burn(dtSeconds);
            case PETROLEUM, DIESEL ->
                throw new IllegalStateException(kind + " burns a fluid: its output comes from tickFluid");
        };
    }

    /** The fluid kinds, whose output depends on what the supply delivered. */
    public GeneratorStep tickFluid(GeneratorEnvironment env, double dtSeconds, double litresDrawn) {
        requireTick(dtSeconds);
        if (!Double.isFinite(litresDrawn) || litresDrawn < 0) {
            throw new IllegalArgumentException("litres drawn must be finite and 0 or more: " + litresDrawn);
        }
        // Non-fluid kinds ignore litresDrawn and use the ordinary tick.
        if (kind.fluid().isEmpty()) {
            return tick(env, dtSeconds);
        }
        // Delivering half of the wanted litres gives half the rated power. Surplus litres are
        // capped at full power.
        double share = Math.min(1.0, litresDrawn / litresWanted(dtSeconds));
        // Fluid kinds keep no fuel state between ticks.
        return new GeneratorStep(kind.ratedW() * share, GeneratorState.EMPTY);
    }

    public double litresWanted(double dtSeconds) {
        requireTick(dtSeconds);
        return kind.litresPerSecond() * dtSeconds;
    }

    private static void requireTick(double dtSeconds) {
        if (dtSeconds <= 0 || !Double.isFinite(dtSeconds)) {
            throw new IllegalArgumentException("dt must be positive and finite: " + dtSeconds);
        }
    }

    /**
     * A new item is loaded only once the current one is spent. The tick then yields full rated
     * power, even if less burn time than dt was left.
     */
    private GeneratorStep burn(double dtSeconds) {
        GeneratorState current = state;
        if (current.remainingSeconds() <= EPS && current.fuelItems() > 0) {
            current = new GeneratorState(kind.burnSeconds(), current.fuelItems() - 1);
        }
        if (current.remainingSeconds() > EPS) {
            double left = Math.max(0, current.remainingSeconds() - dtSeconds);
            return new GeneratorStep(kind.ratedW(), new GeneratorState(left, current.fuelItems()));
        }
        return new GeneratorStep(0, current);
    }
}
