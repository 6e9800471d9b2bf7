package io.corefactory.paper.listener;

import io.corefactory.core.CoreFactoryCore;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;

/**
 * Stops a piston from moving a placed CoreFactory TNT, when the settings ask for it.
 */
public final class ProtectionListener implements Listener {

    private final CoreFactoryCore core;

    /**
     * @param core the manager, which knows where TNT is placed
     */
    public ProtectionListener(final CoreFactoryCore core) {
        this.core = core;
    }

    /**
     * Blocks a piston pushing a placed TNT.
     *
     * @param event the piston extending
     */
    @EventHandler(ignoreCancelled = true)
    public void onExtend(final BlockPistonExtendEvent event) {
        // The setting is checked first, so the registry is not scanned when piston protection is
        // off.
        if (core.settings().protectFromPistons() && moves(event.getBlocks())) {
            event.setCancelled(true);
        }
    }

    /**
     * Blocks a piston pulling a placed TNT.
     *
     * @param event the piston retracting
     */
    @EventHandler(ignoreCancelled = true)
    public void onRetract(final BlockPistonRetractEvent event) {
        if (core.settings().protectFromPistons() && moves(event.getBlocks())) {
            event.setCancelled(true);
        }
    }

    private boolean moves(final List<Block> blocks) {
        // One placed TNT among the moved blocks cancels the whole move. A retract that moves no
        // blocks gives an empty list and is never cancelled.
        return blocks.stream().anyMatch(block -> core.placedAt(block.getLocation()).isPresent());
    }
}
