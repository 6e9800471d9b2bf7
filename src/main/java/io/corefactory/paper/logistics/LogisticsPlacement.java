/*
 * Turns a click with a logistics item into a placed device after a fixed chain of checks, stopping
 * at the first that fails and telling the player why. It works out the target cell and direction,
 * possibly moving a duplex one cell left, then checks that every cell is free, that the logistics
 * service accepts the layout, that the player has researched the item, and that protection plugins
 * allow a place event on each cell. Only after all of these pass does it add the device and take
 * one item from the main hand, so a refused placement changes nothing.
 */
package io.corefactory.paper.logistics;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.energy.Pos;
import io.corefactory.core.logistics.Dir;
import io.corefactory.core.logistics.Duplex;
import io.corefactory.core.logistics.PlacementReason;
import io.corefactory.core.research.ResearchService;
import io.corefactory.core.text.Text;
import io.corefactory.paper.research.ResearchHints;

import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Places a belt, duplex, picker or splitter in the cell beside the clicked face. A belt or duplex
 * flows back toward the player; a picker or splitter takes its side from the aim
 * ({@link SidePlacement}).
 */
public final class LogisticsPlacement {
    private final CoreFactoryCore core;
    private final LogisticsService logistics;
    private final ResearchService research;

    public LogisticsPlacement(CoreFactoryCore core, LogisticsService logistics, ResearchService research) {
        this.core = core;
        this.logistics = logistics;
        this.research = research;
    }

    /**
     * Validate, place and take one device from the hand.
     *
     * @param block the clicked cell
     * @param face the unit normal of the clicked face
     */
    boolean place(Player player, Location block, Pos face, ItemStack held, LogisticsIds.Device device) {
        // A location without a world cannot be turned into cells, so nothing is placed and false
        // is returned without a message.
        World world = block.getWorld();
        if (world == null) {
            return false;
        }
        if (core.isDisabledWorld(world)) {
            player.sendMessage(core.messages().get("disabled-world"));
            return false;
        }
        LogisticsIds.Kind kind = device.kind();
        // The target is the clicked cell moved one step along the face normal; clicking the top
        // face (0,1,0) of cell (4,64,7) targets (4,65,7).
        Pos target = new Pos(block.getBlockX() + face.x(), block.getBlockY() + face.y(), block.getBlockZ() + face.z());
        Dir facing = Dir.fromPlacement(player.getLocation().getYaw());
        // Belts and duplexes keep this direction; pickers and splitters replace it with the side
        // chosen below.
        Dir dir = facing;
        if (LogisticsIds.takesSide(kind)) {
            // A top or bottom face has no horizontal direction, so toward is null and sideDir
            // places the device toward or away from the player instead.
            Dir toward = SidePlacement.dirOf(face).orElse(null);
            SidePlacement.Input input = logistics.inputAt(block, toward);
            // Only a regular belt counts here, not another device kind; with input OTHER this
            // makes sideDir refuse.
            boolean onBelt = logistics.at(block).filter(found -> found.kind() == LogisticsIds.Kind.BELT).isPresent();
            Optional<Dir> side = SidePlacement.sideDir(kind, toward, input, onBelt, facing);
            if (side.isEmpty()) {
                // The refusal text is chosen by what failed: a port clicked on its top or bottom
                // first, otherwise by the kind being placed.
                say(player, input == SidePlacement.Input.PORT ? "&cAim at a side of the machine, not its top or bottom."
                        : kind == LogisticsIds.Kind.PICKER ? "&cA picker takes from where a belt ends or from the side of a straight belt."
                        : "&cA splitter goes where a belt flows into it, or in front of a machine.");
                return false;
            }
            dir = side.get();
        } else if (kind == LogisticsIds.Kind.DUPLEX) {
            // A duplex reaches to its right. When only a belt one cell further left would feed
            // it, it moves left so the clicked cell becomes its second one.
            Pos left = facing.turnLeft().step(target);
            // The shift happens only when the target offers OTHER and the cell to its left has a
            // belt flowing in; in every other case the target stays.
            if (logistics.duplexInputAt(spot(world, target), facing) == SidePlacement.Input.OTHER
                    && logistics.duplexInputAt(spot(world, left), facing) == SidePlacement.Input.BELT_INTO) {
                target = left;
            }
        }
        // A duplex takes the target and the second cell derived from its direction; every other
        // kind takes one cell, and the same list is reused for the protection checks.
        List<Pos> cells = kind == LogisticsIds.Kind.DUPLEX ? List.of(target, Duplex.secondCell(target, dir)) : List.of(target);
        for (Pos cell : cells) {
            // The first cell that is not free ends the placement, so a duplex with both cells
            // blocked reports only the first.
            SidePlacement.Space space = logistics.spaceAt(spot(world, cell));
            if (space != SidePlacement.Space.FREE) {
                say(player, space == SidePlacement.Space.DEVICE ? "&cAnother device already stands there."
                        : space == SidePlacement.Space.ENTITY ? "&cSomething stands in the spot where it would go."
                        : "&cThat spot is blocked: it must be air.");
                return false;
            }
        }
        // Any reason other than OCCUPIED or MERGE gets the side-feed message.
        PlacementReason reason = logistics.check(kind, world.getUID(), target, dir);
        if (reason != PlacementReason.OK) {
            say(player, switch (reason) {
                case OCCUPIED -> "&cAnother device already stands there.";
                case MERGE -> "&cTwo feeds would meet in one spot there.";
                default -> "&cIt would be fed from a side that takes nothing in.";
            });
            return false;
        }
        String id = LogisticsIds.componentId(kind, device.level());
        // The research id depends on both kind and level, so each tier has its own unlock; with no
        // research node for it a generic message is sent.
        if (!research.isUnlocked(player.getUniqueId(), id)) {
            player.sendMessage(research.nodeFor(player.getUniqueId(), id)
                    .map(ResearchHints::needed)
                    .orElseGet(() -> Text.parse("&cResearch is needed for this item.")));
            return false;
        }
        // Routed through real place events so protection plugins get their say.
        ItemStack one = held.clone();
        one.setAmount(1);
        for (Pos cell : cells) {
            Block placed = spot(world, cell).getBlock();
            BlockPlaceEvent check = new BlockPlaceEvent(placed, placed.getState(), block.getBlock(), one, player, true,
                    EquipmentSlot.HAND);
            Bukkit.getPluginManager().callEvent(check);
            // Any cancelled cell stops before the device is added, so a duplex is never registered
            // with only one cell allowed.
            if (check.isCancelled()) {
                say(player, "&cThis spot is protected.");
                return false;
            }
        }
        logistics.add(kind, world.getUID(), target, dir, device.level(), player.getUniqueId());
        // Creative players keep the item; otherwise the main hand is read again, and a stack of
        // one is cleared instead of set to zero.
        if (player.getGameMode() != GameMode.CREATIVE) {
            ItemStack inHand = player.getInventory().getItemInMainHand();
            if (inHand.getAmount() <= 1) {
                player.getInventory().setItemInMainHand(null);
            } else {
                inHand.setAmount(inHand.getAmount() - 1);
            }
        }
        player.swingMainHand();
        return true;
    }

    private static Location spot(World world, Pos cell) {
        return new Location(world, cell.x(), cell.y(), cell.z());
    }

    private static void say(Player player, String text) {
        player.sendMessage(Text.parse(text));
    }
}
