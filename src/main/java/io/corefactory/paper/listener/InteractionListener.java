package io.corefactory.paper.listener;

import io.corefactory.api.PlacedTnt;
import io.corefactory.core.CoreFactoryCore;
import io.corefactory.paper.achievement.AchievementTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * The actions a player can take that are not placing, breaking or detonating a charge.
 *
 * <p>Linking two TNT blocks with the fuse linker, and dropping a TNT item.</p>
 */
public final class InteractionListener implements Listener {

    /** The linker's item id in the configuration. */
    public static final String FUSE_LINKER = "fuse_linker";

    private final CoreFactoryCore core;
    private final AchievementTracker achievements;

    /** The first end of a link, picked before the second is clicked. */
    private final Map<UUID, Location> selected = new HashMap<>();

    /**
     * @param core the manager, which owns the links
     * @param achievements the awards it grants
     */
    public InteractionListener(final CoreFactoryCore core, final AchievementTracker achievements) {
        this.core = core;
        this.achievements = achievements;
    }

    /**
     * Picks a TNT block, then a second one to join it to. Shift-click clears every link it has.
     *
     * @param event the block interaction
     */
    @EventHandler(ignoreCancelled = true)
    public void onInteract(final PlayerInteractEvent event) {
        // The event fires once per hand. Taking only the main hand keeps one click from being
        // handled twice.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        // A stack that is not a component gives an empty id, and orElse(null) then makes equals
        // false.
        if (!FUSE_LINKER.equals(core.items().componentId(event.getItem()).orElse(null))) {
            return;
        }
        if (event.getClickedBlock() == null) {
            return;
        }
        final Optional<PlacedTnt> clicked = core.placedAt(event.getClickedBlock().getLocation());
        if (clicked.isEmpty()) {
            return; // the linker only acts on placed TNT
        }
        // The click is cancelled only on placed TNT, so the linker behaves as a plain item
        // anywhere else.
        event.setCancelled(true);

        final Player player = event.getPlayer();
        if (player.isSneaking()) {
            core.unlinkAll(clicked.get());
            // Shift-clicking also clears any first end that was picked but never finished.
            selected.remove(player.getUniqueId());
            player.sendMessage(core.messages().get("link-cleared"));
            return;
        }

        final Location first = selected.get(player.getUniqueId());
        if (first == null) {
            // Only the location is kept, and it is looked up again on the second click. A first
            // end that has been broken in the meantime gives not-placed.
            selected.put(player.getUniqueId(), clicked.get().location());
            player.sendMessage(core.messages().get("link-start"));
            return;
        }

        // The pick is cleared before any check, so a failed link always starts over from a fresh
        // first click.
        selected.remove(player.getUniqueId());
        final Optional<PlacedTnt> other = core.placedAt(first);
        if (other.isEmpty()) {
            player.sendMessage(core.messages().get("not-placed"));
            return;
        }
        final boolean linked = core.link(other.get(), clicked.get());
        player.sendMessage(core.messages().get(linked ? "link-made" : "link-same"));
        if (linked) {
            achievements.linked(player);
        }
    }

    /**
     * Lets a dropped TNT item's mechanic react, and records the throw for achievements.
     *
     * @param event the item being dropped
     */
    @EventHandler(ignoreCancelled = true)
    public void onDrop(final PlayerDropItemEvent event) {
        final Item item = event.getItemDrop();
        final Optional<String> id = core.items().tntId(item.getItemStack());
        if (id.isEmpty()) {
            return;
        }
        // The mechanic runs only when both a definition and a mechanic exist. The throw is still
        // recorded for any stack with a TNT id.
        core.definition(id.get())
                .ifPresent(definition -> core.mechanicOf(definition)
                        .ifPresent(mechanic -> mechanic.onDropped(item, definition, core)));
        achievements.thrown(event.getPlayer(), id.get());
    }
}
