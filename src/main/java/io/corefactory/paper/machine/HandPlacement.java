package io.corefactory.paper.machine;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.item.PlaceableItems;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.SoundCategory;
import org.bukkit.SoundGroup;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Hopper;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;

/** Places a held block next to a machine's host block when the player clicks one of the host's faces. */
final class HandPlacement {

    /** How far the player's aim is traced when looking for the aimed face. */
    static final double REACH = 6.0;

    private final CoreFactoryCore core;

    HandPlacement(CoreFactoryCore core) {
        this.core = core;
    }

    /** What the held item is: empty, a block that may be placed by hand (and is not a multi-part block), or
     *  anything else. */
    ClickDecision.Held heldKind(ItemStack item) {
        // A null or air item counts as an empty hand.
        if (item == null || item.getType().isAir()) return ClickDecision.Held.EMPTY;
        Optional<PlaceableItems.Identity> identity = PlaceableItems.identityOf(core.items(), item);
        PlaceableItems.Kind kind = identity.map(PlaceableItems.Identity::kind).orElse(null);
        // Multi-part blocks are excluded because only one block is ever set here.
        boolean handPlaceable = PlaceableItems.placedByHand(item.getType().isBlock(), kind)
                && !multiPart(item.getType().createBlockData());
        return handPlaceable ? ClickDecision.Held.BLOCK : ClickDecision.Held.OTHER;
    }

    /** The face of the host the player looks at, or empty when the aim hits something else. */
    Optional<BlockFace> aimedFace(Player player, Block host) {
        RayTraceResult hit = player.rayTraceBlocks(REACH, FluidCollisionMode.NEVER);
        // A miss, or a hit with no block or face, gives no face.
        if (hit == null || hit.getHitBlock() == null || hit.getHitBlockFace() == null) return Optional.empty();
        Block aimed = hit.getHitBlock();
        // The aimed block must be the host itself: same world and same coordinates.
        boolean onHost = aimed.getWorld().equals(host.getWorld())
                && aimed.getX() == host.getX() && aimed.getY() == host.getY() && aimed.getZ() == host.getZ();
        return onHost ? Optional.of(hit.getHitBlockFace()) : Optional.empty();
    }

    /** True when the target is empty or liquid and no living entity stands in it. */
    static boolean free(Block target) {
        if (!target.isEmpty() && !target.isLiquid()) return false;
        // Only living entities block placement; items and other entities do not.
        return target.getWorld().getNearbyEntities(BoundingBox.of(target), e -> e instanceof LivingEntity).isEmpty();
    }

    /** Place the block, fire a {@code BlockPlaceEvent} and undo the placement if it is cancelled. Outside
     *  creative mode one item is taken from the main hand; the block's place sound is played. False when the
     *  event was cancelled. */
    boolean place(Player player, Block host, BlockFace face, ItemStack held) {
        Block target = host.getRelative(face);
        BlockData data = dataFor(held.getType(), face);
        // The old state is captured before the change, so a cancelled event can restore it.
        BlockState replaced = target.getState();
        // Applying physics here lets the placed block react to its neighbours.
        target.setBlockData(data, true);
        ItemStack one = held.clone(); // the event gets a single item
        one.setAmount(1);
        BlockPlaceEvent event = new BlockPlaceEvent(target, replaced, host, one, player, true, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            // Forced restore without physics puts the replaced block back as it was.
            replaced.update(true, false);
            return false;
        }
        if (player.getGameMode() != GameMode.CREATIVE) consume(player);
        player.swingMainHand();
        SoundGroup sound = data.getSoundGroup();
        // The sound is played at the block's centre. Volume and pitch are eased. For example,
        // volume 1.0 stays 1.0 and pitch 1.0 becomes 0.8.
        target.getWorld().playSound(target.getLocation().add(0.5, 0.5, 0.5), sound.getPlaceSound(),
                SoundCategory.BLOCKS, (sound.getVolume() + 1.0f) / 2.0f, sound.getPitch() * 0.8f);
        return true;
    }

    /** The block data to place. A hopper faces down when placed on a top or bottom face, otherwise toward
     *  the host; every other block uses its default data. */
    static BlockData dataFor(Material type, BlockFace face) {
        BlockData data = type.createBlockData();
        if (data instanceof Hopper hopper) {
            // The hopper feeds into the host from the side, and downward on a top or bottom face.
            hopper.setFacing(face.getModY() != 0 ? BlockFace.DOWN : face.getOppositeFace());
        }
        return data;
    }

    /** True for blocks made of more than one block: beds, and two-part blocks other than slabs and stairs. */
    static boolean multiPart(BlockData data) {
        return data instanceof Bed || (data instanceof Bisected && !(data instanceof Slab) && !(data instanceof Stairs));
    }

    private static void consume(Player player) {
        ItemStack inHand = player.getInventory().getItemInMainHand();
        // Taking the last item empties the hand rather than leaving a zero-size stack.
        if (inHand.getAmount() <= 1) player.getInventory().setItemInMainHand(null);
        else inHand.setAmount(inHand.getAmount() - 1);
    }
}
