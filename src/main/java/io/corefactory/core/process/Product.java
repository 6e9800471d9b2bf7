package io.corefactory.core.process;

/**
 * An output line of a process: a roll, so it can yield nothing.
 *
 * <p>One line per product keeps the rolls independent. A chance is always from 0 to 1 and is
 * applied once per completed process, never once per tick.
 */
public record Product(ItemRef ref, int amount, double chance) {

    public Product {
        if (amount < 1) {
            throw new IllegalArgumentException("A product needs at least one item: " + ref);
        }
        // A chance of 0 is allowed and means the line never yields.
        if (chance < 0.0 || chance > 1.0) {
            throw new IllegalArgumentException("A product chance must be from 0 to 1: " + ref);
        }
    }
}
