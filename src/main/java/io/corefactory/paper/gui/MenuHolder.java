package io.corefactory.paper.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryHolder;

/**
 * A menu this plugin opened, identified by its holder.
 *
 * <p>A menu is recognised by {@code inventory.getHolder() instanceof MenuHolder}, not by its title.
 */
public interface MenuHolder extends InventoryHolder {
    /** The player clicked in this menu. */
    void click(InventoryClickEvent event, Player player);
}
