package org.bukkit.entity;

import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Stand-in for Paper's {@code Display}: transformation, interpolation, billboard, brightness and view range. */
public class Display extends Entity {
    private Transformation transformation =
            new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private int interpolationDelay;
    private int interpolationDuration;
    private int teleportDuration;
    private Billboard billboard = Billboard.FIXED;
    private Brightness brightness;
    private float viewRange = 1;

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

    public int getInterpolationDelay() {
        return interpolationDelay;
    }

    public void setInterpolationDelay(int ticks) {
        this.interpolationDelay = ticks;
    }

    public int getInterpolationDuration() {
        return interpolationDuration;
    }

    public void setInterpolationDuration(int ticks) {
        this.interpolationDuration = ticks;
    }

    public int getTeleportDuration() {
        return teleportDuration;
    }

    public void setTeleportDuration(int ticks) {
        this.teleportDuration = ticks;
    }

    public Billboard getBillboard() {
        return billboard;
    }

    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    /** Null when the display takes the light of where it stands. */
    public Brightness getBrightness() {
        return brightness;
    }

    public void setBrightness(Brightness brightness) {
        this.brightness = brightness;
    }

    public float getViewRange() {
        return viewRange;
    }

    public void setViewRange(float range) {
        this.viewRange = range;
    }

    /** How a display turns toward its viewer. */
    public enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    /** A fixed block and sky light level. */
    public record Brightness(int blockLight, int skyLight) {
        public int getBlockLight() {
            return blockLight;
        }

        public int getSkyLight() {
            return skyLight;
        }
    }
}
