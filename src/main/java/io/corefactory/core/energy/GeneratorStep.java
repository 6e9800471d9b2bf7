package io.corefactory.core.energy;

/** What one tick produced and how the fuel ends up. */
public record GeneratorStep(double outputW, GeneratorState state) {
}
