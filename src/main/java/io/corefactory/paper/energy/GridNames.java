package io.corefactory.paper.energy;

/**
 * Names grids by colour.
 */
public final class GridNames {

  /** Sixteen colour names, picked by grid number modulo sixteen. */
  private static final String[] NAMES = {
      "red", "green", "yellow", "blue", "orange", "purple", "cyan", "pink",
      "lime", "rose", "teal", "lavender", "brown", "beige", "maroon", "mint"
  };

  private GridNames() {}

  /**
   * Names a grid by its number, so the same grid always gets the same colour.
   *
   * @param gridId the grid's id
   * @return its colour name
   */
  public static String colourName(final int gridId) {
    // floorMod keeps negative ids in range and names repeat every sixteen grids. -1, which is
    // NO_GRID, gives "mint", and 17 gives "green".
    return NAMES[Math.floorMod(gridId, NAMES.length)];
  }
}
