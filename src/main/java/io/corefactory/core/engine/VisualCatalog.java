package io.corefactory.core.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.util.Vector;

public final class VisualCatalog {

	/** The sprite names referenced by {@link #EFFECTS}. */
	public static final List<String> SPRITES = List.of(
			"fireball_core", "fireball_ember", "shock_ring", "smoke_puff", "steam_puff",
			"dust_cloud", "neutron_spark", "radiation_trefoil", "antimatter_flare", "tesseract_shard",
			"research_spark", "geiger_tick", "crystal_glint", "machine_steam", "fluorine_fume");

	/**
	 * Upper bound on sprite size for most shapes. BEAM, DRIFT, FLASH sparks, PUFF and BURST use
	 * smaller caps.
	 */
	private static final double MAX_SPRITE = 12.0;
	/** Golden angle in radians — spirals successive samples evenly around a circle. */
	private static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));
	private static final double TAU = Math.PI * 2.0;

	/** Columns up to this height render at the catalogued counts; taller ones grow toward a capped budget. */
	private static final double COLUMN_REFERENCE_HEIGHT = 26.0;
	private static final double COLUMN_MAX_FACTOR = 3.0;
	/** Share of a column's sprites spent on the stem; the rest form the cap. */
	private static final double STEM_SHARE = 0.4;

	private VisualCatalog() {
	}

	/**
	 * The geometric layouts an effect can take. A shape plus a count, a scale, a palette of
	 * sprites and a lifetime resolves into concrete placements.
	 */
	public enum Shape {
		SPHERE_BURST,
		RING,
		COLUMN,
		DRIFT,
		FLASH,
		SPIRAL,
		PUFF,
		BURST,
		BEAM;

		/**
		 * Inputs are floored: at least one sprite, scale at least 0.1, and lifetime at least 2
		 * ticks.
		 */
		public List<Placement> placements(final int count, final double scale, final List<String> sprites, final int lifetime) {
			final int n = Math.max(1, count);
			final double s = Math.max(0.1, scale);
			final int life = Math.max(2, lifetime);
			return switch (this) {
				case SPHERE_BURST -> sphereBurst(n, s, sprites, life);
				case RING -> ring(n, s, sprites, life);
				case COLUMN -> column(n, s, sprites, life);
				case BEAM -> beam(n, s, sprites, life);
				case DRIFT -> drift(n, s, sprites, life);
				case FLASH -> flash(n, s, sprites, life);
				case SPIRAL -> spiral(n, s, sprites, life);
				case PUFF -> puff(n, s, sprites, life);
				case BURST -> burst(n, s, sprites, life);
			};
		}
	}

	/**
	 * One resolved sprite instance: an end position ({@code offset}) and a start position
	 * ({@code from}) relative to the effect origin, start and end sizes, the sprite to show,
	 * a start delay, a lifetime in ticks and a number of trailing fade ticks (zero by default).
	 */
	public record Placement(Vector offset, Vector from, double startScale, double endScale, String sprite, int delay, int lifetime, int fade) {

		public Placement(final Vector offset, final Vector from, final double startScale, final double endScale, final String sprite, final int delay, final int lifetime) {
			this(offset, from, startScale, endScale, sprite, delay, lifetime, 0);
		}
	}

	/**
	 * Lifetime is in ticks. Count is the base number of sprites, which COLUMN scales by height and
	 * FLASH adds one flare to.
	 */
	public record Effect(String name, Shape shape, List<String> sprites, int lifetime, int count) {
	}

	public static final List<Effect> EFFECTS = List.of(
			new Effect("nuclear_fireball", Shape.SPHERE_BURST, List.of("fireball_core", "fireball_ember"), 60, 28),
			new Effect("nuclear_shockwave", Shape.RING, List.of("shock_ring"), 40, 24),
			new Effect("nuclear_surge", Shape.RING, List.of("dust_cloud"), 100, 64),
			new Effect("nuclear_mushroom", Shape.COLUMN, List.of("dust_cloud", "smoke_puff", "steam_puff"), 200, 40),
			new Effect("nuclear_fallout", Shape.DRIFT, List.of("radiation_trefoil"), 100, 40),

			new Effect("neutron_burst", Shape.SPHERE_BURST, List.of("neutron_spark"), 40, 30),
			new Effect("antimatter_flash", Shape.FLASH, List.of("antimatter_flare", "crystal_glint"), 60, 24),
			new Effect("tesseract_fold", Shape.SPIRAL, List.of("tesseract_shard"), 100, 36),

			new Effect("machine_work", Shape.PUFF, List.of("machine_steam"), 30, 4),
			new Effect("research_complete", Shape.BURST, List.of("research_spark"), 40, 16),
			new Effect("ore_break", Shape.BURST, List.of("crystal_glint"), 20, 8),
			new Effect("geiger_crackle", Shape.PUFF, List.of("geiger_tick"), 10, 3),

			// Laboratory process visuals.
			new Effect("lab_crusher", Shape.SPHERE_BURST, List.of("dust_cloud", "crystal_glint"), 30, 24),
			new Effect("lab_roaster", Shape.PUFF, List.of("fireball_ember", "smoke_puff"), 50, 18),
			new Effect("lab_separator", Shape.SPIRAL, List.of("research_spark", "steam_puff"), 50, 20),
			new Effect("lab_purifier", Shape.PUFF, List.of("steam_puff"), 60, 12),
			new Effect("lab_converter", Shape.PUFF, List.of("machine_steam", "fluorine_fume"), 60, 16),
			new Effect("lab_enrichment", Shape.SPIRAL, List.of("research_spark", "neutron_spark"), 60, 24),
			new Effect("lab_transmuter", Shape.BURST, List.of("neutron_spark"), 30, 12),
			new Effect("lab_spectrometer", Shape.FLASH, List.of("research_spark", "geiger_tick"), 40, 10),
			new Effect("lab_accelerator", Shape.BEAM, List.of("neutron_spark"), 40, 16),
			new Effect("lab_condenser", Shape.RING, List.of("antimatter_flare", "crystal_glint"), 40, 16));

	/** Finds a registered effect by name. */
	public static Optional<Effect> find(final String name) {
		// Returns the first match by exact name. A null name finds nothing.
		for (final Effect effect : EFFECTS) {
			if (effect.name().equals(name)) {
				return Optional.of(effect);
			}
		}
		return Optional.empty();
	}

	/** The resolved placements of {@code effect} at {@code scale}; deterministic for the same input. */
	public static List<Placement> placements(final Effect effect, final double scale) {
		// Scale means the radius for most shapes, the height for COLUMN and the spread radius for
		// DRIFT.
		return effect.shape().placements(effect.count(), scale, effect.sprites(), effect.lifetime());
	}

	// --- shapes ---

	/** Sprites spread evenly over a sphere, growing outward from the centre. */
	private static List<Placement> sphereBurst(final int count, final double scale, final List<String> sprites,
			final int lifetime) {
		final double size = Math.clamp(scale * 0.45, 1.5, MAX_SPRITE);
		final List<Placement> out = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			final Vector offset = onSphere(i, count).multiply(scale);
			out.add(new Placement(offset, new Vector(), size * 0.25, size, pick(sprites, i), 0, lifetime));
		}
		return out;
	}

	/** A horizontal ring expanding outward. */
	private static List<Placement> ring(final int count, final double scale, final List<String> sprites, final int lifetime) {
		final double size = Math.clamp(scale * 0.35, 1.5, MAX_SPRITE);
		final int stagger = lifetime / 10;
		final int fade = lifetime / 5;
		final List<Placement> out = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			final double angle = TAU * i / count;
			final Vector offset = new Vector(Math.cos(angle) * scale, 0.0, Math.sin(angle) * scale);
			final Vector from = offset.clone().multiply(0.1);
			// With lifetime 40 the stagger is 4 ticks, so sprite 12 of 24 starts at tick 2. Fade
			// is 8.
			final int delay = (int) Math.round((double) stagger * i / count);
			out.add(new Placement(offset, from, size * 0.2, size, pick(sprites, i), delay, remaining(lifetime, delay), fade));
		}
		return out;
	}

	/**
	 * A mushroom: a stem rising, then a cap spreading above it. The count scales with the
	 * height, up to {@link #COLUMN_MAX_FACTOR} times the catalogued count. Sprites spread
	 * with the golden angle so stem and cap look full from every direction.
	 */
	private static List<Placement> column(final int count, final double height, final List<String> sprites, final int lifetime) {
		// Tall columns get more sprites, short ones never fewer. With count 40 and height 52 the
		// factor is 2.0, giving 80 sprites: 32 stem and 48 cap. Any height at or below 26 keeps
		// 40; the factor stops at 3.0.
		final double factor = Math.clamp(height / COLUMN_REFERENCE_HEIGHT, 1.0, COLUMN_MAX_FACTOR);
		final int total = (int) Math.round(count * factor);
		// Both parts always get at least one sprite, so a total of 1 still yields two placements.
		final int stems = Math.max(1, (int) Math.round(total * STEM_SHARE));
		final int caps = Math.max(1, total - stems);
		final String dust = sprites.getFirst();
		// A one-sprite palette falls back to index 0 here. An empty palette fails on getFirst.
		final String smoke = sprites.get(Math.min(1, sprites.size() - 1));
		final String steam = sprites.getLast();
		final int rise = (int) Math.round(lifetime * 0.3);
		final int fade = lifetime / 5;
		// The cap's anchor (the center of the stem's top) and the stem sprite size.
		final double stemTop = height * 0.7;
		final double stemSize = Math.clamp(height * 0.2, 2.0, MAX_SPRITE);
		final List<Placement> out = new ArrayList<>(total);
		// Stem: heights spread evenly, angles by the golden angle, narrowing toward the top.
		for (int i = 0; i < stems; i++) {
			// The half-step keeps the stem inside its span. Heights run from just above 0.08 to
			// just under 0.70 of the height, ending where the cap starts.
			final double t = (i + 0.5) / stems;
			final double angle = i * GOLDEN_ANGLE;
			// The stem radius narrows from 0.06 of the height at the base to 0.03 at the top.
			final double narrow = height * 0.06 * (1.0 - 0.5 * t);
			final Vector offset = new Vector(Math.cos(angle) * narrow, height * (0.08 + 0.62 * t), Math.sin(angle) * narrow);
			final Vector from = new Vector(offset.getX(), 0.0, offset.getZ());
			final int delay = (int) Math.round(rise * t);
			out.add(new Placement(offset, from, stemSize * 0.4, stemSize, i % 2 == 0 ? dust : smoke, delay, remaining(lifetime, delay), fade));
		}
		// Cap: radius spread by sqrt (equal area), highest at the centre, each sprite
		// starting near the stem's top and spreading out to its place.
		final double capSize = Math.clamp(height * 0.26, 3.0, MAX_SPRITE);
		for (int i = 0; i < caps; i++) {
			// Rho stays strictly between 0 and 1, so crown puts every cap sprite between 0.70 and
			// 0.95 of the height.
			final double rho = Math.sqrt((i + 0.5) / caps);
			final double crown = 1.0 - rho * rho;
			final double angle = i * GOLDEN_ANGLE;
			final double radius = height * 0.42 * rho;
			final Vector offset = new Vector(Math.cos(angle) * radius, height * (0.70 + 0.25 * crown), Math.sin(angle) * radius);
			final Vector from = new Vector(offset.getX() * 0.25, stemTop, offset.getZ() * 0.25);
			// Cap sprites start after most of the stem and the outer ones start last. With
			// lifetime 200 the rise is 60, so delays fall between about 36 and 76.
			final int delay = (int) Math.round(rise * 0.6 + lifetime * 0.2 * rho);
			// Outer rim (rho above 0.8) uses dust, the raised centre uses steam, and the band
			// between uses smoke.
			final String sprite = rho > 0.8 ? dust : (crown > 0.5 ? steam : smoke);
			out.add(new Placement(offset, from, capSize * 0.4, capSize, sprite, delay, remaining(lifetime, delay), fade));
		}
		return out;
	}

	/** A straight streak along the x axis in two alternating lanes. */
	private static List<Placement> beam(final int count, final double scale, final List<String> sprites, final int lifetime) {
		// Lifetime is at least 2 here, so the streak never exceeds it.
		final int streak = Math.max(2, lifetime / 3);
		final double size = Math.clamp(scale * 0.15, 0.8, 2.5);
		final List<Placement> out = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			final double lane = (i % 2 == 0 ? 0.3 : -0.3) * size;
			// Delays spread over lifetime minus streak, so every streak ends within the lifetime.
			// With lifetime 40 the streak is 13 and the last of 16 sprites starts at 25.
			final int delay = (int) Math.round((double) (lifetime - streak) * i / count);
			out.add(new Placement(new Vector(scale, 0.0, lane), new Vector(-scale, 0.0, lane),
					size, size, pick(sprites, i), delay, streak));
		}
		return out;
	}

	/** Sprites drifting slowly downwind with a vertical scatter, shrinking as they go. */
	private static List<Placement> drift(final int count, final double radius, final List<String> sprites, final int lifetime) {
		final double size = Math.clamp(radius * 0.05, 3.0, 10.0);
		// Drift distance grows with the radius but stays between 1 and 6 wind steps.
		final Vector wind = new Vector(0.5, 0.25, 0.3).multiply(Math.clamp(radius * 0.02, 1.0, 6.0));
		final List<Placement> out = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// Area-uniform spread: sqrt keeps the density even instead of crowding the centre.
			final double r = radius * Math.sqrt((i + 0.5) / count);
			final double angle = i * GOLDEN_ANGLE;
			// Base heights cycle through 1.0, 1.5 and 2.0.
			final Vector base = new Vector(Math.cos(angle) * r, 1.0 + 0.5 * (i % 3), Math.sin(angle) * r);
			final int delay = (int) Math.round(lifetime * 0.3 * i / count);
			out.add(new Placement(base.clone().add(wind), base, size, size * 0.3, pick(sprites, i), delay, remaining(lifetime, delay)));
		}
		return out;
	}

	/** One central flare plus sparks drawn inward from a surrounding sphere. */
	private static List<Placement> flash(final int count, final double scale, final List<String> sprites, final int lifetime) {
		// With a one-sprite palette the flare and the sparks share that sprite.
		final String flare = sprites.getFirst();
		final String spark = sprites.getLast();
		final List<Placement> out = new ArrayList<>(count + 1);
		// The flare comes first, lives half the lifetime, and is always added on top of count.
		// With lifetime 60 it lasts 30 ticks, while sparks start at 20 and last 40.
		out.add(new Placement(new Vector(), new Vector(), Math.clamp(scale * 0.15, 1.5, 6.0), Math.clamp(scale * 0.6, 3.0, MAX_SPRITE), flare, 0, Math.max(1, lifetime / 2)));
		final int sparkDelay = lifetime / 3;
		final double size = Math.clamp(scale * 0.1, 1.0, 6.0);
		for (int i = 0; i < count; i++) {
			final Vector start = onSphere(i, count).multiply(scale);
			out.add(new Placement(new Vector(), start, size, size * 0.4, spark, sparkDelay, remaining(lifetime, sparkDelay)));
		}
		return out;
	}

	/** Sprites spiralling outward over three turns with a slight vertical wave. */
	private static List<Placement> spiral(final int count, final double scale, final List<String> sprites, final int lifetime) {
		final double turns = 3.0;
		final double size = Math.clamp(scale * 0.08, 2.0, MAX_SPRITE);
		final List<Placement> out = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// Dividing by count - 1 puts the first sprite at t = 0 and the last at t = 1. The max
			// guards the single-sprite case.
			final double t = (double) i / Math.max(1, count - 1);
			final double angle = TAU * turns * t;
			final Vector from = new Vector(Math.cos(angle), 0.0, Math.sin(angle)).multiply(scale * 0.2);
			// The end position lies a quarter turn ahead of the start direction, so each sprite
			// sweeps sideways as it moves out.
			final Vector offset = new Vector(Math.cos(angle + Math.PI / 2), 0.3 * Math.sin(angle), Math.sin(angle + Math.PI / 2)).multiply(scale);
			final int delay = (int) Math.round(lifetime * 0.4 * t);
			out.add(new Placement(offset, from, size * 0.3, size, pick(sprites, i), delay, remaining(lifetime, delay)));
		}
		return out;
	}

	/** A small column of sprites rising and spreading. */
	private static List<Placement> puff(final int count, final double scale, final List<String> sprites, final int lifetime) {
		final double size = Math.clamp(scale * 1.6, 1.0, 5.0);
		final List<Placement> out = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// The t value runs up to exactly 1, so the last sprite rises to 2.8 times the scale.
			final double t = (i + 1.0) / count;
			final double angle = i * GOLDEN_ANGLE;
			final Vector offset = new Vector(Math.cos(angle) * 0.4 * scale, scale * (1.0 + 1.8 * t), Math.sin(angle) * 0.4 * scale);
			final Vector from = new Vector(Math.cos(angle) * 0.2 * scale, 0.5 * scale, Math.sin(angle) * 0.2 * scale);
			// Start delays spread over the first third of the lifetime.
			final int delay = (int) Math.round(lifetime * i / (3.0 * count));
			out.add(new Placement(offset, from, Math.clamp(scale * 0.5, 0.5, 3.0), size, pick(sprites, i), delay, remaining(lifetime, delay)));
		}
		return out;
	}

	/** An instant flat starburst alternating near and far reach. */
	private static List<Placement> burst(final int count, final double scale, final List<String> sprites, final int lifetime) {
		final double size = Math.clamp(scale * 0.5, 0.5, 3.0);
		final List<Placement> out = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			final double angle = TAU * i / count;
			// Even-indexed rays reach the full scale and odd ones 0.45 of it.
			final double reach = scale * (i % 2 == 0 ? 1.0 : 0.45);
			final Vector offset = new Vector(Math.cos(angle) * reach, 0.0, Math.sin(angle) * reach);
			out.add(new Placement(offset, new Vector(), size * 0.5, size, pick(sprites, i), 0, lifetime));
		}
		return out;
	}

	/** The i-th of {@code count} points spread evenly over the unit sphere (spiral sampling). */
	private static Vector onSphere(final int i, final int count) {
		// The half-step keeps points off the poles. Two points land at y = 0.5 and y = -0.5.
		final double y = 1.0 - 2.0 * (i + 0.5) / count;
		final double ring = Math.sqrt(1.0 - y * y);
		final double angle = i * GOLDEN_ANGLE;
		return new Vector(Math.cos(angle) * ring, y, Math.sin(angle) * ring);
	}

	/** Life left after a start delay — clamped to one tick so every instance stays active. */
	private static int remaining(final int lifetime, final int delay) {
		// A delay at or past the lifetime still gets one tick.
		return Math.max(1, lifetime - delay);
	}

	private static String pick(final List<String> sprites, final int i) {
		// The palette must be non-empty, or this divides by zero.
		return sprites.get(i % sprites.size());
	}
}
