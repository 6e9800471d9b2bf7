package org.bukkit.util;

import java.util.Objects;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Stand-in for Bukkit's {@code Transformation} of a display entity. */
public class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    /**
     * Bukkit's Transformation also has a constructor that takes AxisAngle4f rotations, which this
     * stub lacks.
     */
    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = new Vector3f(translation);
        this.leftRotation = new Quaternionf(leftRotation);
        this.scale = new Vector3f(scale);
        this.rightRotation = new Quaternionf(rightRotation);
    }

    public Vector3f getTranslation() { return translation; }
    public Quaternionf getLeftRotation() { return leftRotation; }
    public Vector3f getScale() { return scale; }
    public Quaternionf getRightRotation() { return rightRotation; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Transformation t && translation.equals(t.translation) && leftRotation.equals(t.leftRotation)
                && scale.equals(t.scale) && rightRotation.equals(t.rightRotation);
    }

    @Override
    public int hashCode() { return Objects.hash(translation, leftRotation, scale, rightRotation); }
}
