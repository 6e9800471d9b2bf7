package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** Stand-in for Bukkit's {@code Light}: the light block with its level (0-15, default 15). */
public class Light extends BlockData {
    private int level = 15;

    public Light(Material material) {
        super(material);
    }

    public int getLevel() { return level; }

    public void setLevel(int level) {
        if (level < 0 || level > 15) throw new IllegalArgumentException("light level out of range: " + level);
        this.level = level;
    }

    @Override
    protected String standInProperties() { return "level=" + level; }
}
