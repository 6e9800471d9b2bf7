/*
 * Builds a chest-style inventory owned by this holder, fills it from the belt and the service, and
 * rebuilds it after each button click. A click on a button gives VerticalRules the requested
 * direction, the current one and the friend check, and it decides whether to set, refuse or do
 * nothing. Setting goes through the service, which reports whether anything changed. Because the
 * menu keeps the belt object itself, each refresh shows the belt's current direction.
 */
package io.corefactory.paper.vertical;

import io.corefactory.core.text.Text;
import io.corefactory.core.vertical.VerticalDir;
import io.corefactory.paper.friends.FriendAccess;
import io.corefactory.paper.gui.MenuHolder;

import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A vertical belt's maintenance panel.
 *
 * <p>Two buttons set the direction its tower carries items; the middle cell
 * shows information about the tower and is not a control.
 */
public final class VerticalMenu implements MenuHolder {
    private final VerticalBelt belt;
    private final VerticalService service;
    private final FriendAccess friends;
    private final Inventory inventory;

    public VerticalMenu(VerticalBelt belt, VerticalService service, FriendAccess friends) {
        this.belt = belt;
        this.service = service;
        this.friends = friends;
        // Passing this as the holder lets inventory clicks find their way back to click. roman
        // throws for levels outside 1 to 3. refresh runs here, so the panel is already filled
        // before anyone opens it.
        this.inventory = Bukkit.createInventory(this, VerticalRules.SIZE, Text.parse("&6Vertical belt " + VerticalIds.roman(belt.level())));
        refresh();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void open(Player player) {
        player.openInventory(inventory);
    }

    @Override
    public void click(InventoryClickEvent event, Player player) {
        // A slot with no button ends the click here, before the friend check runs.
        Optional<VerticalDir> requested = VerticalRules.buttonAt(event.getRawSlot());
        if (requested.isEmpty()) {
            return;
        }
        boolean allowed = friends.mayUse(belt.owner(), player.getUniqueId());
        switch (VerticalRules.decide(requested.get(), belt.direction(), allowed)) {
            case SET -> {
                // The message is sent only when the service reports true. refresh still runs on
                // false.
                if (service.setDirection(belt, requested.get())) {
                    player.sendMessage(Text.parse("&7The tower now carries " + name(requested.get()) + "."));
                }
            }
            case DENIED -> player.sendMessage(Text
                    .parse("&cOnly the owner or a friend of the owner can change this vertical belt's direction."));
            // Any other verdict changes nothing and sends no message.
            default -> {
            }
        }
        // Runs after every button click, so the arrows and tower figures are rebuilt whatever the
        // verdict.
        refresh();
    }

    private void refresh() {
        // Every slot gets a blank pane first, so any cell not set below shows filler instead of
        // staying empty.
        inventory.clear();
        ItemStack filler = named(Material.GRAY_STAINED_GLASS_PANE, " ", List.of(), false);
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, filler);
        }
        VerticalDir current = belt.direction();
        // Only the current direction's arrow glows and reads "Current direction". For example,
        // with DOWN set, Up shows "Click to set." without a glint.
        inventory.setItem(VerticalRules.UP_SLOT,
                named(Material.ARROW, "&aUp", List.of("&7The items move toward the top.",
                        current == VerticalDir.UP ? "&eCurrent direction" : "&7Click to set."),
                        current == VerticalDir.UP));
        inventory.setItem(VerticalRules.DOWN_SLOT,
                named(Material.ARROW, "&aDown", List.of("&7The items move toward the bottom.",
                        current == VerticalDir.DOWN ? "&eCurrent direction" : "&7Click to set."),
                        current == VerticalDir.DOWN));
        inventory.setItem(VerticalRules.INFO_SLOT, info());
    }

    private ItemStack info() {
        Optional<VerticalService.Info> info = service.infoOf(belt);
        // Empty info gives a single red line. Otherwise the size picks its noun, e.g. 1 gives "1
        // belt" and 4 gives "4 belts".
        List<String> lore = info.map(shown -> List.of(
                "&7Tower size: &f" + shown.size() + (shown.size() == 1 ? " belt" : " belts"),
                "&7Level: &f" + VerticalIds.roman(shown.level()),
                "&7Items carried: &f" + shown.carried(),
                "&7Direction: &f" + name(shown.direction())))
                .orElse(List.of("&cThis belt is not part of a tower yet."));
        return named(Material.PAPER, "&6Tower", lore, false);
    }

    private static String name(VerticalDir direction) {
        return direction == VerticalDir.UP ? "up" : "down";
    }

    private static ItemStack named(Material material, String name, List<String> lore, boolean glowing) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Without meta the plain stack is returned, with no name or lore.
        if (meta == null) {
            return item;
        }
        meta.displayName(Text.item(name));
        meta.lore(Text.lore(lore));
        // Passing false turns the glint off explicitly, not just leaving the default.
        meta.setEnchantmentGlintOverride(glowing);
        item.setItemMeta(meta);
        return item;
    }
}
