package org.bukkit.entity;

/** Stand-in for Paper's {@code Interaction}: an invisible box players click and punch. */
public class Interaction extends Entity {
    private float width = 1;
    private float height = 1;

    @Override
    public EntityType getType() {
        return EntityType.INTERACTION;
    }

    @Override
    public double standInWidth() {
        return width;
    }

    @Override
    public double standInHeight() {
        return height;
    }

    public void setInteractionWidth(float width) {
        this.width = width;
    }

    public void setInteractionHeight(float height) {
        this.height = height;
    }

    /** Client-side swing feedback only. */
    public void setResponsive(boolean responsive) {
    }
}
