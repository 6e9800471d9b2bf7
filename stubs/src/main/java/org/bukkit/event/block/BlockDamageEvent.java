/*
 * Player starts mining a block; the instaBreak argument is dropped, while Paper keeps it for
 * getInstaBreak and setInstaBreak.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Paper's {@code BlockDamageEvent}: a player starts to mine a block. */
public class BlockDamageEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private final BlockFace face;
    private final ItemStack itemInHand;

    public BlockDamageEvent(Player player, Block block, BlockFace face, ItemStack itemInHand, boolean instaBreak) {
        super(block);
        this.player = player;
        this.face = face;
        this.itemInHand = itemInHand;
    }

    public Player getPlayer() {
        return player;
    }

    public BlockFace getBlockFace() {
        return face;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
