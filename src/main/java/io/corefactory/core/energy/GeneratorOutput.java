/*
 * Pairs a generator's id and position with one tick's output in watts, validated when built.
 */
package io.corefactory.core.energy;

import java.util.Objects;

/** A generator's output at its position. */
public record GeneratorOutput(String id, Pos pos, double outputW) {

    public GeneratorOutput {
        Checks.id(id, "generator id");
        Objects.requireNonNull(pos, "generator pos");
        Checks.finiteNonNegative(outputW, "generator output");
    }

    /**
     * Id and position come from the generator, watts from the step.
     */
    public static GeneratorOutput of(Generator generator, GeneratorStep step) {
        return new GeneratorOutput(generator.id(), generator.pos(), step.outputW());
    }
}
