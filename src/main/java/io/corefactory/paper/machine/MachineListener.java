package io.corefactory.paper.machine;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.device.Footprint;
import io.corefactory.core.drill.DrillCatalog;
import io.corefactory.core.oil.Fluid;
import io.corefactory.core.process.Machine;
import io.corefactory.core.process.ProcessCatalog;
import io.corefactory.core.text.Text;
import io.corefactory.core.upgrade.LabLevels;
import io.corefactory.core.water.WaterOrientation;
import io.corefactory.paper.achievement.AchievementTracker;
import io.corefactory.paper.energy.DeviceRegistry;
import io.corefactory.paper.friends.FriendAccess;
import io.corefactory.paper.oil.OilService;

import java.util.Optional;
import java.util.OptionalInt;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Puts machines and drills into the world when their item is placed, upgrades or opens them on a
 * click on their block or one handed over by {@link MachineInteractions}, writes a closing menu's
 * edits to the barrel, and takes them down with their host block.
 *
 * <p>Locked items never get here: the research gate cancels their placement first.
 */
public final class MachineListener implements Listener {

    private final CoreFactoryCore core;
    private final ProcessCatalog processes;
    private final DrillCatalog drills;
    private final MachineStore machines;
    private final DeviceRegistry devices;
    private final AchievementTracker achievements;
    private final OilService oil;
    private final FriendAccess friends;
    /** Set while break events are fired only to ask protection plugins. */
    private boolean breaksHeld;
    /** Set while the top block of a tall machine is offered to protection plugins. */
    private boolean asking;

    public MachineListener(CoreFactoryCore core, ProcessCatalog processes, DrillCatalog drills, MachineStore machines,
                           DeviceRegistry devices, AchievementTracker achievements, OilService oil,
                           FriendAccess friends) {
        this.core = core;
        this.processes = processes;
        this.drills = drills;
        this.machines = machines;
        this.devices = devices;
        this.achievements = achievements;
        this.oil = oil;
        this.friends = friends;
    }

    /** While held, break events are protection questions, not breaks. */
    public void holdBreaks(boolean hold) {
        breaksHeld = hold;
    }

    /** A machine or drill item placed as a block becomes that machine, if its footprint is free. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (asking) {
            return;
        }
        Optional<Machine> machine = core.items().componentId(event.getItemInHand())
                .flatMap(id -> processes.machine(id).or(() -> drills.machine(id)));
        if (machine.isEmpty()) {
            return;
        }
        Player player = event.getPlayer();
        Block block = event.getBlockPlaced();
        String id = machine.get().id();
        int height = Footprint.heightOf(id);
        Block upper = block.getRelative(BlockFace.UP);
        boolean tall = height > 1;
        Fluid gives = drills.drill(id).flatMap(drill -> drill.kind().pumps()).orElse(null);
        if (core.isDisabledWorld(block.getWorld())) {
            event.setCancelled(true);
            player.sendMessage(core.messages().get("disabled-world"));
        } else if (taken(block.getLocation()) || (tall && taken(upper.getLocation()))) {
            refuse(event, "&cA device already stands there.");
        } else if (tall && !upper.getType().isAir()) {
            refuse(event, "&cThis machine is two blocks tall: the block above the spot must be free.");
        } else if (gives != null && oil.wouldMix(block.getLocation(), height, gives)) {
            refuse(event, "&cThis would mix petroleum and diesel in one oil network.");
        } else if (tall && !mayBuild(upper, block, event.getItemInHand(), player)) {
            refuse(event, "&cThis spot is protected.");
        } else {
            machines.place(block.getLocation(), machine.get(), player.getUniqueId(),
                    WaterOrientation.lookFace(player.getLocation().getYaw()).opposite());
            achievements.placed(player, id);
        }
    }

    /**
     * A main-hand right-click on a machine's block is taken as one on its hit box, and the barrel
     * stays shut; a sneaking click with an item held is left to vanilla, as on the hit box.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Player player = event.getPlayer();
        ItemStack held = player.getInventory().getItemInMainHand();
        Optional<PlacedMachine> placed = machines.at(event.getClickedBlock().getLocation());
        if (placed.isEmpty() || (player.isSneaking() && !ItemRefs.isEmpty(held))) {
            return;
        }
        event.setCancelled(true);
        openMenu(placed.get(), player, held);
    }

    /** A closing machine menu writes its last edits to the barrel. */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof MachineMenu menu) {
            menu.push();
        }
    }

    /**
     * A right-click on a machine: an upgrade kit upgrades a processing machine, anything else opens
     * its menu. Only the owner and the owner's friends may do either.
     *
     * @return whether the click was taken
     */
    public boolean openMenu(PlacedMachine placed, Player player, ItemStack held) {
        if (!friends.mayUse(placed.owner(), player.getUniqueId())) {
            player.sendMessage(Text.parse("&cOnly the owner or a friend of the owner can use this machine."));
            return false;
        }
        OptionalInt kit = LabLevels.kitLevel(core.items().componentId(held).orElse(null));
        if (kit.isEmpty() || placed.drill() != null) {
            placed.menu().open(player);
            return true;
        }
        int current = placed.level();
        switch (LabLevels.canUpgrade(current, kit.getAsInt())) {
            case OK -> {
                machines.upgrade(placed, kit.getAsInt());
                if (player.getGameMode() != GameMode.CREATIVE && held.getAmount() <= 1) {
                    player.getInventory().setItemInMainHand(null);
                } else if (player.getGameMode() != GameMode.CREATIVE) {
                    held.setAmount(held.getAmount() - 1);
                }
                player.sendMessage(Text.parse("&aThe machine is now level &f" + LabLevels.numeral(kit.getAsInt()) + "&a."));
            }
            case WRONG_LEVEL -> player.sendMessage(Text.parse("&cThis kit makes level " + kit.getAsInt()
                    + ". The machine is at level " + current + ", so it takes a level " + (current + 1) + " kit."));
            case MAX_LEVEL -> player.sendMessage(Text.parse(
                    "&cThis machine is already at its highest level, " + LabLevels.MAX_LEVEL + "."));
        }
        return true;
    }

    /** Breaking a block of a machine takes the machine down; it drops as itself, not as its host. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (breaksHeld) {
            return;
        }
        Optional<PlacedMachine> placed = machines.at(event.getBlock().getLocation());
        if (placed.isEmpty()) {
            return;
        }
        event.setDropItems(false);
        machines.remove(placed.get(), event.getPlayer().getGameMode() != GameMode.CREATIVE);
        Block host = placed.get().block().getBlock();
        if (!host.equals(event.getBlock())) {
            host.setType(Material.AIR);
        }
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        machines.unloaded(event.getChunk());
    }

    private boolean taken(Location block) {
        return machines.at(block).isPresent() || devices.at(block).isPresent() || oil.at(block).isPresent();
    }

    /** Whether protection plugins let the player place the item at the block. */
    private boolean mayBuild(Block block, Block against, ItemStack item, Player player) {
        ItemStack one = item.clone();
        one.setAmount(1);
        asking = true;
        try {
            BlockPlaceEvent check = new BlockPlaceEvent(block, block.getState(), against, one, player, true,
                    EquipmentSlot.HAND);
            Bukkit.getPluginManager().callEvent(check);
            return !check.isCancelled();
        } finally {
            asking = false;
        }
    }

    private static void refuse(BlockPlaceEvent event, String text) {
        event.setCancelled(true);
        event.getPlayer().sendMessage(Text.parse(text));
    }
}
