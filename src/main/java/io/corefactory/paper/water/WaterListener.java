/*
 * Turns player clicks and hits on water parts into placement, upgrade, menu and removal calls on
 * the water service, and passes chunk load and unload straight through to it. A part is placed
 * either by right-clicking a block or by right-clicking an existing part, which extends through
 * the face the player looks from. Both routes meet in place(), which runs its checks in a fixed
 * order before consuming one item. Protection plugins are asked by firing a synthetic
 * BlockPlaceEvent or BlockBreakEvent and honouring a cancel. A hit removes the part and drops its
 * items outside creative mode.
 */
package io.corefactory.paper.water;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.energy.Pos;
import io.corefactory.core.research.ResearchService;
import io.corefactory.core.text.Text;
import io.corefactory.core.water.Face;
import io.corefactory.core.water.PumpFuel;
import io.corefactory.core.water.PumpLevels;
import io.corefactory.core.water.WaterOrientation;
import io.corefactory.core.water.WaterPart;
import io.corefactory.paper.energy.DeviceRegistry;
import io.corefactory.paper.friends.FriendAccess;
import io.corefactory.paper.machine.ItemRefs;
import io.corefactory.paper.machine.MachineStore;
import io.corefactory.paper.oil.OilService;

import java.util.Optional;
import java.util.OptionalInt;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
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
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Places, upgrades, opens and breaks the water parts, and forwards chunk load and unload. */
public final class WaterListener implements Listener {
    private final CoreFactoryCore core;
    private final WaterService water;
    private final OilService oil;
    private final MachineStore machines;
    private final DeviceRegistry devices;
    private final ResearchService research;
    private final FriendAccess friends;
    private final ItemRefs refs;

    public WaterListener(CoreFactoryCore core, WaterService water, OilService oil, MachineStore machines,
                         DeviceRegistry devices, ResearchService research, FriendAccess friends) {
        this.core = core;
        this.water = water;
        this.oil = oil;
        this.machines = machines;
        this.devices = devices;
        this.research = research;
        this.friends = friends;
        // One ItemRefs serves the listener for its whole life and is handed to every pump menu it
        // opens, which uses it to tell fuel items apart.
        this.refs = new ItemRefs(core);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Block clicked = event.getClickedBlock();
        Optional<WaterPart> part = partOf(event.getItem());
        if (event.getHand() != EquipmentSlot.HAND || event.getAction() != Action.RIGHT_CLICK_BLOCK
                || clicked == null || part.isEmpty() || machines.at(clicked.getLocation()).isPresent()) {
            // Clicks on a machine are not placements.
            return;
        }
        // Both the block use and the held item's use are denied, so only the water part's own
        // placement happens for this click.
        event.setCancelled(true);
        event.setUseItemInHand(Event.Result.DENY);
        // Without a face the part goes on top of the clicked block; the clicked block is passed on
        // as the one placed against.
        BlockFace face = event.getBlockFace() == null ? BlockFace.UP : event.getBlockFace();
        place(event.getPlayer(), clicked.getRelative(face).getLocation(), clicked, event.getItem(), part.get());
    }

    /** A kit upgrades a pump, a water part extends through the aimed face, anything else opens a pump. */
    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // Only an Interaction entity whose stored id still resolves to a live device counts; any
        // other entity's click is left to other handlers.
        Optional<WaterDevice> device = deviceOf(event.getRightClicked());
        if (device.isEmpty()) {
            return;
        }
        // Cancelling before the hand check means the off-hand copy of the same click is swallowed
        // too, and does nothing.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Player player = event.getPlayer();
        ItemStack held = player.getInventory().getItemInMainHand();
        WaterDevice target = device.get();
        OptionalInt kit = PumpLevels.kitLevel(core.items().componentId(held).orElse(null));
        Optional<WaterPart> part = partOf(held);
        if (part.isPresent()) {
            Location block = water.location(target);
            Location eye = player.getEyeLocation();
            // The offset from the device block's centre to the player's eye decides the face, and
            // the new part goes one step from the device through it.
            Face aim = WaterOrientation.dominantFace(eye.getX() - (block.getX() + 0.5),
                    eye.getY() - (block.getY() + 0.5), eye.getZ() - (block.getZ() + 0.5));
            Pos next = aim.step(target.pos());
            // The device's own block is passed as the block placed against, for the protection
            // check.
            place(player, new Location(block.getWorld(), next.x(), next.y(), next.z()), block.getBlock(), held,
                    part.get());
        } else if (target.part() != WaterPart.PUMP) {
            return;
        } else if (!friends.mayUse(target.owner(), player.getUniqueId())) {
            say(player, "&cOnly the owner or a friend of the owner can use this pump.");
        } else if (kit.isPresent()) {
            // A held kit always upgrades rather than opens the menu; upgrade() decides whether the
            // level step is allowed.
            upgrade(player, target, kit.getAsInt());
        } else {
            water.openMenu(player, target, refs);
        }
    }

    /** Hitting a water part breaks it, unless the player holds a water part. */
    @EventHandler
    public void onDamage(EntityDamageByEntityEvent event) {
        // Damage from anything but a player is not touched.
        if (!(event.getDamager() instanceof Player player)) {
            return;
        }
        Optional<WaterDevice> device = deviceOf(event.getEntity());
        if (device.isEmpty()) {
            return;
        }
        // The Interaction entity never takes the damage; holding a water part makes the hit do
        // nothing, so building next to parts does not break them.
        event.setCancelled(true);
        if (partOf(player.getInventory().getItemInMainHand()).isPresent()) {
            return;
        }
        Location block = water.location(device.get());
        // The synthetic break event lets protection plugins veto the removal; if any cancels it
        // the part stays.
        BlockBreakEvent check = new BlockBreakEvent(block.getBlock(), player);
        Bukkit.getPluginManager().callEvent(check);
        if (check.isCancelled()) {
            return;
        }
        // The service removes the device and returns its drops, which land at the block's centre;
        // in creative they are discarded.
        for (ItemStack item : water.remove(device.get())) {
            if (player.getGameMode() != GameMode.CREATIVE && block.getWorld() != null) {
                block.getWorld().dropItemNaturally(block.clone().add(0.5, 0.5, 0.5), item);
            }
        }
    }

    /** A closing pump menu hands its fuel to the pump and the rest back to the player. */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Only pump menus are handled here; closeMenu takes care of the fuel left in the slot.
        if (event.getInventory().getHolder() instanceof WaterPumpMenu menu && event.getPlayer() instanceof Player player) {
            water.closeMenu(menu, player);
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        water.onChunkLoad(event.getChunk());
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        water.onChunkUnload(event.getChunk());
    }

    /** Validate, consume and place one water part at {@code target}; a pump keeps its item's level. */
    private void place(Player player, Location target, Block against, ItemStack held, WaterPart part) {
        // The level is read from the held item before any check; parts other than pumps are always
        // level 1.
        int level = part == WaterPart.PUMP ? WaterEntities.levelOf(held) : 1;
        // A target with no world ends silently, and the item is kept.
        if (target.getWorld() == null) {
            return;
        }
        if (core.isDisabledWorld(target.getWorld())) {
            player.sendMessage(core.messages().get("disabled-world"));
        } else if (!research.isUnlocked(player.getUniqueId(), part.componentId())) {
            say(player, "&cResearch is needed for this item.");
        } else if (!target.getBlock().getType().isAir()
                && (part != WaterPart.PUMP || target.getBlock().getType() != Material.WATER)) {
            // Reached when the target is not air and is not water holding a pump; pipes and other
            // parts never go into water.
            say(player, "&cWater parts go on air; a pump also goes in water.");
        } else if (water.at(target).isPresent() || oil.at(target).isPresent() || machines.at(target).isPresent()
                || devices.at(target).isPresent()) {
            say(player, "&cAnother device already stands there.");
        } else if (PumpLevels.height(level) > 1 && !water.spaceAbove(target)) {
            say(player, "&cThis pump is two blocks tall: the block above the spot must be free.");
        } else if (PumpFuel.drawsFluid(level) && oil.wouldMix(target, PumpLevels.height(level), null)) {
            say(player, "&cThis would mix petroleum and diesel in one oil network.");
        } else if (!mayBuild(player, target.getBlock(), against, held)) {
            say(player, "&cThis spot is protected.");
        } else {
            // Pipes have no facing; any other part takes its input face from the player's yaw.
            Face face = part == WaterPart.PIPE ? null : WaterOrientation.inputFromLook(player.getLocation().getYaw());
            water.place(target, part, player.getUniqueId(), face, null, level);
            // The item is taken only after the part is placed, and never in creative.
            if (player.getGameMode() != GameMode.CREATIVE) {
                take(player);
            }
            player.swingMainHand();
        }
    }

    /** Fits a kit under {@link PumpLevels}: one level at a time, room above a pump that grows tall. */
    private void upgrade(Player player, WaterDevice pump, int kit) {
        // An empty result means the kit does not fit this level, and PumpLevels gives the reason
        // shown.
        OptionalInt next = PumpLevels.upgrade(pump.level(), kit);
        Location block = water.location(pump);
        if (next.isEmpty()) {
            say(player, "&c" + PumpLevels.refusal(pump.level(), kit));
        } else if (PumpLevels.height(kit) > PumpLevels.height(pump.level()) && !water.spaceAbove(block)) {
            say(player, "&cThis pump is two blocks tall at level " + kit + ": the block above it must be free.");
        } else if (PumpFuel.drawsFluid(kit) && oil.wouldMix(block, PumpLevels.height(kit), null)) {
            say(player, "&cThis would mix petroleum and diesel in one oil network.");
        } else {
            // The kit is consumed only once the service has upgraded the pump.
            water.upgrade(pump, kit);
            if (player.getGameMode() != GameMode.CREATIVE) {
                take(player);
            }
            say(player, "&aThe pump is now level &f" + kit + "&a.");
        }
    }

    private static boolean mayBuild(Player player, Block block, Block against, ItemStack held) {
        // A single-item copy is shown to protection listeners, so the player's real stack is not
        // touched by the check.
        ItemStack one = held.clone();
        one.setAmount(1);
        // The build flag is passed as true, leaving the decision to whichever listener cancels.
        BlockPlaceEvent check = new BlockPlaceEvent(block, block.getState(), against, one, player, true,
                EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(check);
        return !check.isCancelled();
    }

    private Optional<WaterPart> partOf(ItemStack item) {
        return core.items().componentId(item).flatMap(WaterPart::ofComponent);
    }

    private Optional<WaterDevice> deviceOf(Entity entity) {
        if (!(entity instanceof Interaction)) {
            return Optional.empty();
        }
        // A stale stored id that no longer resolves gives empty, so the entity is treated like any
        // other.
        return WaterEntities.deviceOf(entity).flatMap(water::byId);
    }

    private static void take(Player player) {
        ItemStack inHand = player.getInventory().getItemInMainHand();
        // A last item clears the hand instead of leaving a zero-sized stack.
        if (inHand.getAmount() <= 1) {
            player.getInventory().setItemInMainHand(null);
        } else {
            inHand.setAmount(inHand.getAmount() - 1);
        }
    }

    private static void say(Player player, String text) {
        player.sendMessage(Text.parse(text));
    }
}
