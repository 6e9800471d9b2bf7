package io.corefactory.paper.energy;

import io.corefactory.core.energy.Generator;
import io.corefactory.core.energy.OpenAir;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * Reads what sits around a generator tile: open air above it, and water in and around it.
 */
public final class GeneratorSites {

  /** How far above the tile the air is looked for. */
  static final int ABOVE_SCAN = 6;

  private GeneratorSites() {}

  /**
   * What stands in the {@value #ABOVE_SCAN} cells above the tile.
   *
   * @param block the tile
   * @return the openness of the column, at the tile's own level
   */
  public static OpenAir openAir(final Location block) {
    final World world = block.getWorld();
    int open = 0;
    // Every air cell from 1 to ABOVE_SCAN above the tile is counted, without stopping at the first
    // solid one, so the count runs from 0 to 6. A single block two above the tile with air
    // elsewhere gives 5.
    for (int up = 1; up <= ABOVE_SCAN; up++) {
      if (world.getBlockAt(block.getBlockX(), block.getBlockY() + up, block.getBlockZ()).getType().isAir()) {
        open++;
      }
    }
    return new OpenAir(open, block.getBlockY());
  }

  /**
   * Whether the tile counts as underwater, judged from its own block and the five blocks above and
   * beside it.
   *
   * @param block the tile
   * @return whether it is underwater
   */
  public static boolean underwater(final Location block) {
    final World world = block.getWorld();
    final int x = block.getBlockX();
    final int y = block.getBlockY();
    final int z = block.getBlockZ();
    final boolean ownWater = world.getBlockAt(x, y, z).getType() == Material.WATER;
    int notWater = 0;
    // The five neighbours are one above and four beside. The block below is never looked at.
    for (final int[] offset : new int[][] {{0, 1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}}) {
      if (world.getBlockAt(x + offset[0], y + offset[1], z + offset[2]).getType() != Material.WATER) {
        notWater++;
      }
    }
    // notWater runs from 0 to 5. Whether that counts as underwater is decided by
    // Generator.isUnderwater.
    return Generator.isUnderwater(ownWater, notWater);
  }
}
