package io.corefactory.core.turret;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

/**
 * A snapshot of the per-entity and per-player engagement decisions in force for one turret.
 */
public record TargetPolicy(boolean friendlyFire, Map<String, Boolean> overrides,
                           Map<UUID, PlayerStance> players,
                           TeamMode teamMode) {

    /** How this turret treats one specific player. */
    public enum PlayerStance {
        /** Engaged even with friendly fire off, unless it is the owner. */
        TARGET,
        /** Never engaged, even with friendly fire on. The owner is spared without asking. */
        SPARE
    }

    /** What this turret does with a player on the owner's team. */
    public enum TeamMode {
        /** Spared even with friendly fire on. */
        SPARE,
        /** Engaged like any other player when friendly fire is on, even if a friend. */
        TARGET,
        /** The team makes no difference: the other rules stand on their own. */
        IGNORE
    }

    /** Change nothing: defer to the settings for every entity. */
    public static final TargetPolicy DEFAULT =
            new TargetPolicy(false, Map.of());

    /** Overrides only, with no player stances and teammates spared. */
    public TargetPolicy(boolean friendlyFire, Map<String, Boolean> overrides) {
        // Teammates default to SPARE here, the same default a null team mode gets in the canonical
        // constructor.
        this(friendlyFire, overrides, Map.of(), TeamMode.SPARE);
    }

    public TargetPolicy {
        // Map.copyOf rejects null keys and values and leaves both maps unmodifiable. That is why
        // each with-method builds a fresh map.
        overrides = Map.copyOf(overrides);
        players = Map.copyOf(players);
        // A null team mode becomes SPARE, matching the short constructor.
        teamMode = teamMode == null ? TeamMode.SPARE : teamMode;
    }

    /**
     * Whether this turret may engage {@code entity}, which has already been sorted into
     * {@code kind}. The entity's own override wins; otherwise its category does.
     */
    public boolean allows(String entity, TargetKind kind, TurretSettings settings) {
        if (entity != null) {
            // The entity's own override is checked before its category, so a ZOMBIE override beats
            // a "monsters" override.
            Boolean own = overrides.get(entity);
            if (own != null) {
                return own;
            }
        }
        Boolean byKind = overrides.get(kind.configName());
        // OTHER never takes a category override and falls through to the settings.
        if (byKind != null && kind != TargetKind.OTHER) {
            return byKind;
        }
        return settings.targets(kind);
    }

    /** The explicit override on {@code key} — an entity or a category name. */
    public Optional<Boolean> overrideOf(String key) {
        return Optional.ofNullable(overrides.get(key));
    }

    /** The stance taken toward {@code player}, or empty when none is set. */
    public Optional<PlayerStance> stanceOf(UUID player) {
        // The copied map throws on a null lookup, so a null player is answered before the lookup.
        if (player == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(players.get(player));
    }

    public TargetPolicy withFriendlyFire(boolean on) {
        return new TargetPolicy(on, overrides, players, teamMode);
    }

    public TargetPolicy withOverride(String key, boolean value) {
        // A null key fails here. The key order is not kept once the constructor copies the map.
        Map<String, Boolean> next = new TreeMap<>(overrides);
        next.put(key, value);
        return new TargetPolicy(friendlyFire, next, players, teamMode);
    }

    /** Sets the player's stance, or removes it when {@code stance} is {@code null}. */
    public TargetPolicy withPlayer(UUID player, PlayerStance stance) {
        // A null key cannot be stored in the copied map, so it is refused up front.
        Objects.requireNonNull(player, "player");
        Map<UUID, PlayerStance> next = new HashMap<>(players);
        if (stance == null) {
            next.remove(player);
        } else {
            next.put(player, stance);
        }
        return new TargetPolicy(friendlyFire, overrides, next, teamMode);
    }

    public TargetPolicy withTeamMode(TeamMode mode) {
        return new TargetPolicy(friendlyFire, overrides, players, mode);
    }
}
