package io.corefactory.core.oil;

import java.util.Objects;
import java.util.Optional;

/**
 * A volume of one fluid.
 *
 * <p>Composition is not modelled: a tank holds one kind and takes none of any other.
 */
public final class FluidTank {

    /** At or below this a tank counts as empty. */
    static final double EPSILON = 1.0e-9;

    private final double capacityLitres;
    /**
     * Null until a positive amount is accepted. It is cleared when a draw leaves EPSILON or less.
     */
    private Fluid fluid;
    private double litres;

    public FluidTank(double capacityLitres) {
        if (!Double.isFinite(capacityLitres) || capacityLitres <= 0) {
            throw new IllegalArgumentException(
                    "capacity must be finite and above 0, got " + capacityLitres);
        }
        this.capacityLitres = capacityLitres;
    }

    /** What is in the tank, or empty. */
    public Optional<Fluid> fluid() {
        return Optional.ofNullable(fluid);
    }

    public double litres() {
        return litres;
    }

    public double capacity() {
        return capacityLitres;
    }

    /** How much more fits. */
    public double space() {
        return capacityLitres - litres;
    }

    /**
     * Take up to {@code amount} of a fluid.
     *
     * @return what was taken, which falls short of the request when space or a different fluid got
     *     in the way
     */
    public double accept(Fluid incoming, double amount) {
        Objects.requireNonNull(incoming, "incoming");
        requireAmount(amount);
        // An unlike fluid gets nothing, not even part of the amount.
        if (fluid != null && fluid != incoming) {
            return 0.0;
        }
        // For example, with capacity 100, holding 80 and offered 50, the tank takes 20.
        double taken = Math.max(0.0, Math.min(amount, capacityLitres - litres));
        // A zero offer does not claim an empty tank for the fluid.
        if (taken > 0) {
            fluid = incoming;
            litres += taken;
        }
        return taken;
    }

    /**
     * Draw up to {@code amount}, only ever of what is wanted.
     *
     * @return what was given, which falls short of the demand when the tank holds less
     */
    public double draw(Fluid wanted, double amount) {
        Objects.requireNonNull(wanted, "wanted");
        requireAmount(amount);
        // An empty tank gives nothing, because wanted is never null.
        if (fluid != wanted) {
            return 0.0;
        }
        double given = Math.min(amount, litres);
        litres -= given;
        // Tiny floating-point leftovers are snapped to zero so the tank can take another fluid.
        if (litres <= EPSILON) {
            litres = 0.0;
            fluid = null;
        }
        return given;
    }

    private static void requireAmount(double amount) {
        if (!Double.isFinite(amount) || amount < 0) {
            throw new IllegalArgumentException("amount must be finite and 0 or more, got " + amount);
        }
    }
}
