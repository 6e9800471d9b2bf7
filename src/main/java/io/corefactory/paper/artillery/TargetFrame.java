package io.corefactory.paper.artillery;

import io.corefactory.core.artillery.ArtilleryEffects;
import io.corefactory.core.artillery.GroundPoint;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.map.MapFont;
import org.bukkit.map.MinecraftFont;

/**
 * Draws the 128x128 targeting display: the terrain surface, with the
 * overlays, the aim point and the buttons drawn over it.
 */
public final class TargetFrame {

    static final int MARK_HALF = 3;
    static final int MARK_OUTLINE = 4;
    /**
     * Palette index for label text; drawButtons also uses it for borders.
     */
    private static final byte LABEL = 44;
    private static final int LABEL_TOP = 3;

    private TargetFrame() { }

    /**
     * Read the real surface over the view.
     *
     * @param loaded fetches one column's surface colour, or a negative
     *               value where nothing is loaded
     */
    public static byte[] terrain(Surface loaded, TargetView view, double bpp, byte unloaded) {
        int size = TargetView.SIZE;
        byte[] pixels = new byte[size * size];
        for (int py = 0; py < size; py++) {
            // Z depends only on the row, so it is computed once per row.
            int z = (int) Math.floor(view.worldZ(py, bpp));
            for (int px = 0; px < size; px++) {
                int x = (int) Math.floor(view.worldX(px, bpp));
                int colour = loaded.colourAt(x, z);
                // The sign is tested on the int before the cast, so palette values 128 to 255 are
                // still kept; they are stored as negative bytes.
                pixels[py * size + px] = colour < 0 ? unloaded : (byte) colour;
            }
        }
        return pixels;
    }

    /**
     * Layer the overlays and aim marker onto a terrain bitmap.
     *
     * @return a new bitmap; the terrain is untouched so it can be kept
     */
    public static byte[] compose(byte[] terrain, TargetView view, double bpp,
            TargetOverlay overlays, boolean selectionMode, TargetButton hover) {
        // The caller keeps the terrain for later frames, so it is copied rather than drawn over.
        byte[] out = terrain.clone();

        // Drawing order decides what covers what: overlays first, then the centre mark, then the
        // buttons on top.
        if (overlays != null) {
            drawOverlay(out, view, bpp, overlays);
        }
        drawCentreMark(out);
        if (selectionMode) {
            drawButtons(out, hover);
        }
        return out;
    }

    private static void drawOverlay(byte[] out, TargetView view, double bpp,
            TargetOverlay o) {
        int size = TargetView.SIZE;
        // Copied into sets because each of the SIZE × SIZE pixels is looked up.
        Set<ArtilleryEffects.Column> napalm = new HashSet<>(o.napalm());
        Set<ArtilleryEffects.Column> phosphorus = new HashSet<>(o.phosphorus());
        double reach = o.reachBlocks();
        double half = bpp / 2.0;

        for (int py = 0; py < size; py++) {
            double z = view.worldZ(py, bpp);
            int columnZ = (int) Math.floor(z);
            for (int px = 0; px < size; px++) {
                double x = view.worldX(px, bpp);
                ArtilleryEffects.Column column = new ArtilleryEffects.Column((int) Math.floor(x), columnZ);
                byte colour = -1;
                if (phosphorus.contains(column)) {
                    // Later checks overwrite earlier ones: the reach ring wins over napalm, and
                    // napalm wins over phosphorus.
                    colour = 36;
                }
                if (napalm.contains(column)) {
                    colour = 40;
                }
                // The reach ring around the aim point.
                double distance = Math.hypot(x - o.aimX(), z - o.aimZ());
                // A band one pixel wide: at 4 blocks per pixel it covers points within 2 blocks of
                // the reach distance.
                if (Math.abs(distance - reach) <= half) {
                    colour = 16;
                }
                if (colour >= 0) {
                    out[py * size + px] = colour;
                }
            }
        }

        for (GroundPoint point : o.submunitions()) {
            int px = view.pixelX(point.x(), bpp);
            int py = view.pixelZ(point.z(), bpp);
            // Each impact is a 2×2 dot; setIfInside clips dots at the edges.
            for (int dy = 0; dy <= 1; dy++) {
                for (int dx = 0; dx <= 1; dx++) {
                    setIfInside(out, px + dx, py + dy, (byte) 32);
                }
            }
        }
    }

    /**
     * The fixed marker at the centre, which is the aim point by
     * definition: a filled square with a one-pixel outline.
     */
    private static void drawCentreMark(byte[] out) {
        final int centre = TargetView.CENTRE;
        // Spans ±MARK_OUTLINE, a 9×9 square with a 7×7 fill when that is 4.
        final int half = MARK_OUTLINE;
        for (int dy = -half; dy <= half; dy++) {
            for (int dx = -half; dx <= half; dx++) {
                boolean outline = Math.max(Math.abs(dx), Math.abs(dy)) == half;
                setIfInside(out, centre + dx, centre + dy,
                        outline ? (byte) 32 : (byte) 16);
            }
        }
    }

    /**
     * Scale the square bitmap up by a whole factor, nearest-neighbour.
     */
    public static byte[] upscale(byte[] map, int factor) {
        // The side comes from the length, e.g. 16384 bytes gives 128, and factor 3 gives a 384×384
        // result.
        final int side = (int) Math.round(Math.sqrt(map.length));
        final int size = side * factor;
        byte[] out = new byte[size * size];
        for (int y = 0; y < size; y++) {
            int row = y / factor * side;
            for (int x = 0; x < size; x++) {
                out[y * size + x] = map[row + x / factor];
            }
        }
        return out;
    }

    private static void drawButtons(byte[] out, TargetButton hover) {
        for (TargetButton button : TargetButton.values()) {
            byte fill = fillOf(button, button == hover);
            for (int py = button.y0(); py < button.y1(); py++) {
                for (int px = button.x0(); px < button.x1(); px++) {
                    boolean border = px == button.x0() || px == button.x1() - 1
                            || py == button.y0() || py == button.y1() - 1;
                    // The border is the outermost pixel ring of the rectangle; the fill is
                    // everything inside it.
                    setIfInside(out, px, py, border ? (byte) 44 : fill);
                }
            }
        }
        // The tick goes onto the confirm fill and the labels come last, so neither is covered by a
        // fill.
        drawTick(out, TargetButton.CONFIRM, (byte) 32);
        drawLabels(out);
    }

    private static final MapFont FONT = MinecraftFont.Font;

    /**
     * Each button's label, drawn in the label colour and centred
     * horizontally.
     */
    private static void drawLabels(byte[] out) {
        for (TargetButton button : TargetButton.values()) {
            if (button.label().isEmpty()) {
                continue; // the glyph is drawn, not spelt
            }
            int width = FONT.getWidth(button.label());
            // A label wider than its button starts left of x0; setIfInside clips anything that
            // falls off the image.
            int x = button.x0() + (button.x1() - button.x0() - width) / 2;
            int y = button.y0() + LABEL_TOP;
            drawText(out, x, y, button.label());
        }
    }

    /** Draw a word with the bundled font, pixel for pixel at scale one. */
    private static void drawText(byte[] out, int x, int y, String text) {
        int left = x;
        for (char c : text.toCharArray()) {
            MapFont.CharacterSprite sprite = FONT.getChar(c);
            if (sprite == null) {
                continue;
            }
            for (int row = 0; row < sprite.getHeight(); row++) {
                for (int col = 0; col < sprite.getWidth(); col++) {
                    if (sprite.get(row, col)) {
                        setIfInside(out, left + col, y + row, LABEL);
                    }
                }
            }
            // Advance by the glyph's own width plus a one-pixel gap.
            left += sprite.getWidth() + 1;
        }
    }

    static byte fillOf(TargetButton button, boolean hovered) {
        if (hovered) {
            return 32;
        }
        return switch (button) {
            case CONFIRM -> 28;
            case CANCEL -> 12;
            default -> 36;
        };
    }

    /** A two-stroke tick, no font involved. */
    private static void drawTick(byte[] out, TargetButton button, byte colour) {
        int left = button.x0();
        int top = button.y0();
        line(out, left + 5, top + 6, left + 9, top + 9, colour);
        line(out, left + 9, top + 9, left + 16, top + 3, colour);
    }

    static void line(byte[] out, int x0, int y0, int x1, int y1, byte colour) {
        // One point per step along the longer axis leaves no gaps; equal end points draw a single
        // pixel.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            setIfInside(out, (int) Math.round(x0 + (x1 - x0) * t),
                    (int) Math.round(y0 + (y1 - y0) * t), colour);
        }
    }

    /**
     * All drawing goes through here, so no write can land outside the bitmap.
     */
    private static void setIfInside(byte[] out, int px, int py, byte colour) {
        int size = TargetView.SIZE;
        if (px < 0 || px >= size || py < 0 || py >= size) {
            return;
        }
        out[py * size + px] = colour;
    }

    /**
     * Fetches one real column's surface colour as a map palette index, or
     * a negative value when unloaded.
     */
    public interface Surface {
        int colourAt(int x, int z);
    }
}
