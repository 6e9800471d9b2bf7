package io.corefactory.core.water;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Which model id each water block shape uses. */
public final class WaterModels {

  /** The model for a pipe junction. */
  public static final String HUB = "water_pipe_hub";

  /** Pump model levels, matching {@link PumpLevels}. */
  public static final int LEVELS = 5;

  /**
   * Not instantiable; only the constants and static methods are used.
   */
  private WaterModels() {}

  /** The model a pipe with these connections uses. */
  public static String pipe(Set<Face> connections) {
    var model = WaterOrientation.pipe(connections);
    return switch (model.shape()) {
      // The name depends only on the line, so both directions along it give one model.
      case STRAIGHT -> straight(model.frame().x());
      case BEND -> {
        // bend orders the pair again, so this sort only fixes which two faces are passed.
        var pair = connections.stream().sorted().toList();
        yield bend(pair.get(0), pair.get(1));
      }
      case JUNCTION -> HUB;
    };
  }

  /** Pipe along the x, y or z axis. */
  public static String straight(Face along) {
    return switch (along) {
      case EAST, WEST -> "water_pipe";
      case NORTH, SOUTH -> "water_pipe_z";
      case UP, DOWN -> "water_pipe_y";
    };
  }

  /** Elbow between two faces that are neither equal nor opposite, faces in ordinal order. */
  public static String bend(Face a, Face b) {
    requireBend(a, b);
    // Ordinal order gives (a, b) and (b, a) the same name.
    var first = a.ordinal() < b.ordinal() ? a : b;
    var second = first == a ? b : a;
    return "water_pipe_bend_" + token(first) + "_" + token(second);
  }

  /** Dead end pointing out of one face. */
  public static String arm(Face face) {
    return "water_pipe_arm_" + token(face);
  }

  /**
   * T fed at {@code input}, with its outputs along {@code output}'s line.
   *
   * <p>{@code output} must lie across {@code input}; the name uses whichever of
   * the output pair comes first in ordinal order.
   */
  public static String tee(Face input, Face output) {
    if (input == output || input == output.opposite()) {
      throw new IllegalArgumentException(
          "a T's outputs lie across its input, got " + input + " and " + output);
    }
    // An output and its opposite give one name. For example, tee(UP, NORTH) and tee(UP, SOUTH)
    // match.
    var first = output.ordinal() < output.opposite().ordinal() ? output : output.opposite();
    return "water_splitter_t_" + token(input) + "_" + token(first);
  }

  /** Cross lying in the plane of its two arms. */
  public static String cross(Face arm, Face across) {
    if (axis(arm) == axis(across)) {
      throw new IllegalArgumentException(
          "a cross's arms lie across each other, got " + arm + " and " + across);
    }
    var a = axis(arm);
    var b = axis(across);
    // The plane comes from the two axes, in either order: x with z is xz, x with y is xy, y with z
    // is zy.
    var plane =
        a == 0 || b == 0
            ? a == 2 || b == 2 ? "xz" : "xy"
            : "zy";
    return "water_splitter_x_" + plane;
  }

  /** A pump by its level and which horizontal face is its front. */
  public static String pump(int level, Face front) {
    requireLevel(level);
    requireHorizontal(front);
    return "water_pump_" + level + "_" + token(front);
  }

  /** The upper block of a two-block-tall pump. */
  public static String pumpTop(int level, Face front) {
    // The level's height is not checked here; all() adds a top only for two-block levels.
    return pump(level, front) + "_top";
  }

  /** Every model id this class can name. */
  public static List<String> all() {
    var ids = new ArrayList<String>();
    ids.add("water_pipe");
    ids.add("water_pipe_z");
    ids.add("water_pipe_y");
    ids.add(HUB);
    for (var a : Face.values()) {
      for (var b : Face.values()) {
        // Each pair of faces on different lines is listed once: 15 pairs minus 3 opposite ones
        // gives 12 bends.
        if (a.ordinal() < b.ordinal() && a != b.opposite()) {
          ids.add(bend(a, b));
        }
      }
    }
    for (var face : Face.values()) {
      ids.add(arm(face));
    }
    for (var input : Face.values()) {
      for (var output : Face.values()) {
        // Each input has two lines across it, each named by its lower-ordinal face: 6 × 2 gives 12
        // tees.
        if (output != input
            && output != input.opposite()
            && output.ordinal() < output.opposite().ordinal()) {
          ids.add(tee(input, output));
        }
      }
    }
    // The three planes cross can name.
    ids.add("water_splitter_x_xz");
    ids.add("water_splitter_x_xy");
    ids.add("water_splitter_x_zy");
    // 5 levels × 4 fronts gives 20 pumps, plus 8 tops for the two-block levels 4 and 5.
    for (var level = 1; level <= LEVELS; level++) {
      for (var front : new Face[] {Face.NORTH, Face.SOUTH, Face.EAST, Face.WEST}) {
        ids.add(pump(level, front));
        if (PumpLevels.height(level) > 1) {
          ids.add(pumpTop(level, front));
        }
      }
    }
    return List.copyOf(ids);
  }

  private static String token(Face face) {
    // Locale.ROOT keeps ids the same under locales with their own case rules, such as Turkish.
    return face.name().toLowerCase(Locale.ROOT);
  }

  /**
   * Same numbering as WaterFrame.axis: 0 x, 1 y, 2 z.
   */
  private static int axis(Face face) {
    return switch (face) {
      case EAST, WEST -> 0;
      case UP, DOWN -> 1;
      case NORTH, SOUTH -> 2;
    };
  }

  private static void requireBend(Face a, Face b) {
    if (a == b || a == b.opposite()) {
      throw new IllegalArgumentException(
          "a bend joins two faces that are not opposite, got " + a + " and " + b);
    }
  }

  private static void requireLevel(int level) {
    if (level < 1 || level > LEVELS) {
      throw new IllegalArgumentException("pump level must be 1 to " + LEVELS + ", got " + level);
    }
  }

  private static void requireHorizontal(Face face) {
    if (!face.horizontal()) {
      throw new IllegalArgumentException("a pump's front is horizontal, got " + face);
    }
  }
}
