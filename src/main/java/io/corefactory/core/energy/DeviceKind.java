package io.corefactory.core.energy;

/** A kind of energy network device. */
public enum DeviceKind {
    /** A pylon. */
    PYLON(true),
    /** A generator. */
    GENERATOR(true),
    /** An accumulator. Feeds into the grids covering it. */
    ACCUMULATOR(false),
    /** A consumer. Draws from the grids covering it. */
    CONSUMER(false);

    /**
     * Pylons and generators take wires. Accumulators and consumers reach a grid only through pylon
     * coverage.
     */
    private final boolean wirable;

    DeviceKind(boolean wirable) {
        this.wirable = wirable;
    }

    /** Whether wires can be attached to a device of this kind. */
    public boolean wirable() {
        return wirable;
    }
}
