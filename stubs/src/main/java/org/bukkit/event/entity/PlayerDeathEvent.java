/*
 * Unlike Paper's, this stub has no death message or keep-inventory flag.
 */
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Paper's {@code PlayerDeathEvent}: a player dies. */
public class PlayerDeathEvent extends EntityDeathEvent {
    public PlayerDeathEvent(Player player, List<ItemStack> drops) {
        super(player, drops);
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    public Player getPlayer() {
        return getEntity();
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
