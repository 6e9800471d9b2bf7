package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;

/** Stand-in for Paper's {@code TextDisplay}: its text and how it is drawn. */
public class TextDisplay extends Display {
    private Component text = Component.empty();
    private int lineWidth = 200;
    private Color background;
    private boolean defaultBackground;
    private boolean shadowed;
    private boolean seeThrough;
    private TextAlignment alignment = TextAlignment.CENTER;

    @Override
    public EntityType getType() {
        return EntityType.TEXT_DISPLAY;
    }

    public Component text() {
        return text;
    }

    public void text(Component text) {
        this.text = text == null ? Component.empty() : text;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(int width) {
        this.lineWidth = width;
    }

    public Color getBackgroundColor() {
        return background;
    }

    public void setBackgroundColor(Color color) {
        this.background = color;
    }

    public boolean isDefaultBackground() {
        return defaultBackground;
    }

    public void setDefaultBackground(boolean value) {
        this.defaultBackground = value;
    }

    public boolean isShadowed() {
        return shadowed;
    }

    public void setShadowed(boolean value) {
        this.shadowed = value;
    }

    public boolean isSeeThrough() {
        return seeThrough;
    }

    public void setSeeThrough(boolean value) {
        this.seeThrough = value;
    }

    public TextAlignment getAlignment() {
        return alignment;
    }

    public void setAlignment(TextAlignment alignment) {
        this.alignment = alignment;
    }

    /** Line alignment of the text. */
    public enum TextAlignment {
        CENTER, LEFT, RIGHT
    }
}
