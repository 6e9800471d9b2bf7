/*
 * Enforces research unlocks on Bukkit events. A crafting result, a placed block, or a right-click
 * ignition of a placed charge is refused when its TNT or component id is not unlocked for the
 * player. The player is then told which node gates it. Ids are looked up as TNT first, then as
 * component, and items with neither pass freely. Joining calls research.load for the player, and
 * quitting calls research.forget.
 */
package io.corefactory.paper.research;

import io.corefactory.api.PlacedTnt;
import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.research.ResearchService;

import java.util.List;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Research gates: refuses crafting, placing and lighting of TNT and components
 * the player has not unlocked, and loads research state on join.
 */
public final class ResearchGateListener implements Listener {
    private final CoreFactoryCore core;
    private final ResearchService research;

    public ResearchGateListener(CoreFactoryCore core, ResearchService research) {
        this.core = core;
        this.research = research;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        research.load(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        research.forget(event.getPlayer().getUniqueId());
    }

    /** Stops the workbench from even showing a recipe whose result is gated. */
    @EventHandler
    public void onPrepare(PrepareItemCraftEvent event) {
        ItemStack result = event.getInventory().getResult();
        Optional<Player> player = firstPlayer(event.getViewers());
        // Only the first Player among the viewers is checked. This event fires as the grid
        // changes, so the notice can repeat while a locked recipe is laid out.
        if (result == null || player.isEmpty()) {
            return;
        }
        if (locked(player.get(), result)) {
            // Clearing the result leaves the grid ingredients in place, but nothing can be taken
            // out.
            event.getInventory().setResult(null);
            notice(player.get(), result);
        }
    }

    /** Refuses the craft of a locked result. */
    @EventHandler
    public void onCraft(CraftItemEvent event) {
        // Crafts clicked by anything other than a Player are let through.
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Checks the recipe's result, not the grid slot, so a craft is refused even if the prepare
        // step did not clear it.
        if (locked(player, event.getRecipe().getResult())) {
            event.setCancelled(true);
            notice(player, event.getRecipe().getResult());
        }
    }

    /** Refuses placing a locked item. */
    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        // The hand stack is what is being placed, so placing a locked TNT or component block is
        // refused.
        if (locked(player, event.getItemInHand())) {
            event.setCancelled(true);
            notice(player, event.getItemInHand());
        }
    }

    /** Stops a player from lighting a placed charge they have not unlocked. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onIgnite(PlayerInteractEvent event) {
        // LOW priority runs this before normal-priority handlers. Only a right-click on a block
        // with flint and steel or a fire charge counts as lighting; other ways of igniting are not
        // handled here.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }
        Material held = event.getMaterial();
        if (held != Material.FLINT_AND_STEEL && held != Material.FIRE_CHARGE) {
            return;
        }
        // The check uses the placed charge's TNT id, not the held item. Blocks the core does not
        // know as placed charges pass.
        Optional<PlacedTnt> placed = core.placedAt(event.getClickedBlock().getLocation());
        if (placed.isEmpty()) {
            return;
        }
        String id = placed.get().tntId();
        if (!research.isUnlocked(event.getPlayer().getUniqueId(), id)) {
            event.setCancelled(true);
            notice(event.getPlayer(), id);
        }
    }

    /** Whether this stack is a TNT or component the player has not unlocked. */
    private boolean locked(Player player, ItemStack item) {
        // An item with no TNT or component id is never locked, and neither is a null item.
        return idOf(item).map(id -> !research.isUnlocked(player.getUniqueId(), id)).orElse(false);
    }

    private Optional<String> idOf(ItemStack item) {
        if (item == null) {
            return Optional.empty();
        }
        Optional<String> tnt = core.tntIdOf(item);
        // A TNT id wins over a component id.
        return tnt.isPresent() ? tnt : core.items().componentId(item);
    }

    /** Tells the player which node gates this item. */
    private void notice(Player player, ItemStack item) {
        idOf(item).ifPresent(id -> notice(player, id));
    }

    private void notice(Player player, String id) {
        // If the service reports no gating node for the id, the action is still refused but no
        // message is sent.
        research.nodeFor(player.getUniqueId(), id).ifPresent(node ->
                player.sendMessage(ResearchHints.requires(node)));
    }

    private static Optional<Player> firstPlayer(List<HumanEntity> viewers) {
        // Viewers that are not Player instances are skipped. An empty result makes onPrepare
        // return without checking.
        return viewers.stream().filter(Player.class::isInstance).map(Player.class::cast).findFirst();
    }
}
