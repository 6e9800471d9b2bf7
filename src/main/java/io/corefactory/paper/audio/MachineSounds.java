package io.corefactory.paper.audio;

import io.corefactory.core.drill.DrillKind;
import io.corefactory.core.energy.GeneratorKind;

import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Plays the machines' sounds from the resource pack.
 *
 * <p>Repeating tones are spread out: each machine plays only when it is due, see {@link #due}.
 */
public final class MachineSounds {

  /**
   * Prefixed to every key so each sound resolves inside this resource pack's namespace.
   */
  private static final String NAMESPACE = "corefactory:";

  /** How many server ticks apart each generator's hum is. Two seconds. */
  private static final int GENERATOR_HUM_TICKS = 40;

  /** How many server ticks apart each drill and pump plays its running tone. */
  private static final int DRILL_RUN_TICKS = 60;
  private static final int PUMP_RUN_TICKS = 40;

  /** The sound key for the water pump. */
  private static final String PUMP_KEY = "water_pump";

  private MachineSounds() {}

  /** Plays a sound at a position. Silently does nothing if the world is gone. */
  public static void play(Location at, String key, float volume, float pitch) {
    World world = at.getWorld();
    if (world != null) {
      world.playSound(at, NAMESPACE + key, SoundCategory.BLOCKS, volume, pitch);
    }
  }

  /** Plays a sound to one player only. */
  public static void play(Player player, String key, float volume, float pitch) {
    player.playSound(player.getLocation(), NAMESPACE + key, SoundCategory.PLAYERS, volume, pitch);
  }

  public static void generatorHum(GeneratorKind kind, Location block, float volume) {
    // Offsets by half a block so the sound comes from the block's centre rather than its corner.
    play(block.clone().add(0.5, 0.5, 0.5), SoundKeys.generator(kind), volume, 1F);
  }

  /**
   * Whether a machine is due for its hum. Hashing the location offsets the machines so they do
   * not all hum on the same tick and stack into one sound.
   */
  public static boolean humDue(Location block, long tick) {
    return due(tick, block, GENERATOR_HUM_TICKS);
  }

  /** Plays a drill's running tone when it is running and due for one. */
  public static void drillRun(boolean running, DrillKind kind, Location block, long tick) {
    if (running && due(tick, block, DRILL_RUN_TICKS)) {
      play(block.clone().add(0.5, 0.5, 0.5), SoundKeys.drill(kind), 1F, 1F);
    }
  }

  /** Plays the water pump's tone when it is due for one. The pitch climbs with the level. */
  public static void pumpRun(Location block, int level, long tick) {
    if (due(tick, block, PUMP_RUN_TICKS)) {
      // Pitch is 0.9 at level 1 and rises 0.1 per level, so level 3 plays at 1.1.
      play(block.clone().add(0.5, 0.5, 0.5), PUMP_KEY, 1F, 0.9F + 0.1F * (level - 1));
    }
  }

  /** Plays a machine's processing tone. */
  public static void working(String machineId, Location at) {
    play(at, SoundKeys.process(machineId), 1F, 1F);
  }

  /** Plays a machine's completion tone if it has one. */
  public static void complete(String machineId, Location at) {
    SoundKeys.completion(machineId).ifPresent(key -> play(at, key, 1F, 1F));
  }

  /**
   * True once every interval, offset per block so machines are spread out. The offset goes through
   * floorMod so negative block coordinates stay in range.
   */
  private static boolean due(long tick, Location at, int intervalTicks) {
    // For block (1, 2, 3) with a 40-tick interval: 31 + 34 + 3 = 68, which gives offset 28, so the
    // block is due on ticks 12, 52, 92. Block (-1, 0, 0) gives -31, which floorMod turns into
    // offset 9.
    int offset = Math.floorMod(at.getBlockX() * 31 + at.getBlockY() * 17 + at.getBlockZ(), intervalTicks);
    // A fixed block is due exactly once per interval, always on the same phase.
    return Math.floorMod(tick + offset, intervalTicks) == 0;
  }
}
