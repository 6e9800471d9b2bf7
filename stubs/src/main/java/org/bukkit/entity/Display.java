package org.bukkit.entity;

import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Stand-in for Paper's {@code Display}: its transformation and brightness; the rest only the client draws. */
public class Display extends Entity {
    private Transformation transformation =
            new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private Brightness brightness;

    @Override
    public double standInWidth() {
        return 0;
    }

    @Override
    public double standInHeight() {
        return 0;
    }

    public Transformation getTransformation() {
        return transformation;
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    /** Null when the display takes the light of where it stands. */
    public Brightness getBrightness() {
        return brightness;
    }

    public void setBrightness(Brightness brightness) {
        this.brightness = brightness;
    }

    // Client-side drawing only.
    public void setInterpolationDelay(int ticks) {
    }

    public void setInterpolationDuration(int ticks) {
    }

    public void setTeleportDuration(int ticks) {
    }

    public void setBillboard(Billboard billboard) {
    }

    public void setViewRange(float range) {
    }

    /** How a display turns toward its viewer. */
    public enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    /** A fixed block and sky light level. */
    public record Brightness(int blockLight, int skyLight) {
    }
}
