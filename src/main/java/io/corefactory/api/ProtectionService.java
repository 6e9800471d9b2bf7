package io.corefactory.api;

import org.bukkit.Location;
import org.bukkit.block.Block;

/**
 * Protection queries used by mechanics to decide whether a block may be mutated.
 */
public interface ProtectionService {

    /**
     * Whether a block is protected.
     */
    boolean isProtected(Block block);

    /**
     * Whether a location sits within an anchor field.
     */
    boolean inAnchorField(Location location);
}
