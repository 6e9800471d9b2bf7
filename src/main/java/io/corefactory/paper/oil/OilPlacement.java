/*
 * Applies the placement rules shared by block clicks and device-extension clicks. place runs its
 * checks in a fixed order: the world is loaded and not disabled, the research is unlocked, the
 * target is plain air, no oil, water, machine or registered device stands there, the tube would
 * not mix petroleum and diesel, and a simulated BlockPlaceEvent is not cancelled. It stops at the
 * first failure with a message and returns false. Only after all checks pass does it compute the
 * {input, output} faces, have OilService place the part, take one item outside creative, and swing
 * the hand.
 */
package io.corefactory.paper.oil;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.oil.OilPart;
import io.corefactory.core.research.ResearchService;
import io.corefactory.core.text.Text;
import io.corefactory.core.water.Face;
import io.corefactory.core.water.WaterOrientation;
import io.corefactory.paper.energy.DeviceRegistry;
import io.corefactory.paper.machine.MachineStore;
import io.corefactory.paper.water.WaterService;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Shared placement rules for the oil parts (right-click and aim-extend). */
final class OilPlacement {
    private final CoreFactoryCore core;
    private final OilService service;
    private final WaterService water;
    private final MachineStore machines;
    private final DeviceRegistry devices;
    private final ResearchService research;

    OilPlacement(
            CoreFactoryCore core,
            OilService service,
            WaterService water,
            MachineStore machines,
            DeviceRegistry devices,
            ResearchService research) {
        this.core = core;
        this.service = service;
        this.water = water;
        this.machines = machines;
        this.devices = devices;
        this.research = research;
    }

    /** Validate, consume, and place one oil part at {@code target}. */
    boolean place(
            Player player, Location target, Location against, Face clickedFace, ItemStack held, OilPart part) {
        World world = target.getWorld();
        if (world == null) {
            return false;
        }
        if (core.isDisabledWorld(world)) {
            player.sendMessage(core.messages().get("disabled-world"));
            return false;
        }
        if (!research.isUnlocked(player.getUniqueId(), part.componentId())) {
            say(player, "&cResearch is needed for this item.");
            return false;
        }
        // Only the three air materials pass, so water, plants and every other block are refused.
        if (!onAir(target.getBlock().getType())) {
            say(player, "&cOil tubes go on air.");
            return false;
        }
        // One position may hold only one device of any of the four kinds.
        boolean occupied = service.at(target).isPresent()
                || water.at(target).isPresent()
                || machines.at(target).isPresent()
                || devices.at(target).isPresent();
        if (occupied) {
            say(player, "&cAnother device already stands there.");
            return false;
        }
        if (service.wouldMixTube(target)) {
            say(player, "&cPetroleum and diesel cannot share a pipe.");
            return false;
        }
        Block block = target.getBlock();
        // The clone, set to an amount of 1, lets the event report a single item without changing
        // the player's stack.
        ItemStack one = held.clone();
        one.setAmount(1);
        BlockPlaceEvent check = new BlockPlaceEvent(
                block, block.getState(), against.getBlock(), one, player, true, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(check);
        if (check.isCancelled()) {
            say(player, "&cThis spot is protected.");
            return false;
        }

        // Orientation uses the player's yaw at placement time. Element 0 is the input and element
        // 1 is the output, both null for a pipe.
        Face[] orientation = orientation(part, clickedFace, player.getLocation().getYaw());
        service.place(target, part, player.getUniqueId(), orientation[0], orientation[1]);
        if (player.getGameMode() != GameMode.CREATIVE) {
            // Creative players keep their item. Everyone else loses exactly one.
            take(player, 1);
        }
        player.swingMainHand();
        return true;
    }

    /** Only true empty (non-water) air accepts a tube. */
    static boolean onAir(Material type) {
        return type == Material.AIR || type == Material.CAVE_AIR || type == Material.VOID_AIR;
    }

    /**
     * Orientation for an oil part as {input, output}. Pipes hold no face. When a
     * top or bottom face was clicked, input faces away from the click and output
     * is turned 90 degrees from the look direction; otherwise input follows the
     * look direction and output is its default.
     */
    static Face[] orientation(OilPart part, Face clickedFace, float playerYaw) {
        if (part == OilPart.PIPE) {
            return new Face[] {null, null};
        }
        // A null clicked face is handled like a horizontal one and falls through to the look-based
        // orientation.
        boolean vertical = clickedFace != null && !clickedFace.horizontal();
        if (vertical) {
            Face across = WaterOrientation.turn(WaterOrientation.lookFace(playerYaw), 90);
            // Clicking the top face gives an input facing the opposite way, towards the clicked
            // block, and an output turned 90 degrees from the look direction.
            return new Face[] {clickedFace.opposite(), across};
        }
        Face input = WaterOrientation.lookFace(playerYaw);
        return new Face[] {input, WaterOrientation.defaultOutput(input)};
    }

    private static void take(Player player, int count) {
        ItemStack inHand = player.getInventory().getItemInMainHand();
        // When the stack holds no more than the amount taken, the slot is cleared rather than left
        // as a zero-size stack.
        if (inHand.getAmount() <= count) {
            player.getInventory().setItemInMainHand(null);
        } else {
            inHand.setAmount(inHand.getAmount() - count);
        }
    }

    private static void say(Player player, String text) {
        player.sendMessage(Text.parse(text));
    }
}
