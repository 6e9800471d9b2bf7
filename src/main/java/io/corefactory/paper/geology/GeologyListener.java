/*
 * Keeps each chunk's ore registry in step with the world and pays out ore when deposit blocks
 * break. Placing an ore item lays its host block and records it in the chunk registry. Breaking a
 * registered block cancels the vanilla break, clears the block and drops ore or component items.
 * Breaking an unregistered host block takes two steps: planPatchBreak finds the deposit and parks
 * a pending patch, then givePatchOre, at monitor priority, takes one unit from the deposit and
 * pays it. Host blocks placed, pushed or dispensed onto a patch are recorded as exclusions, and
 * explosions drop registry entries.
 */
package io.corefactory.paper.geology;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.deposit.Deposit;
import io.corefactory.core.deposit.DepositSettings;
import io.corefactory.core.deposit.DepositStore;
import io.corefactory.core.deposit.PatchBlocks;
import io.corefactory.core.engine.Visuals;
import io.corefactory.core.geology.DepositVolumes;
import io.corefactory.core.geology.GeologyRegistry;
import io.corefactory.core.geology.OreDefinition;
import io.corefactory.core.geology.Placement;
import io.corefactory.core.text.Text;
import io.corefactory.paper.achievement.AchievementTracker;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Directional;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.ItemStack;

/** Places, mines and protects the ore blocks that make up mined deposits. */
public final class GeologyListener implements Listener {

    private static final Logger LOG = Logger.getLogger(GeologyListener.class.getName());

    private final CoreFactoryCore core;
    /**
     * Ore indexes from this worker's service are the same indexes stored in chunk registries, so
     * host(i) and ore(i) refer to one ore.
     */
    private final GeologyWorker worker;
    private final DepositStore deposits;
    private final DepositSettings settings;
    private final AchievementTracker achievements;
    private final Visuals visuals;

    /** The host material of every ore that has one. */
    private final Set<Material> hosts;
    /** Ores by id, the first definition winning. */
    private final Map<String, OreDefinition> oreById;

    public GeologyListener(CoreFactoryCore core,
                    GeologyWorker worker, DepositStore deposits, DepositSettings settings,
                    AchievementTracker achievements, Visuals visuals) {
        this.core = core;
        this.worker = worker;
        this.deposits = deposits;
        this.settings = settings;
        this.achievements = achievements;
        this.visuals = visuals;
        // Ores whose host does not resolve to a block get a null host from the worker and are left
        // out, so this set only holds placeable materials.
        this.hosts = EnumSet.noneOf(Material.class);
        Map<String, OreDefinition> byId = new HashMap<>();
        List<OreDefinition> ores = worker.service().ores();
        for (int i = 0; i < ores.size(); i++) {
            Material host = worker.host(i);
            if (host != null) {
                hosts.add(host);
            }
            byId.putIfAbsent(ores.get(i).id(), ores.get(i));
        }
        this.oreById = byId;
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // Only items the core recognises as ore items go further; any other placement is handled
        // by onHostPlace alone.
        Optional<String> oreId = core.oreIdOf(event.getItemInHand());
        if (oreId.isEmpty()) {
            return;
        }
        Block block = event.getBlock();
        // A negative index means the id is not among the service's ores; that case and a missing
        // host both cancel the placement.
        int index = worker.service().indexOf(oreId.get());
        Material host = index < 0 ? null : worker.host(index);
        if (host == null) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(core.messages().get("unknown-id", "id", oreId.get()));
            return;
        }
        // The bounds come from OreDefinition, and both ends are inclusive.
        if (block.getY() < OreDefinition.MIN_Y || block.getY() > OreDefinition.MAX_Y) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(Text.parse("&cOres can only be placed from y -64 to y 959."));
            return;
        }
        // The host is set without physics, so the placed block does not trigger neighbour updates.
        if (block.getType() != host) {
            block.setType(host, false);
        }
        Chunk chunk = block.getChunk();
        int x = block.getX(), y = block.getY(), z = block.getZ();
        int[] registry = OreChunks.registry(chunk);
        // Removing before merging means a position already in the registry ends up with exactly
        // one entry, pointing at the new ore index.
        registry = GeologyRegistry.remove(registry, x, y, z);
        registry = GeologyRegistry.merge(registry, List.of(new Placement(x, y, z, index)));
        OreChunks.storeRegistry(chunk, registry);

        // A placed petroleum block replaces any deposit volume recorded at its position.
        if (oreId.get().equals(DepositGenerator.OIL_ORE)) {
            int[] volumes = OreChunks.volumes(chunk);
            volumes = DepositVolumes.remove(volumes, x, y, z);
            OreChunks.storeVolumes(chunk, volumes);
        }
    }

    /**
     * This runs for every placement, ore items included; excludeSite ignores materials that are
     * not ore hosts.
     */
    @EventHandler(ignoreCancelled = true)
    public void onHostPlace(BlockPlaceEvent event) {
        Block block = event.getBlock();
        excludeSite(block, block.getType());
    }

    @EventHandler(ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // The listed blocks are still at their old positions, so the type read here is the
        // material that is about to move.
        for (Block moved : event.getBlocks()) {
            if (!hosts.contains(moved.getType())) {
                continue;
            }
            // Each pushed host block lands one step along the push direction.
            excludeSite(moved.getRelative(event.getDirection()), moved.getType());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        for (Block moved : event.getBlocks()) {
            if (!hosts.contains(moved.getType())) {
                continue;
            }
            // Retracted blocks get the same one-step shift along the event's direction.
            excludeSite(moved.getRelative(event.getDirection()), moved.getType());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent event) {
        Material material = event.getItem().getType();
        if (!hosts.contains(material)) {
            return;
        }
        // A dispensed block goes into the empty block the dispenser faces.
        if (!(event.getBlock().getBlockData() instanceof Directional facing)) {
            return;
        }
        Block target = event.getBlock().getRelative(facing.getFacing());
        // Only an empty target is recorded, because that is the only case where the dispensed
        // block can land there.
        if (target.isEmpty()) {
            excludeSite(target, material);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Clear any patch left over from an earlier break.
        pending = null;
        Block block = event.getBlock();
        Chunk chunk = block.getChunk();
        int x = block.getX(), y = block.getY(), z = block.getZ();
        int[] registry = OreChunks.registry(chunk);
        int index = GeologyRegistry.oreIndex(registry, x, y, z);
        if (index < 0) {
            planPatchBreak(event, block);
            return;
        }
        // The registry says this position holds an ore, but the block is no longer that ore's
        // host. The entry is dropped and the vanilla break goes ahead untouched.
        if (!worker.hostMatches(index, block.getType())) {
            // The world changed underneath the registry: drop the stale entry.
            OreChunks.storeRegistry(chunk, GeologyRegistry.remove(registry, x, y, z));
            return;
        }
        OreDefinition ore = worker.service().ore(index);
        // The break is cancelled and the block set to air by hand, so vanilla drops never appear.
        // Because givePatchOre ignores cancelled events, it does not fire for registry ores.
        event.setCancelled(true);
        block.setType(Material.AIR, false);
        OreChunks.storeRegistry(chunk, GeologyRegistry.remove(registry, x, y, z));
        if (!ore.fluid()) {
            Optional<ItemStack> oreItem = silkTouch(event.getPlayer())
                    ? core.createOreItem(ore.id(), 1)
                    : Optional.empty();
            if (oreItem.isPresent()) {
                block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), oreItem.get());
            } else {
                // The upper bound of nextInt is exclusive, hence the +1. For example, dropMin 1
                // and dropMax 3 call nextInt(1, 4), which yields 1, 2 or 3. This requires dropMin
                // to be no greater than dropMax.
                int amount = ThreadLocalRandom.current().nextInt(ore.dropMin(), ore.dropMax() + 1);
                worker.dropFor(block, ore, amount);
            }
        }
        visuals.play("ore_break", block.getLocation().add(0.5, 0.5, 0.5), 1.0);
        achievements.mined(event.getPlayer(), ore.id());
    }

    /** A patch break found by {@link #planPatchBreak}, waiting to be paid. */
    private record PendingPatch(BlockBreakEvent event, long deposit, OreDefinition ore) {}

    /**
     * This holds at most one plan at a time. It is set at normal priority and consumed at monitor
     * priority within the same break event's dispatch.
     */
    private PendingPatch pending;

    /**
     * Decides whether a broken host block is part of a deposit patch and, when it is, suppresses the
     * vanilla drop and leaves the payout to {@link #givePatchOre}. Blocks recorded in
     * {@link PatchExclusions} are not paid.
     */
    private void planPatchBreak(BlockBreakEvent event, Block block) {
        Material material = block.getType();
        if (!hosts.contains(material)) {
            return;
        }
        Chunk chunk = block.getChunk();
        int x = block.getX(), y = block.getY(), z = block.getZ();
        // Coordinates that pack to a negative key cannot be looked up in PatchExclusions, so such
        // blocks are never treated as patch blocks.
        if (PatchExclusions.pack(x, y, z) < 0) {
            return;
        }
        List<Deposit> found;
        try {
            // The search reaches out by the largest deposit radius, so any deposit whose area
            // could cover this column is among the results.
            found = deposits.overlapping(block.getWorld().getName(), x, z, settings.maxRadius());
        } catch (RuntimeException e) {
            LOG.warning("Could not search the deposits at " + x + " " + y + " " + z + ": " + e.getMessage());
            return;
        }
        Optional<Deposit> site = PatchBlocks.siteOf(
                found, oreById::get, material.name(), x, y, z, settings.oreBlockDensity());
        // The exclusion check comes after siteOf, so only blocks that would otherwise pay are
        // checked against the chunk's exclusion list.
        if (site.isEmpty() || PatchExclusions.contains(chunk, x, y, z)) {
            return;
        }
        // The vanilla drop is replaced by the deposit's component in givePatchOre.
        event.setDropItems(false);
        // The ore comes from oreById, which uses the same first-definition-wins rule as siteOf's
        // lookup.
        pending = new PendingPatch(event, site.get().id(), oreById.get(site.get().ore()));
    }

    /** Pays out a planned patch break once the break has gone through. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void givePatchOre(BlockBreakEvent event) {
        PendingPatch patch = pending;
        // The identity check ties the plan to this exact event object, so a leftover plan from
        // another break is ignored.
        if (patch == null || patch.event() != event) {
            return;
        }
        pending = null;
        // Fluid ores still had their vanilla drop suppressed in planPatchBreak, but they pay
        // nothing here.
        if (patch.ore().fluid()) {
            return;
        }
        Optional<ItemStack> item = core.createComponentItem(patch.ore().drop(), 1);
        if (item.isEmpty()) {
            return;
        }
        long taken;
        try {
            // One unit is taken per broken block. A result of zero or less means the deposit gave
            // nothing, and no item is handed out.
            taken = deposits.take(patch.deposit(), 1L);
        } catch (RuntimeException e) {
            LOG.warning("Could not take from deposit " + patch.deposit() + ": " + e.getMessage());
            return;
        }
        if (taken <= 0) {
            return;
        }
        Player player = event.getPlayer();
        // addItem returns whatever did not fit, and each leftover stack is dropped at the player's
        // feet instead.
        for (ItemStack left : player.getInventory().addItem(item.get()).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
        visuals.play("ore_break", event.getBlock().getLocation().add(0.5, 0.5, 0.5), 1.0);
        achievements.mined(player, patch.ore().id());
    }

    /**
     * Records a host block placed or moved onto a deposit patch in {@link PatchExclusions}, so
     * breaking it never pays out of the deposit.
     */
    private void excludeSite(Block block, Material material) {
        if (!hosts.contains(material)) {
            return;
        }
        int x = block.getX(), y = block.getY(), z = block.getZ();
        // As in planPatchBreak, a negative packed key means the position cannot be recorded.
        if (PatchExclusions.pack(x, y, z) < 0) {
            return;
        }
        boolean site;
        try {
            site = PatchBlocks.siteOf(deposits.overlapping(block.getWorld().getName(), x, z, settings.maxRadius()),
                    oreById::get, material.name(), x, y, z, settings.oreBlockDensity()).isPresent();
        } catch (RuntimeException e) {
            // When the search fails, exclude the block to be safe.
            LOG.warning("Could not search the deposits at " + x + " " + y + " " + z + ": " + e.getMessage());
            // A failed search counts as a site, so a block that cannot be checked is excluded and
            // will never be paid from a deposit.
            site = true;
        }
        if (site) {
            PatchExclusions.add(block.getChunk(), x, y, z);
        }
    }

    private static boolean silkTouch(Player player) {
        ItemStack tool = player.getInventory().getItemInMainHand();
        // Any silk touch level counts, whatever its value.
        return tool != null && tool.getEnchantmentLevel(Enchantment.SILK_TOUCH) > 0;
    }

    /**
     * At monitor priority with ignoreCancelled, only explosions that actually go ahead remove
     * entries.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        forget(event.blockList());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        forget(event.blockList());
    }

    /** Removes the registry entries of blocks destroyed by an explosion. */
    private static void forget(List<Block> destroyed) {
        for (Block block : destroyed) {
            Chunk chunk = block.getChunk();
            int[] registry = OreChunks.registry(chunk);
            // A chunk with no registry has nothing to forget.
            if (registry == null) {
                continue;
            }
            int[] after = GeologyRegistry.remove(registry, block.getX(), block.getY(), block.getZ());
            // The registry is written back only when remove returns a different array, so chunks
            // where nothing matched are not rewritten.
            if (after != registry) {
                OreChunks.storeRegistry(chunk, after);
            }
        }
    }
}
