package io.corefactory.core.process;

/** An exact amount of one item, for inputs and for products already decided. */
public record Portion(ItemRef ref, int amount) {

    public Portion {
        // A failed roll is left out of the list rather than kept as an amount of 0.
        if (amount < 1) {
            throw new IllegalArgumentException("A portion needs at least one item: " + ref);
        }
    }
}
