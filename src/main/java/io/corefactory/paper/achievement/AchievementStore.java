/*
 * Keeps each player's counted progress and unlock times in memory, keyed by player UUID, with
 * achievement ids held in sorted maps. load() fills the map from the YAML file, add() and unlock()
 * change it and raise the dirty flag, and save() writes the whole map back only while that flag is
 * up. load() puts a fresh record for every player it reads, so it belongs before any add() or
 * unlock(), which it would otherwise overwrite for the same player.
 */
package io.corefactory.paper.achievement;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Every player's progress on each counted achievement and the time each achievement was unlocked.
 * Kept in {@code achievements.yml} and saved only when it changed.
 */
public final class AchievementStore {

  private final File file;
  private final Logger log;
  private final Map<UUID, PlayerRecord> players = new HashMap<>();
  /**
   * Set by add() and unlock() and cleared only after a successful write, so a save that fails is
   * tried again on the next save() call.
   */
  private boolean dirty;

  private static final class PlayerRecord {
    /** Achievement id -> how far it has counted up. */
    private final Map<String, Integer> progress = new TreeMap<>();
    /** Unlocked achievement id -> unlock time. */
    private final Map<String, Long> unlocked = new TreeMap<>();
  }

  public AchievementStore(File file, Logger log) {
    this.file = file;
    this.log = log;
  }

  /** Reads the file. A missing file just means nobody has anything yet. */
  public void load() {
    if (!file.exists()) {
      return;
    }
    YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
    ConfigurationSection root = yaml.getConfigurationSection("players");
    if (root == null) {
      return;
    }
    // Only the direct children of players are read, each expected to be a UUID string; one that
    // does not parse is logged and skipped instead of ending the load.
    for (String key : root.getKeys(false)) {
      UUID id;
      try {
        id = UUID.fromString(key);
      } catch (IllegalArgumentException e) {
        log.warning("achievements.yml has a bad player id, skipped: " + key);
        continue;
      }
      PlayerRecord player = new PlayerRecord();
      // A player section with neither progress nor unlocked still gives an empty record for that
      // player.
      ConfigurationSection section = root.getConfigurationSection(key);
      if (section != null) {
        copyInts(section.getConfigurationSection("progress"), player.progress);
        copyLongs(section.getConfigurationSection("unlocked"), player.unlocked);
      }
      players.put(id, player);
    }
  }

  public void save() {
    if (!dirty) {
      return;
    }
    // Built from a fresh configuration, so the file ends up holding exactly what is in memory,
    // under paths like players.<uuid>.progress.<id>.
    YamlConfiguration yaml = new YamlConfiguration();
    for (Map.Entry<UUID, PlayerRecord> entry : players.entrySet()) {
      String base = "players." + entry.getKey() + ".";
      entry.getValue().progress.forEach((id, value) -> yaml.set(base + "progress." + id, value));
      entry.getValue().unlocked.forEach((id, time) -> yaml.set(base + "unlocked." + id, time));
    }
    try {
      if (file.getParentFile() != null) {
        file.getParentFile().mkdirs();
      }
      yaml.save(file);
      dirty = false;
    } catch (IOException e) {
      log.log(Level.WARNING, "Could not save achievements.yml", e);
    }
  }

  public int progress(UUID player, String achievement) {
    PlayerRecord record = players.get(player);
    return record == null ? 0 : record.progress.getOrDefault(achievement, 0);
  }

  /** Adds to the count and returns the new total. Past the goal is the caller's business. */
  public int add(UUID player, String achievement, int amount) {
    PlayerRecord record = players.computeIfAbsent(player, id -> new PlayerRecord());
    // Nothing bounds the sum: a stored 3 plus an amount of 2 stores and returns 5, and a negative
    // amount lowers the count.
    int total = record.progress.getOrDefault(achievement, 0) + amount;
    record.progress.put(achievement, total);
    dirty = true;
    return total;
  }

  public boolean isUnlocked(UUID player, String achievement) {
    PlayerRecord record = players.get(player);
    return record != null && record.unlocked.containsKey(achievement);
  }

  /** Marks an achievement unlocked at the given time. */
  public void unlock(UUID player, String achievement, long time) {
    PlayerRecord record = players.computeIfAbsent(player, id -> new PlayerRecord());
    // Unlocking the same achievement again replaces the earlier time.
    record.unlocked.put(achievement, time);
    dirty = true;
  }

  /** Unlocked achievement id -> unlock time. */
  public Map<String, Long> unlocked(UUID player) {
    PlayerRecord record = players.get(player);
    // A copy is returned, so callers cannot change the store through it; an unknown player gets an
    // empty map.
    return record == null ? Map.of() : Map.copyOf(record.unlocked);
  }

  private static void copyInts(ConfigurationSection from, Map<String, Integer> to) {
    if (from == null) {
      return;
    }
    for (String key : from.getKeys(false)) {
      // getInt gives 0 for a value that is not a number, so such entries load as zero progress.
      to.put(key, from.getInt(key));
    }
  }

  private static void copyLongs(ConfigurationSection from, Map<String, Long> to) {
    if (from == null) {
      return;
    }
    for (String key : from.getKeys(false)) {
      to.put(key, from.getLong(key));
    }
  }
}
