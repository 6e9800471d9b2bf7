/*
 * Handles a main-hand right click on a block while holding an item whose component id is one of
 * the energy devices, and leaves clicks on machines to those machines. It targets the cell beside
 * the clicked face, and also the cell above that one when the device is taller than one block. It
 * then checks, in this order, the local rules through PlacementRules, the oil-mixing check for
 * fluid generators, and a BlockPlaceEvent fired for each cell the device fills. Only after all of
 * these pass are the cells cleared and the device registered with the energy service. Outside
 * creative mode one item is then taken from the hand.
 */
package io.corefactory.paper.energy;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.device.Footprint;
import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.core.item.PlaceableItems;
import io.corefactory.core.research.ResearchService;
import io.corefactory.core.text.Text;
import io.corefactory.core.water.WaterOrientation;
import io.corefactory.paper.machine.MachineStore;
import io.corefactory.paper.oil.OilService;
import io.corefactory.paper.research.ResearchHints;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Places pylons, accumulators and generators when a player right clicks a block with one in
 * hand. Whether a placement is allowed is decided by {@link PlacementRules} together with
 * {@link #free}.
 */
public final class EnergyPlacementListener implements Listener {
    private final CoreFactoryCore core;
    private final DeviceRegistry devices;
    private final EnergyService energy;
    private final MachineStore machines;
    private final ResearchService research;
    private final OilService oil;

    public EnergyPlacementListener(
            CoreFactoryCore core,
            DeviceRegistry devices,
            EnergyService energy,
            MachineStore machines,
            ResearchService research,
            OilService oil) {
        this.core = core;
        this.devices = devices;
        this.energy = energy;
        this.machines = machines;
        this.research = research;
        this.oil = oil;
    }

    /**
     * Because ignoreCancelled is set, clicks that another listener has already cancelled never
     * reach this handler.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Off-hand events are skipped, so a single click that fires for both hands places at most
        // one device.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        ItemStack held = event.getItem();
        Block clicked = event.getClickedBlock();
        if (held == null || clicked == null) {
            return;
        }

        // Items that are not components, or whose id is not an energy device, leave the event
        // untouched.
        Optional<String> placed =
                core.items().componentId(held).filter(PlaceableItems.ENERGY_DEVICES::contains);
        if (placed.isEmpty()) {
            return;
        }

        // A click on a machine is left to the machine; sneaking only suppresses the item use.
        if (machines.at(clicked.getLocation()).isPresent()) {
            if (event.getPlayer().isSneaking()) {
                event.setCancelled(true);
                event.setUseItemInHand(Event.Result.DENY);
            }
            return;
        }

        // The vanilla use is cancelled before any check runs, so a refused placement still neither
        // uses the item nor interacts with the block.
        event.setCancelled(true);
        event.setUseItemInHand(Event.Result.DENY);

        Player player = event.getPlayer();
        // When there is no face, the device goes on top of the clicked block.
        Block target = clicked.getRelative(event.getBlockFace() == null ? BlockFace.UP : event.getBlockFace());
        Block upper = target.getRelative(BlockFace.UP);
        Location place = target.getLocation();

        Optional<GeneratorKind> generator = GeneratorIds.kindOf(placed.get());
        boolean nuclear = generator.filter(GeneratorKind.NUCLEAR::equals).isPresent();
        boolean towering = Footprint.heightOf(placed.get()) > 1;
        // The target cell accepts a replaceable non-liquid block only for a tall device, while the
        // upper cell always accepts one. For example, a single-block pylon aimed at a replaceable
        // block is refused as not air, but a tall device aimed at the same block may pass.
        boolean open = free(target, nuclear, towering) && (!towering || free(upper, nuclear, true));
        // This looks at registered devices and machines rather than block types, so it catches
        // devices whose cells read as air.
        boolean occupied = devices.at(place).isPresent()
                || machines.at(place).isPresent()
                || (towering && (devices.at(upper.getLocation()).isPresent()
                                || machines.at(upper.getLocation()).isPresent()));
        boolean unlocked = research.isUnlocked(player.getUniqueId(), placed.get());
        Optional<PlacementRules.Refusal> refusal = PlacementRules.before(
                core.isDisabledWorld(target.getWorld()), open, occupied, unlocked);

        // The local checks run before any protection event is fired.
        if (refusal.isPresent()) {
            refuse(player, refusal.get(), placed.get());
            return;
        }
        // The check runs only for generators whose kind has a fluid; wouldMix is asked about the
        // target location.
        if (generator.filter(kind -> kind.fluid().isPresent()).isPresent()
                && oil.wouldMix(place)) {
            player.sendMessage(
                    Text.parse("&cThis would mix petroleum and diesel in one oil network."));
            return;
        }

        // Each block the device fills is offered to protection plugins; a veto on either one
        // stops the whole placement.
        ItemStack one = held.clone();
        one.setAmount(1);
        BlockPlaceEvent check =
                new BlockPlaceEvent(target, target.getState(), clicked, one, player, true, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(check);
        if (check.isCancelled()) {
            refuse(player, PlacementRules.Refusal.PROTECTED, placed.get());
            return;
        }
        if (towering) {
            BlockPlaceEvent upperCheck =
                    new BlockPlaceEvent(upper, upper.getState(), clicked, one, player, true, EquipmentSlot.HAND);
            Bukkit.getPluginManager().callEvent(upperCheck);
            if (upperCheck.isCancelled()) {
                refuse(player, PlacementRules.Refusal.PROTECTED, placed.get());
                return;
            }
            // Cells are cleared only after every veto has passed, so a refused placement leaves
            // the blocks as they were.
            clearCover(upper);
        }
        clearCover(target);

        // Any id that is neither a generator nor prefixed "pylon_" falls through to an
        // accumulator, at level 1 when no "accumulator_" level can be read.
        Optional<Integer> pylonLevel = EnergyLevels.levelOf(placed.get(), "pylon_");
        if (generator.isPresent()) {
            // The generator's front faces back towards the player who placed it.
            energy.addGenerator(
                    place, generator.get(), WaterOrientation.lookFace(player.getLocation().getYaw()).opposite());
        } else if (pylonLevel.isPresent()) {
            energy.addPylon(place, pylonLevel.get());
        } else {
            energy.addAccumulator(place, EnergyLevels.levelOf(placed.get(), "accumulator_").orElse(1));
        }
        if (player.getGameMode() != GameMode.CREATIVE) {
            take(player);
        }
        player.swingMainHand();
    }

    /**
     * LOCKED sends a hint only when nodeFor finds a research node; otherwise the player gets no
     * message.
     */
    private void refuse(Player player, PlacementRules.Refusal refusal, String component) {
        switch (refusal) {
            case DISABLED_WORLD -> player.sendMessage(core.messages().get("disabled-world"));
            case NOT_AIR -> player.sendMessage(Text.parse(
                    "&cThat spot is taken: the blocks the device fills must be free, air or water for a nuclear generator."));
            case OCCUPIED -> player.sendMessage(Text.parse("&cA device already stands there."));
            case LOCKED -> research.nodeFor(player.getUniqueId(), component).ifPresent(
                    node -> player.sendMessage(ResearchHints.requires(node)));
            case PROTECTED -> player.sendMessage(Text.parse("&cThis spot is protected."));
        }
    }

    /**
     * Whether a block the device fills is free: air, water for a nuclear generator, or, for a
     * device taller than one block, a replaceable block that is not a liquid.
     */
    private static boolean free(Block block, boolean nuclear, boolean upper) {
        Material type = block.getType();
        // Water counts as free only for a nuclear generator; lava and every other non-air block
        // fall through to the replaceable test.
        if (type.isAir() || (nuclear && type == Material.WATER)) {
            return true;
        }
        return upper && Tag.REPLACEABLE.isTagged(type) && !block.isLiquid();
    }

    /** Clears replaceable furnishing on a cell the device is about to fill. */
    private static void clearCover(Block block) {
        // Air and liquids are left in place, so water kept under a nuclear generator survives;
        // passing false skips physics, so neighbouring blocks do not react to the change.
        if (!block.getType().isAir() && !block.isLiquid()) {
            block.setType(Material.AIR, false);
        }
    }

    private static void take(Player player) {
        ItemStack inHand = player.getInventory().getItemInMainHand();
        // This reads the main hand at the time of the call: a stack of one or fewer empties the
        // slot, and a larger stack shrinks by one.
        if (inHand.getAmount() <= 1) {
            player.getInventory().setItemInMainHand(null);
        } else {
            inHand.setAmount(inHand.getAmount() - 1);
        }
    }
}
