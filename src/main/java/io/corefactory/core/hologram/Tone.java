package io.corefactory.core.hologram;

/**
 * The colour family a hologram line reads as.
 */
public enum Tone {
    NEUTRAL,
    WORKING,
    STUCK
}
