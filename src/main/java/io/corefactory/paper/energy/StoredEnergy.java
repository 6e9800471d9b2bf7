package io.corefactory.paper.energy;

import io.corefactory.core.energy.ChartMode;
import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.core.energy.Pos;
import io.corefactory.core.water.Face;

import java.util.List;
import java.util.UUID;

/**
 * The energy network's share of the plugin save: every pylon, accumulator, generator, wire and
 * chart, and the next grid id to hand out.
 *
 * @param pylons       every pylon in the world
 * @param accumulators every accumulator in the world
 * @param generators   every generator in the world
 * @param wires        every wire joining them
 * @param nextGridId   the next grid id, never negative
 * @param charts       every chart in the world
 */
public record StoredEnergy(
    List<StoredPylon> pylons,
    List<StoredAccumulator> accumulators,
    List<StoredGenerator> generators,
    List<StoredWire> wires,
    int nextGridId,
    List<StoredChart> charts) {

  /**
   * The grid id of a pylon or chart that has joined no grid.
   */
  public static final int NO_GRID = -1;

  /**
   * List.copyOf makes every list unmodifiable, and it throws on a null list or a null element.
   * nextGridId is never negative, so it can never equal NO_GRID.
   */
  public StoredEnergy {
    pylons = List.copyOf(pylons);
    accumulators = List.copyOf(accumulators);
    generators = List.copyOf(generators);
    wires = List.copyOf(wires);
    charts = List.copyOf(charts);
    if (nextGridId < 0) {
      throw new IllegalArgumentException("next grid id must not be negative: " + nextGridId);
    }
  }

  /**
   * Builds with no charts and the next grid id at 0.
   *
   * @param pylons       every pylon
   * @param accumulators every accumulator
   * @param generators   every generator
   * @param wires        every wire
   */
  public StoredEnergy(
      final List<StoredPylon> pylons,
      final List<StoredAccumulator> accumulators,
      final List<StoredGenerator> generators,
      final List<StoredWire> wires) {
    // Charts start empty and grid ids are handed out from 0.
    this(pylons, accumulators, generators, wires, 0, List.of());
  }

  /**
   * Builds with no generators, no charts and the next grid id at 0.
   *
   * @param pylons       every pylon
   * @param accumulators every accumulator
   * @param wires        every wire
   */
  public StoredEnergy(
      final List<StoredPylon> pylons,
      final List<StoredAccumulator> accumulators,
      final List<StoredWire> wires) {
    // There are no generators or charts, and grid ids start at 0.
    this(pylons, accumulators, List.of(), wires, 0, List.of());
  }

  /**
   * @return the save with no network in it
   */
  public static StoredEnergy empty() {
    return new StoredEnergy(List.of(), List.of(), List.of(), List.of(), 0, List.of());
  }

  /**
   * A pylon as it stands in the world.
   *
   * @param id    stable id of the pylon
   * @param world world the block lies in
   * @param pos   block coordinates
   * @param level the pylon's level
   * @param grid  the id of the grid it had joined, {@link #NO_GRID} when it had none
   */
  public record StoredPylon(String id, UUID world, Pos pos, int level, int grid) {

    /**
     * Builds a pylon that has joined no grid.
     *
     * @param id    stable id of the pylon
     * @param world world the block lies in
     * @param pos   block coordinates
     * @param level the pylon's level
     */
    public StoredPylon(final String id, final UUID world, final Pos pos, final int level) {
      // The pylon is stored as joined to no grid, with grid set to NO_GRID, which is -1.
      this(id, world, pos, level, NO_GRID);
    }
  }

  /**
   * An accumulator as it stands in the world.
   *
   * @param id          stable id of the accumulator
   * @param world       world the block lies in
   * @param pos         block coordinates
   * @param level       the accumulator's level
   * @param stored      the energy held
   * @param discharging whether the accumulator is discharging
   */
  public record StoredAccumulator(
      String id, UUID world, Pos pos, int level, double stored,
      boolean discharging) {}

  /**
   * A generator as it stands in the world, together with how far its current fuel item has burned
   * and what it has delivered so far.
   *
   * @param id               stable id of the generator
   * @param world            world the block lies in
   * @param pos              block coordinates
   * @param kind             what the machine burns
   * @param fuel             items left in the fuel slot
   * @param remainingSeconds how long the current fuel item has left to give
   * @param totalWh          lifetime production
   * @param front            the face it points to; null when none was saved
   */
  public record StoredGenerator(
      String id,
      UUID world,
      Pos pos,
      GeneratorKind kind,
      int fuel,
      double remainingSeconds,
      double totalWh,
      Face front) {

    /**
     * Builds a generator with no front face.
     *
     * @param id               stable id of the generator
     * @param world            world the block lies in
     * @param pos              block coordinates
     * @param kind             what the machine burns
     * @param fuel             items left in the fuel slot
     * @param remainingSeconds how long the current fuel item has left
     * @param totalWh          lifetime production
     */
    public StoredGenerator(
        final String id,
        final UUID world,
        final Pos pos,
        final GeneratorKind kind,
        final int fuel,
        final double remainingSeconds,
        final double totalWh) {
      // The front face is stored as null.
      this(id, world, pos, kind, fuel, remainingSeconds, totalWh, null);
    }
  }

  /**
   * A wire as it stands in the world, by the ids of its ends.
   *
   * @param id   stable id of the wire
   * @param from id of the head at one end
   * @param to   id of the head at the other
   */
  public record StoredWire(String id, String from, String to) {}

  /**
   * A chart as it stands in the world, with the grid it follows and its drawing mode.
   *
   * @param name  the chart's name
   * @param world world the chart sits in
   * @param pos   block coordinates
   * @param grid  the grid it follows, or {@link StoredEnergy#NO_GRID}
   * @param mode  the drawing mode
   */
  public record StoredChart(
      String name, UUID world, Pos pos, int grid, ChartMode mode) {

    /**
     * @param newGrid the grid it follows now
     * @return a copy on the other grid
     */
    public StoredChart withGrid(final int newGrid) {
      // Records cannot be changed, so a new chart is built with only the grid replaced.
      return new StoredChart(name, world, pos, newGrid, mode);
    }

    /**
     * @param newMode the drawing to remember
     * @return a copy showing it
     */
    public StoredChart withMode(final ChartMode newMode) {
      // A new chart is built with only the mode replaced. The name, world, position and grid are
      // kept.
      return new StoredChart(name, world, pos, grid, newMode);
    }
  }
}
