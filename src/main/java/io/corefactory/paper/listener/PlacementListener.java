package io.corefactory.paper.listener;

import io.corefactory.api.PlacedTnt;
import io.corefactory.api.TntDefinition;
import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.lock.LockRules;

import java.util.Optional;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * Registers a bomb under any block a player puts a CoreFactory TNT item down as, and takes it
 * down again when the block is broken.
 *
 * <p>This listener is deliberately thin: it reads the place event, checks it, and calls
 * {@link CoreFactoryCore#place}. The actual registration lives in the core.</p>
 */
public final class PlacementListener implements Listener {

    private final CoreFactoryCore core;

    /**
     * @param core the manager, which owns the registry this writes to
     */
    public PlacementListener(final CoreFactoryCore core) {
        this.core = core;
    }

    /**
     * Puts a bomb carrying a registered id into the registry.
     *
     * @param event the block being placed
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlace(final BlockPlaceEvent event) {
        // Ordinary TNT and other items have no TNT id and are left alone.
        final Optional<String> id = core.items().tntId(event.getItemInHand());
        if (id.isEmpty()) {
            return; // ordinary TNT, or anything else, is none of our business
        }
        final Player player = event.getPlayer();
        // The world check comes first, so the disabled-world message wins even for an unknown id.
        if (core.isDisabledWorld(event.getBlockPlaced().getWorld())) {
            event.setCancelled(true);
            player.sendMessage(core.messages().get("disabled-world"));
            return;
        }
        final Optional<TntDefinition> definition = core.definition(id.get());
        if (definition.isEmpty()) {
            // The item's id is not defined: refuse to place it.
            event.setCancelled(true);
            player.sendMessage(core.messages().get("unknown-id", "id", id.get()));
            return;
        }
        // This is reached only when no earlier listener cancelled the place, PlaceableItemGuard
        // included.
        core.place(event.getBlockPlaced().getLocation(), definition.get(), player);
    }

    /**
     * Takes the record down with the block, unless its lock refuses it.
     *
     * <p>The vanilla drop is suppressed and the bomb comes back as its own item, except in
     * creative mode, where nothing drops.</p>
     *
     * @param event the block being broken
     */
    @EventHandler(ignoreCancelled = true)
    public void onBreak(final BlockBreakEvent event) {
        final Block block = event.getBlock();
        if (block.getType() != Material.TNT) {
            return;
        }
        final Optional<PlacedTnt> placed = core.placedAt(block.getLocation());
        if (placed.isEmpty()) {
            return;
        }
        // A locked bomb cannot be broken.
        if (LockRules.refusesTriggers(placed.get().lock())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(core.messages().get("locked-tnt"));
            return;
        }
        // The vanilla drop is turned off before the record is removed, so a plain TNT item never
        // drops as well as the bomb's own.
        event.setDropItems(false);
        core.unregister(placed.get());
        if (event.getPlayer().getGameMode() != GameMode.CREATIVE) {
            // If the id no longer has a definition, the record is still removed but nothing drops.
            core.definition(placed.get().tntId()).ifPresent(definition ->
                    block.getWorld().dropItemNaturally(
                            block.getLocation().add(0.5, 0.5, 0.5),
                            core.items().tnt(definition, 1)));
        }
    }
}
