package io.corefactory.core.deposit;

/**
 * One drill's yield curve: the ore it accrues per second, by upgrade level.
 *
 * <p>A table rather than a formula, so each level can be tuned on its own.
 */
public final class DrillYield {

    /** Indexed by {@code level - 1}; never decreasing from one level to the next. */
    private final double[] itemsPerSecond;

    public DrillYield(double[] itemsPerSecondByLevel) {
        if (itemsPerSecondByLevel == null || itemsPerSecondByLevel.length == 0) {
            throw new IllegalArgumentException("A drill yield table needs at least one level");
        }
        // Rates must be finite, at least 0 and non-decreasing. NaN fails isFinite.
        for (int i = 0; i < itemsPerSecondByLevel.length; i++) {
            double rate = itemsPerSecondByLevel[i];
            if (!Double.isFinite(rate) || rate < 0) {
                throw new IllegalArgumentException(
                        "Level " + (i + 1) + " must yield a finite rate of 0 or more, not " + rate);
            }
            if (i > 0 && rate < itemsPerSecondByLevel[i - 1]) {
                throw new IllegalArgumentException(
                        "Level " + (i + 1) + " yields less than level " + i);
            }
        }
        // Cloned so later edits to the caller's array cannot break these rules.
        this.itemsPerSecond = itemsPerSecondByLevel.clone();
    }

    /**
     * Valid levels run from 1 to this value.
     */
    public int maxLevel() {
        return itemsPerSecond.length;
    }

    /** The ore per second at a level; anything outside the table is a caller error, not clamped. */
    public double itemsPerSecond(int level) {
        if (level < 1 || level > itemsPerSecond.length) {
            throw new IllegalArgumentException(
                    "A drill level is 1 to " + itemsPerSecond.length + ", not " + level);
        }
        return itemsPerSecond[level - 1];
    }
}
