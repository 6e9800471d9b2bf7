package io.corefactory.core.oil;

import java.util.Optional;

/**
 * The fluids the oil system carries.
 */
public enum Fluid {
    /**
     * Per litre this is 0.80 × 43e6 = 34.4e6 J for petroleum and 0.84 × 43e6 = 36.12e6 J for
     * diesel.
     */
    PETROLEUM("petroleum", 0.80, 43.0e6),
    DIESEL("diesel", 0.84, 43.0e6);

    /**
     * ofId looks fluids up by this, so it must stay unique.
     */
    private final String id;
    /** kg per litre. */
    private final double densityKgPerLitre;
    /** Lower heating value, J per kg. */
    private final double lowerHeatingValueJoulesPerKg;

    Fluid(String id, double densityKgPerLitre, double lowerHeatingValueJoulesPerKg) {
        this.id = id;
        this.densityKgPerLitre = densityKgPerLitre;
        this.lowerHeatingValueJoulesPerKg = lowerHeatingValueJoulesPerKg;
    }

    /** The stable id used in config and persistence. */
    public String id() {
        return id;
    }

    /** The fluid with the given id, if there is one. */
    public static Optional<Fluid> ofId(String id) {
        // The match is exact and case-sensitive. A null id finds nothing.
        for (Fluid fluid : values()) {
            if (fluid.id.equals(id)) return Optional.of(fluid);
        }
        return Optional.empty();
    }

    /**
     * The chemical energy in one litre, before any engine efficiency is applied: density times
     * lower heating value.
     */
    public double joulesPerLitre() {
        return densityKgPerLitre * lowerHeatingValueJoulesPerKg;
    }
}
