package io.corefactory.paper.listener;

import io.corefactory.api.PlacedTnt;
import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.lock.LockRules;
import io.corefactory.core.mechanics.NuclearTnts;
import io.corefactory.paper.lock.TntLocks;

import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Routes right-clicks on placed nuclear TNT into the lock flows before vanilla touches them.
 *
 * <p>Sneaking with an empty hand manages the lock and never primes. Sneaking with a block in
 * hand is the normal place-on-top gesture and is not a lock interaction. A plain click on a
 * bomb whose lock refuses triggers asks for the unlock instead of lighting it.</p>
 *
 * <p>Low-priority handling cancels these clicks before {@link InteractionListener} sees them.</p>
 */
public final class LockListener implements Listener {

    private final CoreFactoryCore core;
    private final TntLocks locks;

    /**
     * @param core the manager, which holds the placed records and the definitions
     * @param locks the flows this listener routes clicks into
     */
    public LockListener(final CoreFactoryCore core, final TntLocks locks) {
        this.core = core;
        this.locks = locks;
    }

    /**
     * Intercepts the gestures that belong to the lock instead of the fuse.
     *
     * @param event the interaction on the block
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onInteract(final PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }
        final Block block = event.getClickedBlock();
        if (block.getType() != Material.TNT) {
            return;
        }
        final Optional<PlacedTnt> placed = core.placedAt(block.getLocation());
        if (placed.isEmpty() || !isNuclear(placed.get())) {
            return; // vanilla and ordinary CoreFactory fuses behave exactly as before
        }
        final Player player = event.getPlayer();
        // Sneaking while holding something falls through to vanilla, so blocks can still be placed
        // on top.
        final boolean manage = player.isSneaking() && mainHandEmpty(player);
        // The unlock prompt comes only from a click without sneaking, on a bomb whose lock refuses
        // triggers.
        final boolean unlock = !player.isSneaking() && LockRules.refusesTriggers(placed.get().lock());
        // Every other click is left uncancelled for the fuse listeners to handle as usual.
        if (!manage && !unlock) {
            return;
        }
        // Both hands' clicks are cancelled, but only the main hand's is routed, so the flow
        // does not run twice.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (manage) {
            locks.manage(player, placed.get());
        } else {
            locks.promptUnlock(player, placed.get());
        }
    }

    private boolean isNuclear(final PlacedTnt placed) {
        // An id with no definition counts as not nuclear, so that bomb skips the lock flows.
        return core.definition(placed.tntId()).map(NuclearTnts::isNuclear).orElse(false);
    }

    /**
     * A block in the main hand is the place-on-top gesture, which must keep placing blocks.
     */
    private static boolean mainHandEmpty(final Player player) {
        final ItemStack item = player.getInventory().getItemInMainHand();
        // A null stack and any air type both count as empty.
        return item == null || item.getType().isAir();
    }
}
