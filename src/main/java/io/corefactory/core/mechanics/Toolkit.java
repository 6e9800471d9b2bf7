package io.corefactory.core.mechanics;

import io.corefactory.core.config.Messages;
import io.corefactory.core.engine.Blast;
import io.corefactory.core.engine.Effects;
import io.corefactory.core.engine.Explosions;
import io.corefactory.core.radiation.Radiation;

import java.util.function.Supplier;

/** The shared engine services handed to the bundled mechanics by their factories. */
public record Toolkit(Effects effects, Explosions explosions, Blast blast,
        Supplier<Messages> messages,
        Radiation radiation) {
}
