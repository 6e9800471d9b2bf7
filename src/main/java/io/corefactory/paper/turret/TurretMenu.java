package io.corefactory.paper.turret;

import io.corefactory.core.text.Text;
import io.corefactory.core.turret.Magazine;
import io.corefactory.core.turret.TurretAccess;
import io.corefactory.paper.friends.FriendAccess;
import io.corefactory.paper.gui.SlotMenu;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A turret's menu: what it is, its rounds, status and damage, and its buttons. A machine gun loads rounds from the
 * player's inventory and ejects its magazine; a rail gun is switched on and off here. Anyone may look; only who
 * {@link #mayUse} lets in may press a button. Nothing can be put in or taken out.
 */
public final class TurretMenu implements SlotMenu {

    private static final int SIZE = 27;
    private static final int INFO_SLOT = 11;
    /** A machine gun's load button; a rail gun's on/off switch sits in the same slot. */
    private static final int LOAD_SLOT = 13;
    private static final int POWER_SLOT = 13;
    private static final int EJECT_SLOT = 15;

    private final TurretService service;
    private final TurretDevice turret;
    private final Inventory inventory;

    TurretMenu(TurretService service, TurretDevice turret) {
        this.service = service;
        this.turret = turret;
        this.inventory = Bukkit.createInventory(this, SIZE, Text.parse(TurretText.nameOf(turret.kind())));
        ItemStack pane = item(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
        for (int slot = 0; slot < SIZE; slot++) {
            inventory.setItem(slot, pane);
        }
        refresh();
    }

    /**
     * Whether the player may use the turret: its owner or a friend of the owner, holding {@link TurretIds#PERMISSION}.
     * A refused player is told why.
     */
    static boolean mayUse(Player player, TurretDevice turret, FriendAccess friends) {
        TurretAccess.Verdict verdict = TurretAccess.decide(friends.mayUse(turret.owner(), player.getUniqueId()),
                player.hasPermission(TurretIds.PERMISSION));
        switch (verdict) {
            case NOT_ALLOWED -> player.sendMessage(Text.parse("&cOnly the owner or a friend of the owner can use this turret."));
            case NO_PERMISSION -> player.sendMessage(Text.parse("&cYou do not have permission to use turrets."));
            default -> {
            }
        }
        return verdict == TurretAccess.Verdict.ALLOW;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Whether anyone is looking into it. */
    boolean isOpen() {
        return !inventory.getViewers().isEmpty();
    }

    /** Closes the menu for every viewer. */
    void closeViewers() {
        for (HumanEntity viewer : List.copyOf(inventory.getViewers())) {
            viewer.closeInventory();
        }
    }

    /** Rewrites the read-out and the buttons from the turret's state now. */
    void refresh() {
        List<String> lines = TurretText.lines(turret.kind(), turret.level(), turret.magazine(), turret.status(),
                turret.satisfaction());
        List<String> lore = new ArrayList<>(lines.subList(1, lines.size()));
        long now = service.currentTick();
        lore.add(TurretCommand.damageLine(turret.damageDealt(), turret.damageInLastSecond(now), turret.hitsInLastSecond(now)));
        lore.add("&7Hits dealt: &f" + turret.hitsDealt());
        inventory.setItem(INFO_SLOT, item(Material.PAPER, lines.get(0), lore));
        switch (turret.kind()) {
            case MACHINE_GUN -> {
                inventory.setItem(LOAD_SLOT, item(Material.ARROW, "&aLoad rounds", List.of(
                        TurretText.roundsLine(turret.magazine()), "&7Click to load rounds from your inventory.")));
                inventory.setItem(EJECT_SLOT, item(Material.HOPPER, "&eEject rounds",
                        List.of("&7Click to empty the magazine into your inventory.")));
            }
            case RAILGUN -> inventory.setItem(POWER_SLOT, turret.on()
                    ? item(Material.LIME_DYE, "&aSwitched on", List.of("&7Click to switch it off."))
                    : item(Material.GRAY_DYE, "&7Switched off", List.of("&7Click to switch it on.")));
            case LASER -> {
            }
        }
    }

    @Override
    public void slotClick(InventoryClickEvent click, Player player) {
        int raw = click.getRawSlot();
        if (raw < 0) {
            return;
        }
        if (raw >= SIZE) {
            // The player's own inventory stays usable; these two would move stacks into the menu.
            InventoryAction action = click.getAction();
            if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY || action == InventoryAction.COLLECT_TO_CURSOR) {
                click.setCancelled(true);
            }
            return;
        }
        click.setCancelled(true);
        TurretKind kind = turret.kind();
        boolean button = kind == TurretKind.MACHINE_GUN && (raw == LOAD_SLOT || raw == EJECT_SLOT)
                || kind == TurretKind.RAILGUN && raw == POWER_SLOT;
        if (!button || !mayUse(player, turret, service.access())) {
            return;
        }
        if (kind == TurretKind.RAILGUN) {
            service.setPower(turret, !turret.on());
            player.sendMessage(Text.parse(turret.on() ? "&aThe rail gun is switched on." : "&7The rail gun is switched off."));
        } else if (raw == LOAD_SLOT) {
            int loaded = service.loadFromInventory(turret, player);
            Magazine magazine = turret.magazine();
            player.sendMessage(Text.parse(loaded > 0
                    ? "&aLoaded &f" + loaded + " &arounds. &7Now &f" + magazine.count() + "&7/&f" + magazine.capacity() + "."
                    : "&cNo rounds in your inventory fit this turret."));
        } else {
            int ejected = service.eject(turret, player);
            player.sendMessage(Text.parse(ejected > 0 ? "&aEjected &f" + ejected + " &arounds." : "&7The magazine is empty."));
        }
        refresh();
    }

    private static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Text.item(name));
            meta.lore(Text.lore(lore));
            item.setItemMeta(meta);
        }
        return item;
    }
}
