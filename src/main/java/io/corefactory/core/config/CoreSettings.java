/*
 * Builds one immutable settings record from the parsed config.yml map by reading seven top-level
 * sections (settings, performance, protection, display, placement, persistence, locks) through
 * ConfigValues. A missing section, a missing key or a wrongly typed value falls back to the
 * default written at each read. Most numbers are raised to a floor with Math.max rather than
 * rejected. The two name lists are normalized into unmodifiable sets.
 */
package io.corefactory.core.config;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Material;

/**
 * The core settings parsed from the sections of {@code config.yml}.
 */
public record CoreSettings(
        boolean debug,
        Set<String> disabledWorlds,
        int maxChainDepth,
        int maxDetonationsPerSecond,
        int blocksPerTick,
        int instantThreshold,
        int chainIgniteDelayTicks,
        int particlesPerTick,
        double effectViewDistance,
        Set<Material> unbreakable,
        boolean protectFromPistons,
        boolean customTextures,
        float displayScale,
        boolean directionFromPlayer,
        int saveIntervalTicks,
        String dataFileName,
        int lockMaxAttempts,
        int lockoutSeconds) {

    public static CoreSettings from(Map<String, Object> config) {
        // ConfigValues.section returns an empty map when the key is absent or is not a section, so
        // from(null) yields a record made entirely of defaults.
        Map<String, Object> settings = ConfigValues.section(config, "settings");
        Map<String, Object> performance = ConfigValues.section(config, "performance");
        Map<String, Object> protection = ConfigValues.section(config, "protection");
        Map<String, Object> display = ConfigValues.section(config, "display");
        Map<String, Object> placement = ConfigValues.section(config, "placement");
        Map<String, Object> persistence = ConfigValues.section(config, "persistence");
        Map<String, Object> locks = ConfigValues.section(config, "locks");

        // Names are lower-cased with Locale.ROOT and gathered into a set, so "World" and "world"
        // become one entry. Code comparing a world name against this set must lower-case it the
        // same way to match.
        Set<String> disabledWorlds = ConfigValues.stringList(settings, "disabled-worlds", List.of())
                .stream()
                .map(name -> name.toLowerCase(Locale.ROOT))
                .collect(Collectors.toUnmodifiableSet());

        // Names that Material.matchMaterial cannot resolve come back as null and are dropped by
        // the filter without any warning.
        Set<Material> unbreakable = ConfigValues.stringList(protection, "unbreakable-materials", List.of())
                .stream()
                .map(Material::matchMaterial)
                .filter(material -> material != null)
                .collect(Collectors.toUnmodifiableSet());

        // Floors: blocks-per-tick at least 500, particles-per-tick at least 50,
        // effect-view-distance at least 8.0. The save interval is read in seconds, multiplied by
        // 20 to get ticks, then floored at 20 ticks; for example 300 s gives 6000 ticks and 0
        // gives 20. display-scale is narrowed to float and is not clamped.
        return new CoreSettings(
                ConfigValues.bool(settings, "debug", false),
                disabledWorlds,
                Math.max(1, ConfigValues.integer(settings, "max-chain-depth", 6)),
                Math.max(1, ConfigValues.integer(settings, "max-detonations-per-second", 60)),
                Math.max(500, ConfigValues.integer(performance, "blocks-per-tick", 25_000)),
                Math.max(0, ConfigValues.integer(performance, "instant-threshold", 4000)),
                Math.max(0, ConfigValues.integer(performance, "chain-ignite-delay-ticks", 6)),
                Math.max(50, ConfigValues.integer(performance, "particles-per-tick", 1500)),
                Math.max(8.0, ConfigValues.number(performance, "effect-view-distance", 96.0)),
                unbreakable,
                ConfigValues.bool(protection, "protect-from-pistons", true),
                ConfigValues.bool(display, "custom-textures", true),
                (float) ConfigValues.number(display, "display-scale", 1.002),
                ConfigValues.bool(placement, "direction-from-player", true),
                Math.max(20, ConfigValues.integer(persistence, "save-interval-seconds", 300) * 20),
                ConfigValues.string(persistence, "file", "placed-tnt.yml"),
                Math.max(1, ConfigValues.integer(locks, "max-attempts", 3)),
                Math.max(0, ConfigValues.integer(locks, "lockout-seconds", 30)));
    }
}
