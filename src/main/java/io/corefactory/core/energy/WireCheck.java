package io.corefactory.core.energy;

/** The verdict of {@link WireRules} on a wire. */
public enum WireCheck {
    OK,
    /** An end is a device that takes no wires. */
    NOT_WIRABLE,
    /** Both ends are the same device. */
    SAME_DEVICE,
    /** Neither end is a pylon. */
    NO_PYLON,
    /** Longer than {@link EnergyTable#WIRE_MAX_LENGTH}. */
    TOO_LONG,
    /** The two devices are already wired together. */
    DUPLICATE
}
