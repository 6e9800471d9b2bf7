package io.corefactory.paper.turret;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.research.ResearchService;
import io.corefactory.core.text.Text;
import io.corefactory.core.turret.Magazine;
import io.corefactory.core.turret.RoundType;
import io.corefactory.core.turret.TurretType;
import io.corefactory.core.turret.TurretUpgrade;
import io.corefactory.paper.device.DevicePart;
import io.corefactory.paper.energy.DeviceRegistry;
import io.corefactory.paper.energy.PlacementRules;
import io.corefactory.paper.friends.FriendAccess;
import io.corefactory.paper.logistics.LogisticsIds;
import io.corefactory.paper.machine.MachineStore;
import io.corefactory.paper.research.ResearchHints;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Routes every turret interaction: placing one, loading it, upgrading it, opening it
 * and breaking it.
 *
 * <p>Placing consumes the item only once the placement has passed {@link PlacementRules}
 * and the protection checks, so a refused placement costs the player nothing.
 *
 * <p>Breaking asks protection plugins about every block of the turret first, then
 * returns the turret's drops.
 */
public final class TurretListener implements Listener {

    private final CoreFactoryCore core;
    private final TurretService service;
    private final DeviceRegistry devices;
    private final MachineStore machines;
    private final ResearchService research;
    private final FriendAccess friends;

    public TurretListener(CoreFactoryCore core, TurretService service, DeviceRegistry devices,
                          MachineStore machines, ResearchService research, FriendAccess friends) {
        this.core = core;
        this.service = service;
        this.devices = devices;
        this.machines = machines;
        this.research = research;
        this.friends = friends;
    }

    // ------------------------------------------------------------- chunk lifecycle

    /** Lets the registry sweep a chunk as it loads. */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        service.registry().sweep(event.getChunk());
    }

    /**
     * Releases the barrel lights in the departing chunk, then forgets the turrets that
     * stood there.
     */
    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        // Lights are released while the chunk's turrets are still registered; unloaded() comes
        // second.
        service.releaseLightsIn(event.getChunk());
        service.registry().unloaded(event.getChunk());
    }

    // ----------------------------------------------------------------------- place

    /**
     * Places a turret against the clicked face.
     *
     * <p>Only a main-hand right click on a block with a turret item counts, and a click
     * on a block that is already a machine is left to that machine. A turret of level 3
     * or higher stands two blocks tall and needs the block above the spot free as well.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Off-hand clicks are dropped here, so one click places at most one turret.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK
                || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        ItemStack held = event.getItem();
        Block clicked = event.getClickedBlock();
        Optional<TurretKind> kind = held == null ? Optional.empty() : kindOf(held);
        if (clicked == null || kind.isEmpty()) {
            return;
        }
        // A click on a machine stays with that machine.
        if (machines.at(clicked.getLocation()).isPresent()) {
            return;
        }

        // Cancelled before any check, so even a refused placement never falls through to the
        // item's vanilla use.
        event.setCancelled(true);
        event.setUseItemInHand(Event.Result.DENY);

        Player player = event.getPlayer();
        // Without a face, the turret goes on top of the clicked block.
        Block target = clicked.getRelative(
                event.getBlockFace() == null ? BlockFace.UP : event.getBlockFace());
        Location spot = target.getLocation();
        // An unstamped item places a level 1 turret.
        int level = TurretIds.levelOf(held);
        // From level 3 on, a turret stands two blocks tall.
        boolean tall = level >= 3;

        // A spot counts as occupied when a turret, a device or a machine holds it.
        boolean occupied = service.registry().at(spot).isPresent()
                || devices.at(spot).isPresent()
                || machines.at(spot).isPresent();
        Optional<PlacementRules.Refusal> refusal = PlacementRules.before(
                core.isDisabledWorld(target.getWorld()),
                target.getType().isAir(),
                occupied,
                research.isUnlocked(player.getUniqueId(), kind.get().itemId()));
        if (refusal.isPresent()) {
            refuse(player, kind.get(), refusal.get());
            return;
        }
        Block upper = target.getRelative(BlockFace.UP);
        // The height check runs only after the general refusals, and before protection is asked.
        if (tall && spaceAbove(upper) == false) {
            player.sendMessage(Text.parse("&cThis turret is two blocks tall at level "
                    + level + ": the block above the spot must be free."));
            return;
        }

        // Protection plugins are asked with a single turret item, about the base block
        // and, for a tall turret, the top block too.
        ItemStack one = held.clone();
        // The clone keeps the real stack untouched while the check is made with a single item.
        one.setAmount(1);
        BlockState replaced = target.getState();
        BlockPlaceEvent check = new BlockPlaceEvent(
                target, replaced, clicked, one, player, true, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(check);
        // The upper block is asked about only for a tall turret, and only once the base block has
        // passed.
        if (check.isCancelled() == false && (tall == false
                || protectedOk(upper, clicked, one, player))) {
            service.place(spot, player.getUniqueId(), player.getLocation().getYaw(),
                    kind.get(), level);
            if (player.getGameMode() != GameMode.CREATIVE) {
                // Creative players keep the item.
                take(player);
            }
            player.swingMainHand();
            return;
        }
        refuse(player, kind.get(), PlacementRules.Refusal.PROTECTED);
    }

    /** Keeps a block from being placed where a turret stands. */
    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // Only a block placed on a turret's own spot is refused.
        if (service.registry().at(event.getBlockPlaced().getLocation()).isEmpty()) {
            return;
        }
        event.setCancelled(true);
        event.getPlayer().sendMessage(Text.parse("&cThat block belongs to a turret."));
    }

    // -------------------------------------------------------------------- feed/open

    /**
     * Loads, upgrades or opens a turret through its interaction entity.
     */
    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        Optional<TurretDevice> found =
                service.registry().byInteraction(event.getRightClicked().getUniqueId());
        if (found.isEmpty()) {
            return;
        }
        Player player = event.getPlayer();
        ItemStack held = player.getInventory().getItemInMainHand();

        // Sneaking with a side-aiming tool leaves the click to that tool.
        if (player.isSneaking()
                && event.getHand() == EquipmentSlot.HAND
                && LogisticsIds.takesSideAim(core.items().componentId(held).orElse(null))) {
            return;
        }

        // Cancelled for every remaining click, including the off-hand ones ignored next.
        event.setCancelled(true);
        // Off-hand clicks are cancelled but otherwise ignored.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        // An energy wire in the hand does nothing here.
        if ("energy_wire".equals(core.items().componentId(held).orElse(null))) {
            return;
        }
        TurretDevice turret = found.get();

        // An upgrade kit is tried before anything else.
        OptionalInt kit = TurretIds.kitLevelOf(core.items().componentId(held).orElse(null));
        // Checked first, so a kit never loads or opens the menu.
        if (kit.isPresent()) {
            upgrade(player, turret, kit.getAsInt(), held);
            return;
        }
        // Rounds load on a plain click, into a machine gun only; anything else opens
        // the menu.
        Optional<RoundType> round = core.items().componentId(held).flatMap(RoundType::ofItem);
        // Sneaking with rounds, or holding rounds at a laser or railgun, opens the menu instead.
        if (round.isPresent()
                && player.isSneaking() == false
                && turret.kind() == TurretKind.MACHINE_GUN) {
            // When use is not allowed, nothing is loaded and no menu opens.
            if (TurretMenu.mayUse(player, turret, friends)) {
                loadHeld(player, turret, round.get());
            }
            return;
        }
        openMenu(player, turret);
    }

    /**
     * Breaks a turret when a player hits its interaction entity.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) {
            return;
        }
        Optional<TurretDevice> turret = turretOf(event.getEntity());
        if (turret.isEmpty()) {
            return;
        }
        // The hit is cancelled even when the break is refused below, so the interaction entity
        // never takes damage.
        event.setCancelled(true);
        breakTurret(turret.get(), player);
    }

    /** The turret an interaction entity belongs to, if any. */
    private Optional<TurretDevice> turretOf(Entity entity) {
        if (!(entity instanceof Interaction)) {
            return Optional.empty();
        }
        return service.registry().byInteraction(entity.getUniqueId());
    }

    /**
     * Applies an upgrade kit under the rules of {@link TurretUpgrade}.
     *
     * @param kitLevel the level the kit makes, from its id
     */
    private void upgrade(Player player, TurretDevice turret, int kitLevel, ItemStack held) {
        if (TurretMenu.mayUse(player, turret, friends) == false) {
            return;
        }
        int current = turret.level();
        TurretType type = turret.kind().type();
        // The space above is only probed when the kit could apply and would make the
        // turret two blocks tall.
        boolean levelOk = TurretUpgrade.canUpgrade(type, current, kitLevel)
                == TurretUpgrade.Reason.OK;
        // When not probed, true is passed, so the second call reports the level problem, or OK,
        // rather than BLOCKED_ABOVE. Example: a one-block turret at level 2 with a level 3 kit is
        // probed; a level 5 kit at level 2 is not.
        boolean spaceAbove = levelOk == false || kitLevel < 3 || turret.height() > 1
                ? true
                : spaceAboveTurret(turret, held, player);
        switch (TurretUpgrade.canUpgrade(type, current, kitLevel, spaceAbove)) {
            case OK -> {
                service.upgrade(turret, kitLevel);
                if (player.getGameMode() != GameMode.CREATIVE) {
                    // One kit is taken only after the upgrade has been applied.
                    take(player);
                }
                player.sendMessage(Text.parse("&aThe turret is now level &f" + kitLevel
                        + "&a" + (turret.height() > 1 ? ", two blocks tall." : ".")));
            }
            case WRONG_LEVEL -> player.sendMessage(Text.parse("&cThis kit makes level "
                    + kitLevel + ". The turret is at level " + current
                    + ", so it takes a level " + (current + 1) + " kit."));
            case MAX_LEVEL -> player.sendMessage(Text.parse(
                    "&cThis turret is already at its highest level, " + type.maxLevel() + "."));
            case BLOCKED_ABOVE -> player.sendMessage(Text.parse("&cNothing can grow above "
                    + "this turret: the block above it must be free."));
            default -> {
            }
        }
    }

    /**
     * Whether the block above the turret is free and protection lets it be taken,
     * asked with the turret's item, or a single kit when the turret has none.
     */
    private boolean spaceAboveTurret(TurretDevice turret, ItemStack kit, Player player) {
        Block anchor = turret.block().getBlock();
        Block upper = anchor.getRelative(BlockFace.UP);
        if (spaceAbove(upper) == false) {
            return false;
        }
        // With no stored turret item, protection is asked with a one-item copy of the kit.
        ItemStack turretItem = service.registry().itemOf(turret).orElseGet(() -> {
            ItemStack fallback = kit.clone();
            fallback.setAmount(1);
            return fallback;
        });
        return protectedOk(upper, anchor, turretItem, player);
    }

    /** Whether a block could host the top of a turret: air, and nothing else claimed. */
    private boolean spaceAbove(Block upper) {
        Location at = upper.getLocation();
        // The block must be air and claimed by no device, machine or turret.
        return upper.getType().isAir()
                && devices.at(at).isEmpty()
                && machines.at(at).isEmpty()
                && service.registry().at(at).isEmpty();
    }

    /** Whether protection plugins let the player place the item at the block. */
    private static boolean protectedOk(
            Block block, Block against, ItemStack item, Player player) {
        BlockPlaceEvent check = new BlockPlaceEvent(
                block, block.getState(), against, item, player, true, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(check);
        return check.isCancelled() == false;
    }

    /** Loads rounds from the held stack, as many as fit. */
    private void loadHeld(Player player, TurretDevice turret, RoundType type) {
        Magazine magazine = turret.magazine();
        // Nothing is taken when there is no room.
        if (magazine.roomFor(type) < 1) {
            // A loaded magazine of another type means wrong type. Otherwise no room means full.
            if (magazine.type() != null && magazine.type() != type) {
                player.sendMessage(Text.parse("&cThis turret holds "
                        + TurretText.roundName(magazine.type()) + " rounds. Eject them "
                        + "first, or load the same type."));
            } else {
                player.sendMessage(Text.parse("&cThe turret is full: "
                        + magazine.capacity() + " rounds."));
            }
            return;
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        // taken is how many the turret accepted, which can be fewer than the stack.
        int taken = service.load(turret, type, held.getAmount());
        // Only what was loaded leaves the hand.
        if (player.getGameMode() != GameMode.CREATIVE) {
            // Example: 64 held and 40 taken leave 24; when the whole stack is taken, the hand is
            // cleared.
            if (held.getAmount() > taken) {
                held.setAmount(held.getAmount() - taken);
            } else {
                player.getInventory().setItemInMainHand(null);
            }
        }
        // The count is read after the load.
        Magazine after = turret.magazine();
        player.sendMessage(Text.parse("&aLoaded &f" + taken + " &arounds. &7Now &f"
                + after.count() + "&7/&f" + after.capacity() + " "
                + TurretText.roundName(type) + "."));
    }

    /** Opens the turret's menu. */
    private void openMenu(Player player, TurretDevice turret) {
        TurretMenu menu = turret.menu(service);
        // Refreshed before opening, so the menu shows the turret's current state.
        menu.refresh();
        player.openInventory(menu.getInventory());
    }

    /**
     * Breaks the turret: asks protection plugins about each of its blocks, removes it,
     * and drops what it returns unless the player is in creative.
     */
    private void breakTurret(TurretDevice turret, Player player) {
        if (TurretMenu.mayUse(player, turret, friends) == false) {
            return;
        }
        Location block = turret.block();
        // One break event per block of the turret; any refusal stops the break.
        for (Location cell : DevicePart.blocksOf(block, turret.height())) {
            BlockBreakEvent event = new BlockBreakEvent(cell.getBlock(), player);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return;
            }
        }
        // The turret may already be gone once the events have run.
        if (service.registry().byId(turret.id()).isEmpty()) {
            return;
        }
        List<ItemStack> drops = service.remove(turret);
        // Creative never spawns drops.
        if (player.getGameMode() != GameMode.CREATIVE && block.getWorld() != null) {
            for (ItemStack item : drops) {
                // Dropped from the block's centre rather than its corner.
                block.getWorld().dropItemNaturally(block.clone().add(0.5, 0.5, 0.5), item);
            }
        }
    }

    // --------------------------------------------------------------------- helpers

    private Optional<TurretKind> kindOf(ItemStack item) {
        return core.items().componentId(item).flatMap(TurretKind::ofItem);
    }

    private void refuse(Player player, TurretKind kind, PlacementRules.Refusal refusal) {
        switch (refusal) {
            case DISABLED_WORLD -> player.sendMessage(core.messages().get("disabled-world"));
            case NOT_AIR -> player.sendMessage(Text.parse(
                    "&cThat spot is taken: the block beside the face you aim at must be air."));
            case OCCUPIED -> player.sendMessage(Text.parse("&cA device already stands there."));
            // With no research node for the item, nothing is said.
            case LOCKED -> research.nodeFor(player.getUniqueId(), kind.itemId())
                    .ifPresent(node -> player.sendMessage(ResearchHints.requires(node)));
            case PROTECTED -> player.sendMessage(Text.parse("&cThis spot is protected."));
            default -> {
            }
        }
    }

    /** Consumes one item from the main hand. */
    private static void take(Player player) {
        ItemStack inHand = player.getInventory().getItemInMainHand();
        // At one item or fewer, the hand is cleared rather than left with an empty stack.
        if (inHand.getAmount() <= 1) {
            player.getInventory().setItemInMainHand(null);
        } else {
            inHand.setAmount(inHand.getAmount() - 1);
        }
    }
}
