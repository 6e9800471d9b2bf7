package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Paper's {@code PlayerInteractEvent}: a player clicks air or a block, or treads on one. */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clicked;
    private final BlockFace face;
    private final EquipmentSlot hand;
    private Event.Result useClickedBlock;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace) {
        this(who, action, item, clickedBlock, clickedFace, EquipmentSlot.HAND);
    }

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace,
            EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.item = item;
        this.clicked = clickedBlock;
        this.face = clickedFace;
        this.hand = hand;
        this.useClickedBlock = clickedBlock == null ? Event.Result.DENY : Event.Result.ALLOW;
    }

    public Action getAction() {
        return action;
    }

    public ItemStack getItem() {
        return item;
    }

    /** The material of the item used; AIR when the hand is empty. */
    public Material getMaterial() {
        return item == null ? Material.AIR : item.getType();
    }

    public Block getClickedBlock() {
        return clicked;
    }

    public BlockFace getBlockFace() {
        return face;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    public void setUseInteractedBlock(Event.Result use) {
        this.useClickedBlock = use;
    }

    /** Nothing in the stand-in reads the item-use result. */
    public void setUseItemInHand(Event.Result use) {
    }

    /** Cancelled while the clicked block is denied, as in Bukkit (so a click on air starts cancelled). */
    @Override
    public boolean isCancelled() {
        return useClickedBlock == Event.Result.DENY;
    }

    @Override
    public void setCancelled(boolean cancel) {
        setUseInteractedBlock(cancel ? Event.Result.DENY
                : useClickedBlock == Event.Result.DENY ? Event.Result.DEFAULT : useClickedBlock);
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
