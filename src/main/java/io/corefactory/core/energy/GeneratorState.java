package io.corefactory.core.energy;

/**
 * The internal state of a generator whose fuel is carried in items: the
 * seconds left on the item burning, and the items still waiting.
 */
public record GeneratorState(double remainingSeconds, int fuelItems) {

    /**
     * Nothing burning and no items waiting. Fluid generators always report this state.
     */
    public static final GeneratorState EMPTY = new GeneratorState(0, 0);

    public GeneratorState {
        Checks.finiteNonNegative(remainingSeconds, "remaining seconds");
        Checks.nonNegative(fuelItems, "fuel items");
    }

    public GeneratorState withFuel(int items) {
        // A negative amount is rejected. addExact throws on int overflow instead of wrapping
        // around.
        return new GeneratorState(remainingSeconds, Math.addExact(fuelItems, Checks.nonNegative(items, "added fuel")));
    }
}
