package io.corefactory.core.placement;

import io.corefactory.api.PinLock;
import io.corefactory.api.PlacedTnt;
import io.corefactory.core.config.ConfigValues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

/**
 * The CoreFactory-owned record of placed TNT: which type each block
 * holds and the state a plugin stores there.
 *
 * <p>A live index keyed by world UUID plus block coordinates:
 * {@link #snapshot()} and {@link #load} do the (de)serialisation and
 * the surrounding wiring persists the map.  Positions referencing
 * worlds that are not loaded are KEPT verbatim and reported, never
 * dropped.
 */
public final class PlacedTntStore {

  /**
   * The key is world UUID, x, y and z, so each block holds at most one marker.
   */
  private final Map<String, PlacedTnt> byKey = new HashMap<>();

  /** Entries whose world was missing at load: preserved verbatim. */
  private final List<Map<String, Object>> preserved = new ArrayList<>();

  /** The index key for a block location. */
  public static String key(Location location) {
    // The location must have a world, or this throws. The get and remove methods check for that
    // first.
    return key(location.getWorld().getUID(),
        location.getBlockX(), location.getBlockY(), location.getBlockZ());
  }

  private static String key(UUID world, int x, int y, int z) {
    return world + ":" + x + ":" + y + ":" + z;
  }

  /** The marker at this block, if any. */
  public Optional<PlacedTnt> get(Location location) {
    if (location.getWorld() == null) {
      return Optional.empty();
    }
    return Optional.ofNullable(byKey.get(key(location)));
  }

  /** Records a fresh placement with empty state. */
  public PlacedTnt put(Location blockLocation, String tntId) {
    // The location is snapped to block coordinates, so any point inside a block stores the same
    // corner. Later changes to the caller's location do not touch it.
    Location block = new Location(blockLocation.getWorld(),
        blockLocation.getBlockX(), blockLocation.getBlockY(),
        blockLocation.getBlockZ());
    PlacedTnt placed = new PlacedTnt(block, tntId);
    // A second put at the same block replaces the earlier marker and its state.
    byKey.put(key(block), placed);
    return placed;
  }

  /** Forgets the marker at this block, returning it. */
  public Optional<PlacedTnt> remove(Location location) {
    if (location.getWorld() == null) {
      return Optional.empty();
    }
    return Optional.ofNullable(byKey.remove(key(location)));
  }

  /** All live markers. */
  public Collection<PlacedTnt> all() {
    // This is a read-only view of the live map, so later puts and removes show through it.
    return Collections.unmodifiableCollection(byKey.values());
  }

  public int size() {
    return byKey.size();
  }

  /**
   * The on-disk form: live entries plus any preserved unloaded-world
   * entries, so NOTHING is dropped on save.
   */
  public Map<String, Object> snapshot() {
    List<Object> entries = new ArrayList<>(byKey.size() + preserved.size());
    for (PlacedTnt placed : byKey.values()) {
      Map<String, Object> entry = new HashMap<>();
      entry.put("block", toMap(placed.location()));
      entry.put("id", placed.tntId());
      // An optional field is written only when it is set, and load treats a missing one as unset.
      if (placed.armed()) {
        entry.put("armed", true);
      }
      if (placed.direction() != null) {
        Vector d = placed.direction();
        entry.put("direction", List.of(d.getX(), d.getY(), d.getZ()));
      }
      if (placed.target() != null) {
        entry.put("target", toMap(placed.target()));
      }
      if (!placed.links().isEmpty()) {
        List<Map<String, Object>> links = new ArrayList<>();
        placed.links().forEach(l -> links.add(toMap(l)));
        entry.put("links", links);
      }
      if (placed.owner() != null) {
        entry.put("owner", placed.owner().toString());
      }
      if (placed.lock() != null) {
        entry.put("lock", encodeLock(placed.lock()));
      }
      if (placed.displayId() != null) {
        entry.put("display", placed.displayId().toString());
      }
      entries.add(entry);
    }
    // Preserved entries go out as they were read, after the live ones.
    entries.addAll(preserved);
    return Map.of("placed", entries);
  }

  /**
   * Replaces the live map from a snapshot.  Entries whose world is not
   * loaded are KEPT (re-emitted on the next save) and reported via
   * {@code log}; entries with no type id are skipped as malformed.
   */
  public void load(Map<String, Object> data, Logger log) {
    // Both lists are cleared, so loading again does not duplicate preserved entries.
    byKey.clear();
    preserved.clear();
    int skipped = 0;
    for (Map<String, Object> entry : ConfigValues.mapList(data, "placed")) {
      // A block that is missing, has a bad world id or is in an unloaded world comes back null.
      Location block = fromMap(asMap(entry.get("block")));
      String id = entry.get("id") instanceof String s ? s : null;
      // The id is checked first, so an entry with no id is dropped even when its world is missing.
      if (id == null) {
        skipped++;
        continue;
      }
      if (block == null) {
        preserved.add(entry);
        continue;
      }
      // A block listed twice keeps the later entry.
      PlacedTnt placed = put(block, id);
      if (Boolean.TRUE.equals(entry.get("armed"))) {
        placed.setArmed(true);
      }
      // The direction needs exactly three items. A non-number item reads as 0.
      if (entry.get("direction") instanceof List<?> d && d.size() == 3) {
        placed.setDirection(new Vector(num(d.get(0)), num(d.get(1)), num(d.get(2))));
      }
      if (entry.get("target") != null) {
        // A target in a missing or unloaded world is set as null.
        placed.setTarget(fromMap(asMap(entry.get("target"))));
      }
      if (entry.get("links") instanceof List<?> links) {
        for (Object l : links) {
          // Links in a missing or unloaded world are left out.
          Location link = fromMap(asMap(l));
          if (link != null) {
            placed.links().add(link);
          }
        }
      }
      if (entry.get("owner") instanceof String s) {
        // An owner id that will not parse is set as null.
        placed.setOwner(parseUuid(s));
      }
      if (entry.get("lock") instanceof Map<?, ?> lock) {
        placed.setLock(decodeLock(lock));
      }
      if (entry.get("display") instanceof String s) {
        placed.setDisplayId(parseUuid(s));
      }
    }
    if (skipped > 0) {
      log.warning("Skipped " + skipped + " placed TNT entries with no type id.");
    }
    if (!preserved.isEmpty()) {
      log.warning(preserved.size() + " placed TNT entries belong to worlds "
          + "that are not loaded; they are kept on disk and restored when "
          + "the server next starts with those worlds.");
    }
  }

  /** A PIN lock as plain typed config: hex strings plus the unlocked flag. */
  static Map<String, Object> encodeLock(PinLock lock) {
    Map<String, Object> map = new HashMap<>();
    map.put("salt", HexFormat.of().formatHex(lock.salt()));
    map.put("hash", HexFormat.of().formatHex(lock.hash()));
    // It is stored as "unlocked", the inverse of locked.
    map.put("unlocked", !lock.locked());
    return map;
  }

  /**
   * Rebuilds a PIN lock from its stored form.
   *
   * <p>A hash that will not decode reads as empty, and a lock with an
   * empty hash is always rebuilt as locked.
   */
  static PinLock decodeLock(Map<?, ?> map) {
    byte[] hash = unhex(map.get("hash"));
    boolean unlocked = Boolean.TRUE.equals(map.get("unlocked"));
    // Missing or false "unlocked" gives a locked lock, and so does an empty hash. Only "unlocked"
    // true with a decodable, non-empty hash gives an open one.
    return new PinLock(unhex(map.get("salt")), hash, !unlocked || hash.length == 0);
  }

  private static byte[] unhex(Object value) {
    if (value instanceof String s) {
      try {
        return HexFormat.of().parseHex(s);
      } catch (IllegalArgumentException ignored) {
        // Bad hex reads as empty instead of failing the whole load.
        return new byte[0];
      }
    }
    return new byte[0];
  }

  private static Map<String, Object> toMap(Location l) {
    Map<String, Object> map = new HashMap<>();
    // Coordinates are stored as block integers, matching the index key.
    map.put("world", l.getWorld().getUID().toString());
    map.put("x", l.getBlockX());
    map.put("y", l.getBlockY());
    map.put("z", l.getBlockZ());
    return map;
  }

  /** Builds a location, or null when the world is missing/unloaded. */
  private static Location fromMap(Map<?, ?> map) {
    if (map == null) {
      return null;
    }
    UUID worldId = map.get("world") instanceof String s ? parseUuid(s) : null;
    World world = worldId == null ? null : Bukkit.getWorld(worldId);
    if (world == null) {
      return null;
    }
    // A missing or non-number coordinate reads as 0.
    return new Location(world, num(map.get("x")), num(map.get("y")), num(map.get("z")));
  }

  private static Map<?, ?> asMap(Object value) {
    return value instanceof Map<?, ?> m ? m : null;
  }

  private static double num(Object value) {
    return value instanceof Number n ? n.doubleValue() : 0;
  }

  private static UUID parseUuid(String text) {
    try {
      return UUID.fromString(text);
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }
}
