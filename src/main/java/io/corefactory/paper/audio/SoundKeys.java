package io.corefactory.paper.audio;

import io.corefactory.core.drill.DrillKind;
import io.corefactory.core.energy.GeneratorKind;

import java.util.Map;
import java.util.Optional;

/** Resolves each machine id and kind to the key of a sound in the resource pack. */
public final class SoundKeys {

  /**
   * The fallback tone for any lab machine without an entry in PROCESSES.
   */
  public static final String LAB = "lab_run";
  static final String PRESS_STAMP = "press_stamp";
  static final String TURRET_FIRE = "turret_fire";
  static final String TURRET_RELOAD = "turret_reload";
  static final String TURRET_ROTATE = "turret_rotate";
  static final String LASER_FIRE = "laser_fire";
  static final String LASER_CHARGE = "laser_charge";

  private SoundKeys() {}

  /** The hum a running generator makes. */
  public static String generator(GeneratorKind kind) {
    // There is no default branch, so adding a GeneratorKind constant stops this switch from
    // compiling until the constant is given a key.
    return switch (kind) {
      case WIND -> "wind_generator";
      case SOLAR -> "solar_panel";
      case CHARCOAL -> "charcoal_generator";
      case PETROLEUM -> "petroleum_generator";
      case DIESEL -> "diesel_generator";
      case NUCLEAR -> "nuclear_generator";
    };
  }

  /** The running tone a drill makes. */
  public static String drill(DrillKind kind) {
    // As with generators, a new DrillKind constant must be given a key here before this compiles.
    return switch (kind) {
      case PETROLEUM -> "petroleum_drill";
      case ORE -> "ore_drill";
    };
  }

  /** Each lab machine's own processing tone. A machine not listed falls back to {@link #LAB}. */
  static final Map<String, String> PROCESSES = Map.ofEntries(
      Map.entry("separator", "separator"),
      Map.entry("roaster", "roaster"),
      Map.entry("purifier", "purifier"),
      Map.entry("converter", "converter"),
      Map.entry("enrichment_cascade", "enrichment_cascade"),
      Map.entry("transmuter", "transmuter"),
      Map.entry("spectrometer", "spectrometer"),
      Map.entry("particle_accelerator", "particle_accelerator"),
      Map.entry("antimatter_condenser", "antimatter_condenser"),
      Map.entry("research_console", "research_console"),
      Map.entry("crude_oil_refinery", "crude_oil_refinery"),
      Map.entry("induction_furnace", "induction_hiss"),
      Map.entry("powder_mill", "mill_grind"),
      Map.entry("cartridge_press", "cartridge_press"),
      Map.entry("bullet_swaging_machine", "bullet_swaging_machine"),
      Map.entry("ammunition_assembly", "ammunition_assembly"),
      Map.entry("metal_lathe", "metal_lathe"),
      Map.entry("component_assembly", "component_assembly"),
      Map.entry("heavy_weapons_assembly", "heavy_weapons_assembly"));

  /** The tone a lab machine makes while crafting, or the generic lab tone if it has none. */
  public static String process(String machineId) {
    // The null check comes first because a map built by Map.ofEntries throws NullPointerException
    // on a null key lookup. Unknown ids fall back to LAB, so this never returns null.
    return machineId == null ? LAB : PROCESSES.getOrDefault(machineId, LAB);
  }

  /** A completion tone for a machine that has one, or empty. */
  public static Optional<String> completion(String machineId) {
    // Calling equals on the literal makes a null id give empty rather than throw. Only the
    // cartridge press has a completion tone.
    return "cartridge_press".equals(machineId) ? Optional.of(PRESS_STAMP) : Optional.empty();
  }

  // The turret and laser sounds below are shared across kinds, not per machine.

  /** The shared turret firing sound. */
  public static String turretFire() {
    return TURRET_FIRE;
  }

  /** The shared turret reload sound. */
  public static String turretReload() {
    return TURRET_RELOAD;
  }

  /** The shared turret rotation sound. */
  public static String turretRotate() {
    return TURRET_ROTATE;
  }

  /** The shared laser firing sound. */
  public static String laserFire() {
    return LASER_FIRE;
  }

  /** The shared laser charging sound. */
  public static String laserCharge() {
    return LASER_CHARGE;
  }
}
