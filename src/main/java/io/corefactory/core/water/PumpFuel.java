package io.corefactory.core.water;

import io.corefactory.core.oil.Fluid;
import io.corefactory.core.process.ItemRef;
import io.corefactory.core.process.ProcessEngine;

/**
 * What a pump burns, as engine state.
 *
 * <p>Level 1 burns {@link ProcessEngine#FUEL}. Level 2 draws diesel each tick,
 * so this type only says how much diesel a level asks for; granting it is the
 * caller's business.
 */
public final class PumpFuel {

  /** Ticks one fuel item is worth. */
  public static final int ITEM_TICKS = 1200;

  /** Fuel items a level 1 pump holds before it refuses more. */
  public static final int CAPACITY = 16;

  /** Litres a level 2 pump draws per tick. */
  public static final double DIESEL_LITRES_PER_TICK = 1.0 / ITEM_TICKS;

  /** The liquid a level 2 pump draws. */
  public static final Fluid FLUID = Fluid.DIESEL;

  /**
   * Not instantiable; only the constants and static methods are used.
   */
  private PumpFuel() {}

  /**
   * Fuel items held and the ticks left on a burn.
   *
   * @param items held items, 0 to {@code 16}
   * @param ticksLeft ticks left on the burning item, 0 to {@code 1200}. Zero
   *     means nothing is burning.
   */
  public record Burn(int items, int ticksLeft) {

    public Burn {
      if (items < 0 || items > CAPACITY) {
        throw new IllegalArgumentException("fuel items must be 0 to " + CAPACITY + ", got " + items);
      }
      if (ticksLeft < 0 || ticksLeft > ITEM_TICKS) {
        throw new IllegalArgumentException("ticks left must be 0 to " + ITEM_TICKS + ", got " + ticksLeft);
      }
    }

    public static Burn empty() {
      return new Burn(0, 0);
    }

    /** Items that have not finished burning, the one in the flame included. */
    public int held() {
      // items counts only unlit items, so a burning one adds one. For example, 3 items with 5
      // ticks left holds 4.
      return items + (ticksLeft > 0 ? 1 : 0);
    }
  }

  /**
   * One tick of burning.
   *
   * @param burn the state after the tick
   * @param running whether the pump ran during the tick
   */
  public record Step(Burn burn, boolean running) {}

  /**
   * Advance a level 1 pump's burn by one tick when it would run.
   *
   * <p>A tick runs when the current item still burns, or when a fresh item can
   * start. When nothing runs the burn state is handed back unchanged.
   *
   * @param wanted whether the pump would run this tick if it had fuel
   */
  public static Step step(Burn burn, boolean wanted) {
    if (!wanted) {
      return new Step(burn, false);
    }
    if (burn.ticksLeft() > 0) {
      // A running burn counts down without touching the held items.
      return new Step(new Burn(burn.items(), burn.ticksLeft() - 1), true);
    }
    if (burn.items() > 0) {
      // Lighting a fresh item spends this tick on it, so one item runs 1200 ticks in all: this one
      // plus the 1199 left.
      return new Step(new Burn(burn.items() - 1, ITEM_TICKS - 1), true);
    }
    // Wanted but nothing to burn: the state is returned unchanged and the pump does not run.
    return new Step(burn, false);
  }

  /**
   * How much of an offered stack a level 1 pump takes in.
   *
   * <p>Clamps rather than rejecting: the pump takes as many items as it has
   * room for and the rest stays with the offerer.
   */
  public static int accept(int items, int offered) {
    // Negative items count as 0, and items over capacity leave no room. For example, 10 held and
    // 20 offered takes 6.
    var room = Math.max(0, CAPACITY - Math.max(0, items));
    // A negative offer takes nothing.
    return Math.max(0, Math.min(room, offered));
  }

  /** Whether a level takes this item as fuel. */
  public static boolean accepts(int level, ItemRef item) {
    if (item == null) {
      return false;
    }
    // Only level 1 burns items; level 2 draws diesel and every other level takes no item.
    return level == 1 && ProcessEngine.FUEL.contains(item);
  }

  /** Whether a level draws diesel. */
  public static boolean drawsFluid(int level) {
    return level == 2;
  }

  /** Diesel a level wants this tick, in litres. */
  public static double litresWanted(int level) {
    return drawsFluid(level) ? DIESEL_LITRES_PER_TICK : 0.0;
  }
}
