package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;

/** Stand-in for Paper's {@code TextDisplay}: its text; the styling only the client draws. */
public class TextDisplay extends Display {
    private Component text = Component.empty();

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

    // Client-side drawing only.
    public void setLineWidth(int width) {
    }

    public void setBackgroundColor(Color color) {
    }

    public void setDefaultBackground(boolean value) {
    }

    public void setShadowed(boolean value) {
    }

    public void setSeeThrough(boolean value) {
    }

    public void setAlignment(TextAlignment alignment) {
    }

    /** Line alignment of the text. */
    public enum TextAlignment {
        CENTER, LEFT, RIGHT
    }
}
