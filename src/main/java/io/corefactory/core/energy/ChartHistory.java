package io.corefactory.core.energy;

import java.util.ArrayList;
import java.util.List;

/**
 * The per-grid balance chart history: a ring buffer of the last {@value #CAPACITY} samples.
 *
 * <p>Samples are kept in true domain units (watts, fractions), not in a mode-specific scale: {@link
 * ChartRenderer} derives the plotted value and the auto-scaled top from whichever mode is displayed,
 * so switching mode just re-derives the curve from the same stored samples.</p>
 */
public final class ChartHistory {

    /** Samples kept per grid. */
    public static final int CAPACITY = 48;

    /** One observation of a grid's balance. */
    public record Sample(double supplyW, double loadW, double satisfaction, double storedWh, double capacityWh) {

        public Sample {
            Checks.finiteNonNegative(supplyW, "sample supply");
            Checks.finiteNonNegative(loadW, "sample load");
            Checks.finiteNonNegative(storedWh, "sample stored");
            Checks.finiteNonNegative(capacityWh, "sample capacity");
            if (!Double.isFinite(satisfaction) || satisfaction < 0.0 || satisfaction > 1.0) {
                throw new IllegalArgumentException("sample satisfaction must be from 0 to 1: " + satisfaction);
            }
        }
    }

    private final Sample[] ring = new Sample[CAPACITY];
    private int next;
    private int size;

    /**
     * Once the buffer is full, each add overwrites the oldest slot. next is always the slot
     * written next, and size stops growing at CAPACITY.
     */
    public void add(Sample sample) {
        ring[next] = sample;
        next = (next + 1) % CAPACITY;
        size = Math.min(CAPACITY, size + 1);
    }

    public int size() {
        return size;
    }

    /** The samples oldest-first, at most {@value #CAPACITY}. */
    public List<Sample> samples() {
        List<Sample> result = new ArrayList<>(size);
        // start is the oldest slot. With next 5 and size 48 it is (5 - 48 + 48) % 48 = 5, and with
        // next 3 and size 3 it is 0. Adding CAPACITY keeps the operand of % non-negative.
        int start = (next - size + CAPACITY) % CAPACITY;
        for (int i = 0; i < size; i++) {
            result.add(ring[(start + i) % CAPACITY]);
        }
        // Callers get an unmodifiable copy, so later adds do not change a list they already hold.
        return List.copyOf(result);
    }
}
