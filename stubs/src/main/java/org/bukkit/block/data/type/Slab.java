package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** Stand-in for Bukkit's {@code Slab} block data. */
public class Slab extends BlockData {
    public Slab(Material material) {
        super(material);
    }
}
