package org.bukkit.map;

/** Stand-in for Bukkit's {@code MinecraftFont}: an 8-pixel-high font (space, digits, capitals, some signs). */
public class MinecraftFont extends MapFont {
    /** Each glyph: the character, its width, then one hex byte per row (7 rows; the 8th is blank). */
    private static final String GLYPHS = "050e11131519110e 15040c040404041f 250e11010608101f 350e11010601110e"
            + " 4502060a121f0202 551f101e0101110e 650608101e11110e 751f110102040404 850e11110e11110e"
            + " 950e11110f01020c A50e11111f111111 B51e11111e11111e C50e11101010110e D51e11111111111e"
            + " E51f10101e10101f F51f10101e101010 G50f10101311110e H51111111f111111 I307020202020207"
            + " J50101010101110e K511121418141211 L51010101010101f M5111b1511111111 N511191513111111"
            + " O50e11111111110e P51e11111e101010 Q50e11111115120d R51e11111e141211 S50f10100e01011e"
            + " T51f040404040404 U51111111111110e V5111111110a0a04 W511111115151b11 X5110a0404040a11"
            + " Y5110a0404040404 Z51f01020408101f +50004041f040400 -50000001f000000 .100000000000101"
            + " ,100000000000101 :100010100000101 !101010101010001 ?50e110102040004 /501020204080810"
            + " (301020404040201 )304020101010204 %511010204081011";
    private static final int HEIGHT = 8;

    public static final MinecraftFont Font = new MinecraftFont();

    public MinecraftFont() {
        setChar(' ', new CharacterSprite(3, HEIGHT, new boolean[3 * HEIGHT]));
        // Only the characters in GLYPHS and the space exist, so text with lowercase letters or
        // other signs makes isValid false and getWidth throw, unlike Bukkit's font, which draws
        // those too.
        for (String glyph : GLYPHS.split(" ")) {
            int width = glyph.charAt(1) - '0';
            boolean[] data = new boolean[width * HEIGHT];
            for (int row = 0; row < 7; row++) {
                int bits = Integer.parseInt(glyph.substring(2 + row * 2, 4 + row * 2), 16);
                for (int col = 0; col < width; col++) data[row * width + col] = (bits >> (width - 1 - col) & 1) != 0;
            }
            setChar(glyph.charAt(0), new CharacterSprite(width, HEIGHT, data));
        }
    }
}
