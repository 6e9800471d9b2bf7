package io.corefactory.core.engine;

import org.bukkit.Location;

@FunctionalInterface
public interface Visuals {

	/**
	 * A no-op that plays nothing, for use when no effects should render.
	 */
	Visuals NONE = (effect, at, scale) -> {
	};

	/** Plays a named effect at {@code at}, sized by {@code scale}. */
	void play(String effect, Location at, double scale);
}
