package io.corefactory.paper.energy;

import io.corefactory.core.energy.GeneratorKind;

import java.util.Optional;

import org.bukkit.Particle;

/**
 * The particles a generator gives off.
 */
public final class GeneratorLook {
    /** Particles every ten ticks, about a puff every half second. */
    public static final int PERIOD_TICKS = 10;

    /** How far away players still see the puffs. */
    public static final double VIEW_BLOCKS = 48.0;

    /**
     * The count is the number of particles spawned in one puff.
     */
    public record Puff(Particle particle, int count) {
    }

    private GeneratorLook() {
    }

    /**
     * The puff a generator gives, if any. Charcoal and oil generators smoke while burning, a
     * nuclear generator while producing.
     */
    public static Optional<Puff> puffFor(GeneratorKind kind, boolean burning, boolean producing) {
        return switch (kind) {
            // Charcoal smoke shows only while burning. A nuclear generator shows only while
            // producing output.
            case CHARCOAL -> burning ? Optional.of(new Puff(Particle.SMOKE, 3)) : Optional.empty();
            case PETROLEUM, DIESEL -> burning ? Optional.of(new Puff(Particle.CAMPFIRE_COSY_SMOKE, 1)) : Optional.empty();
            case NUCLEAR -> producing ? Optional.of(new Puff(Particle.END_ROD, 1)) : Optional.empty();
            // Wind and solar never give off particles.
            case WIND, SOLAR -> Optional.empty();
        };
    }
}
