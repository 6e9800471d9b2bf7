package io.corefactory.paper.vertical;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.energy.Pos;
import io.corefactory.core.research.ResearchService;
import io.corefactory.core.text.Text;
import io.corefactory.paper.friends.FriendAccess;
import io.corefactory.paper.logistics.LogisticsService;
import io.corefactory.paper.logistics.PlacementAim;
import io.corefactory.paper.logistics.SidePlacement;
import io.corefactory.paper.machine.MachineStore;
import io.corefactory.paper.research.ResearchHints;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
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
 * Placing and breaking vertical belts.
 *
 * <p>A belt is placed by right-clicking the side of a block, which stands one in
 * the cell the click faces. From there it is maintained through its interaction
 * entity - right-click with a bare hand opens the direction menu, left-click
 * breaks it.
 */
public final class VerticalListener implements Listener {
    private final CoreFactoryCore core;
    private final VerticalService service;
    private final LogisticsService logistics;
    private final MachineStore machines;
    private final ResearchService research;
    private final FriendAccess friends;

    public VerticalListener(CoreFactoryCore core, VerticalService service, LogisticsService logistics,
            MachineStore machines, ResearchService research, FriendAccess friends) {
        this.core = core;
        this.service = service;
        this.logistics = logistics;
        this.machines = machines;
        this.research = research;
        this.friends = friends;
    }

    /** Stand a belt in the cell the click faces. */
    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Only the main hand is handled, so the same click in the off hand does not place a second
        // belt.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        ItemStack held = event.getItem();
        Block clicked = event.getClickedBlock();
        if (held == null || clicked == null || levelOf(held).isEmpty()) {
            return;
        }
        // Clicking a machine is left to the machine.
        if (machines.at(clicked.getLocation()).isPresent()) {
            return;
        }
        // The belt item itself must not be used, or a real block would be placed.
        event.setCancelled(true);
        event.setUseItemInHand(Event.Result.DENY);

        // With no reported face, the belt goes directly above the clicked block.
        BlockFace face = event.getBlockFace() == null ? BlockFace.UP : event.getBlockFace();
        Pos clickedPos = new Pos(clicked.getX(), clicked.getY(), clicked.getZ());
        // Clicking block (10, 64, 5) on its NORTH face, whose z offset is -1, targets (10, 64, 4).
        Pos target = new Pos(clickedPos.x() + face.getModX(), clickedPos.y() + face.getModY(),
                clickedPos.z() + face.getModZ());
        place(event.getPlayer(), clicked.getLocation(), clickedPos, target, held);
    }

    /** Place against the belt when holding one, or open the menu with a bare hand. */
    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        Optional<VerticalBelt> belt = service.byInteraction(event.getRightClicked().getUniqueId());
        if (belt.isEmpty()) {
            return;
        }
        // The event is cancelled before the hand check, so the off-hand copy of the click is
        // cancelled too.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Player player = event.getPlayer();
        ItemStack held = player.getInventory().getItemInMainHand();
        // Holding a vertical belt places another one beside this cell.
        if (levelOf(held).isPresent()) {
            World world = Bukkit.getWorld(belt.get().world());
            if (world == null) {
                return;
            }
            Pos cell = belt.get().pos();
            // The face of the cell the player looks at decides where the new belt goes.
            Location eye = player.getEyeLocation();
            // The offset this returns is added to the belt's own cell to give the new target.
            Pos face = PlacementAim.entryFace(
                    new double[]{eye.getX(), eye.getY(), eye.getZ()},
                    new double[]{eye.getDirection().getX(), eye.getDirection().getY(), eye.getDirection().getZ()},
                    cell);
            // The existing belt's cell serves as the clicked block, so it becomes the block placed
            // against in the place event.
            Location block = new Location(world, cell.x(), cell.y(), cell.z());
            place(player, block, cell,
                    new Pos(cell.x() + face.x(), cell.y() + face.y(), cell.z() + face.z()), held);
            return;
        }
        // Only an empty hand without sneaking opens the menu.
        if (!player.isSneaking() && held.getType().isAir()) {
            new VerticalMenu(belt.get(), service, friends).open(player);
        }
    }

    /**
     * Cancel every player hit on a belt's hitbox, and break the belt unless the
     * player holds a vertical belt.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) {
            return;
        }
        // Only hits on the interaction hitbox count; hits on other entities pass through
        // untouched.
        if (!(event.getEntity() instanceof Interaction)) {
            return;
        }
        Optional<VerticalBelt> belt = service.byInteraction(event.getEntity().getUniqueId());
        if (belt.isEmpty()) {
            return;
        }
        // Every hit on a belt's hitbox is cancelled, even when no break follows.
        event.setCancelled(true);
        // A player holding a vertical belt never breaks one by hitting it.
        if (levelOf(player.getInventory().getItemInMainHand()).isEmpty()) {
            breakBelt(belt.get(), player);
        }
    }

    /** Clear stray belt entities from a chunk as it loads. */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        service.sweep(event.getChunk());
    }

    /** Tell the service a chunk is unloading. */
    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        service.unloaded(event.getChunk());
    }

    private void place(Player player, Location clicked, Pos clickedPos, Pos target, ItemStack held) {
        World world = clicked.getWorld();
        if (world == null) {
            return;
        }
        if (core.isDisabledWorld(world)) {
            player.sendMessage(core.messages().get("disabled-world"));
            return;
        }
        // Level 0 stands for "not a belt" and stops here, before componentId, which would throw
        // for it.
        int level = levelOf(held).orElse(0);
        if (level == 0) {
            return;
        }
        String id = VerticalIds.componentId(level);
        Location spot = new Location(world, target.x(), target.y(), target.z());

        // The cheap checks come first and nothing changes until all pass; the place event is fired
        // last.
        if (service.at(spot).isPresent()) {
            player.sendMessage(Text.parse("&cAnother vertical belt already stands there."));
            return;
        }
        SidePlacement.Space space = logistics.spaceAt(spot);
        if (space != SidePlacement.Space.FREE) {
            player.sendMessage(Text.parse(space == SidePlacement.Space.ENTITY
                    ? "&cSomething stands in the spot where it would go."
                    : "&cThat spot is blocked: the block beside the face you aim at must be air."));
            return;
        }
        if (!research.isUnlocked(player.getUniqueId(), id)) {
            player.sendMessage(research.nodeFor(player.getUniqueId(), id)
                    .map(ResearchHints::needed)
                    .orElseGet(() -> Text.parse("&cResearch is needed for this item.")));
            return;
        }
        // Routed through a real place event so protection plugins get their say.
        Block targetBlock = spot.getBlock();
        BlockState replaced = targetBlock.getState();
        // A one-item copy goes into the event, so the stack in the player's hand is not changed by
        // the check.
        ItemStack one = held.clone();
        one.setAmount(1);
        BlockPlaceEvent check = new BlockPlaceEvent(targetBlock, replaced, clicked.getBlock(),
                one, player, true, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(check);
        if (check.isCancelled()) {
            player.sendMessage(Text.parse("&cThis spot is protected."));
            return;
        }
        // The belt is added before one item is taken; in creative the item is never taken.
        service.add(world.getUID(), target, level, player.getUniqueId(), clickedPos);
        if (player.getGameMode() != GameMode.CREATIVE) {
            take(player);
        }
        player.swingMainHand();
    }

    private void breakBelt(VerticalBelt belt, Player player) {
        World world = Bukkit.getWorld(belt.world());
        if (world == null) {
            return;
        }
        Location block = new Location(world, belt.pos().x(), belt.pos().y(), belt.pos().z());
        // Routed through a real break event so protection plugins get their say.
        BlockBreakEvent event = new BlockBreakEvent(block.getBlock(), player);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        // The belt is removed whatever the game mode; its drops are only spawned outside creative.
        List<ItemStack> drops = service.remove(belt);
        if (player.getGameMode() != GameMode.CREATIVE) {
            for (ItemStack drop : drops) {
                // Drops appear at the centre of the belt's cell.
                world.dropItemNaturally(block.clone().add(0.5, 0.5, 0.5), drop);
            }
        }
    }

    private Optional<Integer> levelOf(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return Optional.empty();
        }
        // An item with no component id becomes null, which levelOf turns into empty.
        OptionalInt level = VerticalIds.levelOf(core.items().componentId(item).orElse(null));
        return level.isPresent() ? Optional.of(level.getAsInt()) : Optional.empty();
    }

    private static void take(Player player) {
        ItemStack inHand = player.getInventory().getItemInMainHand();
        // The last item empties the hand instead of leaving a zero-amount stack.
        if (inHand.getAmount() <= 1) {
            player.getInventory().setItemInMainHand(null);
        } else {
            inHand.setAmount(inHand.getAmount() - 1);
        }
    }
}
