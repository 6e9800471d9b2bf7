package org.bukkit.map;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Bukkit's {@code MapFont}: bitmap glyphs for drawing text on maps. */
public class MapFont {
    private final Map<Character, CharacterSprite> chars = new HashMap<>();
    private int height;

    public void setChar(char ch, CharacterSprite sprite) {
        chars.put(ch, sprite);
        height = Math.max(height, sprite.getHeight());
    }

    public CharacterSprite getChar(char ch) {
        return chars.get(ch);
    }

    public int getHeight() {
        return height;
    }

    public boolean isValid(String text) {
        for (char ch : text.toCharArray()) {
            if (ch != '\n' && !chars.containsKey(ch)) return false;
        }
        return true;
    }

    /** The drawn width: every glyph's width plus a one-pixel gap between glyphs. */
    public int getWidth(String text) {
        if (!isValid(text)) throw new IllegalArgumentException("text contains invalid characters");
        if (text.isEmpty()) return 0;
        int width = text.length() - 1;
        for (char ch : text.toCharArray()) {
            CharacterSprite sprite = chars.get(ch);
            if (sprite != null) width += sprite.getWidth();
        }
        return width;
    }

    /** One glyph: a width by height grid of set pixels, row by row. */
    public static class CharacterSprite {
        private final int width;
        private final int height;
        private final boolean[] data;

        public CharacterSprite(int width, int height, boolean[] data) {
            this.width = width;
            this.height = height;
            this.data = data;
        }

        public boolean get(int row, int col) {
            return row >= 0 && col >= 0 && row < height && col < width && data[row * width + col];
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
