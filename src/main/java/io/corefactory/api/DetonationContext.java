package io.corefactory.api;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

/**
 * Everything a {@link Mechanic} needs to detonate, passed to {@link Mechanic#detonate}.
 *
 * @param tnt      the definition being detonated
 * @param origin   the world location the blast acts from
 * @param source   the entity that ignited it
 * @param direction a vector for directional payloads, or {@code null} when non-directional
 * @param placed   the placed charge, or {@code null} when there is none
 * @param depth    chain-reaction depth
 * @param api      the management API, for nested effects such as chain reactions
 */
public record DetonationContext(
    TntDefinition tnt,
    Location origin,
    Entity source,
    Vector direction,
    PlacedTnt placed,
    int depth,
    CoreFactoryApi api) {

  /** Convenience accessor for the definition's mechanic settings. */
  public MechanicSettings settings() {
    // Delegates to the definition, so this throws NullPointerException when tnt is null.
    return tnt.settings();
  }

  /** The world the detonation happens in. */
  public World world() {
    // Read from origin rather than stored separately, so it always reports the world of the
    // location the blast acts from.
    return origin.getWorld();
  }
}
