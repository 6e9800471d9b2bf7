package org.bukkit;

/** Stand-in for Bukkit's {@code Color}: an ARGB colour. */
public class Color {
    public static final Color RED = fromRGB(0xFF0000);
    public static final Color AQUA = fromRGB(0x00FFFF);

    private final int argb;

    private Color(int argb) {
        this.argb = argb;
    }

    public static Color fromRGB(int rgb) {
        // Silently masks off bits above 24; Bukkit rejects such a value with
        // IllegalArgumentException.
        return new Color(0xFF000000 | (rgb & 0xFFFFFF));
    }

    public static Color fromRGB(int red, int green, int blue) {
        return fromARGB(255, red, green, blue);
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        for (int c : new int[] {alpha, red, green, blue}) {
            if (c < 0 || c > 255) throw new IllegalArgumentException("colour component out of range: " + c);
        }
        return new Color(alpha << 24 | red << 16 | green << 8 | blue);
    }

    @Override
    public boolean equals(Object o) { return o instanceof Color c && c.argb == argb; }

    @Override
    public int hashCode() { return argb; }

    @Override
    public String toString() { return String.format("Color[#%08X]", argb); }
}
