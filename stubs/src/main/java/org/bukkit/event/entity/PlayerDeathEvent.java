package org.bukkit.event.entity;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Paper's {@code PlayerDeathEvent}: a player dies. */
public class PlayerDeathEvent extends EntityDeathEvent {
    private final Component deathMessage;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, Component deathMessage) {
        super(player, drops, droppedExp);
        this.deathMessage = deathMessage;
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    public Player getPlayer() {
        return getEntity();
    }

    public Component deathMessage() {
        return deathMessage;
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
