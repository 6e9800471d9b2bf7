package io.corefactory.core.water;

import io.corefactory.core.energy.Pos;

import java.util.Arrays;
import java.util.Objects;

/**
 * A right-handed set of axes: where the canonical x, y and z faces of a water
 * block's model end up in the world.
 */
public record WaterFrame(Face x, Face y, Face z) {

  /**
   * The three faces must lie on different lines and satisfy z = x × y.
   */
  public WaterFrame(Face x, Face y, Face z) {
    Objects.requireNonNull(x, "x");
    Objects.requireNonNull(y, "y");
    Objects.requireNonNull(z, "z");
    if (axis(x) == axis(y) || axis(y) == axis(z) || axis(x) == axis(z)) {
      throw new IllegalArgumentException(
          "the axes of a frame must be three different lines, got " + x + ", " + y + ", " + z);
    }
    // identity passes this check, so SOUTH's step equals EAST's crossed with UP's.
    if (!Arrays.equals(cross(vector(x), vector(y)), vector(z))) {
      throw new IllegalArgumentException(
          "a frame must be right-handed, got " + x + ", " + y + ", " + z);
    }
    this.x = x;
    this.y = y;
    this.z = z;
  }

  /** Nothing turned: x east, y up, z south. */
  public static WaterFrame identity() {
    return new WaterFrame(Face.EAST, Face.UP, Face.SOUTH);
  }

  /** The frame with the given x and z faces; y follows from right-handedness. */
  public static WaterFrame of(Face x, Face z) {
    Objects.requireNonNull(x, "x");
    Objects.requireNonNull(z, "z");
    // y = z × x follows from x × y = z. Faces on one line give the zero vector, and faceOf throws.
    var y = faceOf(cross(vector(z), vector(x)));
    return new WaterFrame(x, y, z);
  }

  /** An upright frame whose x axis is {@code along}. */
  public static WaterFrame straight(Face along) {
    Objects.requireNonNull(along, "along");
    // z is picked off along's line: east and west and vertical get SOUTH, and north and south get
    // EAST.
    var z = !along.horizontal() ? Face.SOUTH : along == Face.EAST || along == Face.WEST ? Face.SOUTH : Face.EAST;
    return upright(along, z);
  }

  /**
   * A frame for an elbow between two faces on different lines.
   *
   * <p>Of the two frames that draw the elbow, the one with y up is preferred.
   */
  public static WaterFrame bend(Face a, Face b) {
    Objects.requireNonNull(a, "a");
    Objects.requireNonNull(b, "b");
    if (axis(a) == axis(b)) {
      throw new IllegalArgumentException(
          "a bend joins two faces on different lines, got " + a + " and " + b);
    }
    var first = of(a.opposite(), b);
    var second = of(b.opposite(), a);
    // The first frame is kept when its y is up or when neither frame has y up.
    return first.y() == Face.UP || second.y() != Face.UP ? first : second;
  }

  /** An upright frame for a T fed at {@code input}, with outputs along {@code output}'s line. */
  public static WaterFrame tee(Face input, Face output) {
    Objects.requireNonNull(input, "input");
    Objects.requireNonNull(output, "output");
    if (axis(input) == axis(output)) {
      throw new IllegalArgumentException(
          "a T's outputs lie across its input, got " + input + " and " + output);
    }
    return upright(input.opposite(), output);
  }

  /** An upright frame for a cross with {@code arm} as its x axis and {@code across} as z. */
  public static WaterFrame cross(Face arm, Face across) {
    Objects.requireNonNull(arm, "arm");
    Objects.requireNonNull(across, "across");
    if (axis(arm) == axis(across)) {
      throw new IllegalArgumentException(
          "a cross's arms lie across each other, got " + arm + " and " + across);
    }
    return upright(arm, across);
  }

  /** The world face a canonical face turns into. */
  public Face map(Face canonical) {
    // A canonical face's unit step, written in the frame's axes, gives the world vector. For
    // example, canonical y maps to the frame's y.
    var step = canonical.step(new Pos(0, 0, 0));
    var sum = new int[3];
    addScaled(sum, vector(x), step.x());
    addScaled(sum, vector(y), step.y());
    addScaled(sum, vector(z), step.z());
    return faceOf(sum);
  }

  // Flips z when that keeps y from pointing down.
  private static WaterFrame upright(Face x, Face z) {
    var frame = of(x, z);
    // Since y = z × x, flipping z flips y, turning DOWN into UP. A horizontal y is left as is.
    return frame.y() == Face.DOWN ? of(x, z.opposite()) : frame;
  }

  /**
   * 0 is x, 1 is y and 2 is z, the same as WaterModels.axis.
   */
  private static int axis(Face face) {
    if (face == Face.UP || face == Face.DOWN) {
      return 1;
    }
    if (face == Face.EAST || face == Face.WEST) {
      return 0;
    }
    return 2;
  }

  private static int[] vector(Face face) {
    var step = face.step(new Pos(0, 0, 0));
    return new int[] {step.x(), step.y(), step.z()};
  }

  private static int[] cross(int[] a, int[] b) {
    return new int[] {
      a[1] * b[2] - a[2] * b[1],
      a[2] * b[0] - a[0] * b[2],
      a[0] * b[1] - a[1] * b[0]
    };
  }

  private static void addScaled(int[] sum, int[] vector, int scale) {
    for (var i = 0; i < 3; i++) {
      sum[i] += vector[i] * scale;
    }
  }

  private static Face faceOf(int[] vector) {
    for (var face : Face.values()) {
      if (Arrays.equals(vector(face), vector)) {
        return face;
      }
    }
    // Only a unit step along one axis matches a face.
    throw new IllegalArgumentException("not a unit axis: " + Arrays.toString(vector));
  }
}
