/*
 * Runs one targeting session per operator, in which the player aims by clicking buttons on a map
 * drawn on a command center wall. begin opens a session in the sessions map and registers a
 * per-tick task when the first session opens. tick ends stale sessions, finds the button under the
 * crosshair and redraws the map. The event handlers send clicks to click, which moves or zooms the
 * view, opens a coordinates dialog, or ends the session. end removes the session, unregisters the
 * task once none are left, and stores the strike only on confirm. attach must be called first, or
 * no tick task is ever registered.
 */
package io.corefactory.paper.artillery;

import io.corefactory.core.artillery.CommandCenterSettings;
import io.corefactory.core.text.Text;
import io.corefactory.paper.TickScheduler;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.action.DialogActionCallback;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.Vector;

/**
 * The listening mode: the operator steers a map on the command center wall by clicking its buttons.
 * The map starts centred on the stored target, or on where the operator stands, and the button under
 * the crosshair is found by projecting the look ray onto the wall.
 */
public final class ListeningMode implements TargetingMode, Listener {

    /**
     * Key under which the tick task is registered and removed; begin, tick and end must all use
     * the same key.
     */
    static final String ACTION = "artillery-targeting";
    /** How often the terrain is rebuilt even when the view has not changed (~5 s). */
    static final long REBUILD_TICKS = 100L;
    /**
     * Lets dialog button callbacks fire any number of times within the default lifetime, so the Go
     * to button can be pressed again.
     */
    private static final ClickCallback.Options OPTIONS = ClickCallback.Options.builder().uses(ClickCallback.UNLIMITED_USES).lifetime(ClickCallback.DEFAULT_LIFETIME).build();
    /**
     * Width shared by the dialog's number boxes and buttons.
     */
    private static final int BUTTON_WIDTH = 200;

    private final CommandCenterService service;
    private final CommandCenterSettings settings;
    private final TerrainLoader terrains;
    private final Logger log;
    /**
     * Keyed by operator UUID, so a player has at most one session. begin also ends any other
     * session on the same centre. Loops over it copy the values first, because end removes
     * entries.
     */
    private final Map<UUID, TargetSession> sessions = new HashMap<>();

    /**
     * Null until attach; while it is null, begin and end skip registering and removing the task,
     * so nothing is drawn.
     */
    private TickScheduler ticks;
    /**
     * Counts calls to tick. It drives terrain rebuild timing and the loading animation, and it
     * limits clicks to one per tick.
     */
    private long tickCount;

    public ListeningMode(CommandCenterService service, CommandCenterSettings settings,
            TerrainLoader terrains, Logger log) {
        this.service = service;
        this.settings = settings;
        this.terrains = terrains;
        this.log = log;
    }

    public void attach(TickScheduler ticks) {
        this.ticks = ticks;
    }

    public boolean isTargeting(UUID player) {
        return sessions.containsKey(player);
    }

    @Override
    public void begin(Player player, CommandCenter center) {
        UUID id = player.getUniqueId();
        // Copied because end removes from sessions while the loop runs.
        for (TargetSession other : List.copyOf(sessions.values())) {
            if (other.player.equals(id) || other.center.id().equals(center.id())) {
                end(other, false);   // one operator per centre, one centre per operator
            }
        }
        // A session is created only if the world exists, the wall block resolves, and the centre
        // is loaded and still registered; otherwise the player just gets a message.
        World world = Bukkit.getWorld(center.world());
        Location block = service.centers().blockOf(center);
        if (world == null || block == null || !service.centers().isLoaded(center)
                || service.centers().byId(center.id()).isEmpty()) {
            player.sendMessage(Text.parse("&cThe command center is not loaded."));
            return;
        }
        // The view centre is set before the direction is worked out, because the direction points
        // from the muzzle to that centre.
        TargetView view = startView(player, center);
        double muzzleToTargetX = 0;
        double muzzleToTargetZ = 0;
        List<ArtilleryDevice> connected = service.connected(center);
        if (!connected.isEmpty()) {
            ArtilleryDevice primary = connected.get(0);
            // The device position is a block corner; +0.5 moves it to the block centre. For
            // example, a muzzle at (10.5, 20.5) and a view centre at (13.5, 24.5) give a 5-block
            // distance and the unit direction (0.6, 0.8).
            double muzzleX = primary.pos().x() + 0.5;
            double muzzleZ = primary.pos().z() + 0.5;
            double outX = view.centreX() - muzzleX;
            double outZ = view.centreZ() - muzzleZ;
            double blocks = Math.hypot(outX, outZ);
            // With no connected device, or a centre exactly on the muzzle, the direction stays (0,
            // 0). It is computed once here and is not updated as the view moves later.
            if (blocks > 0) {
                muzzleToTargetX = outX / blocks;
                muzzleToTargetZ = outZ / blocks;
            }
        }
        // The shell, tier and elevation are copied from the centre when the session starts; end
        // uses this elevation when it stores the strike.
        TargetSession session = new TargetSession(id, center, center.shell(), center.tier(),
                center.elevation(), view, muzzleToTargetX, muzzleToTargetZ, System.currentTimeMillis());
        sessions.put(id, session);
        service.setTargeting(center, true);
        // Registered only when the first session opens; tick and end remove the task again when
        // the map empties.
        if (sessions.size() == 1 && ticks != null) {
            ticks.register(ACTION, 1, this::tick);
        }
        player.sendMessage(Text.parse("&7Look at the map on the command center. Click the green tick to set the target, or the X to cancel."));
    }

    /**
     * For each session, checks run in order: player offline, centre gone or player in another
     * world, then timeout. Only a session that passes all of them gets its hover updated and its
     * frame redrawn.
     */
    void tick() {
        tickCount++;
        terrains.tick(tickCount);
        long now = System.currentTimeMillis();
        for (TargetSession session : List.copyOf(sessions.values())) {
            Player player = Bukkit.getPlayer(session.player);
            if (player == null || !player.isOnline()) {
                end(session, false);
                continue;
            }
            if (!live(session.center) || !session.center.world().equals(player.getWorld().getUID())) {
                end(session, false);   // the centre is gone or the operator left its world
                continue;
            }
            // Measured from lastActivityMillis, which clicks and dialog submissions refresh.
            if (TargetingTimeout.expired(session.lastActivityMillis, now, settings.listenTimeoutSeconds())) {
                player.sendMessage(Text.parse("&7Targeting timed out."));
                end(session, false);
                continue;
            }
            // Null when the crosshair is not on a button; redraw treats a hover change as a reason
            // to compose a new frame.
            session.hover = buttonUnder(player, session.center).orElse(null);
            service.syncWall(session.center);
            try {
                redraw(session);
            } catch (IllegalStateException e) {
                log.warning("The map of a command center could not be drawn: " + e.getMessage());
            }
        }
        if (sessions.isEmpty() && ticks != null) {
            ticks.remove(ACTION);
        }
    }

    /** Redraws the frame only when the view, the cursor or time-for-a-rebuild changes. */
    private void redraw(TargetSession session) {
        World world = Bukkit.getWorld(session.center.world());
        if (world == null) {
            return;
        }
        double bpp = blocksPerPixel(session.view);
        // While terrain is still loading, a rebuild every STEP_TICKS ticks keeps the loading band
        // moving.
        boolean animationDue = session.terrainLoading
                && tickCount - session.terrainTick >= LoadingAnimation.STEP_TICKS;
        // Terrain is rebuilt when there is none yet, the view or scale changed, REBUILD_TICKS
        // passed, or an animation step is due. For example, with terrainTick 150, a rebuild is
        // forced at tickCount 250.
        if (session.terrain == null || !session.view.equals(session.terrainView)
                || session.terrainBpp != bpp || tickCount - session.terrainTick >= REBUILD_TICKS || animationDue) {
            TargetSurface surface = new TargetSurface(world, terrains, tickCount);
            // request reports whether terrain is still loading; that result decides whether
            // animation rebuilds go on.
            session.terrainLoading = surface.request(session.view, bpp, tickCount);
            session.terrain = TargetFrame.terrain(surface, session.view, bpp, (byte) 44);
            session.terrainView = session.view;
            session.terrainBpp = bpp;
            session.terrainTick = tickCount;
        }
        // List.of rejects nulls, so the hover is turned into a string first. terrainTick is part
        // of the key so that a rebuilt terrain forces a new frame.
        List<Object> key = List.of(session.view.centreX(), session.view.centreZ(),
                session.view.zoomIndex(), String.valueOf(session.hover), session.terrainTick);
        if (session.frame != null && key.equals(session.frameKey)) {
            return;
        }
        // A session without a shell draws the map with no overlay.
        TargetOverlay overlay = session.shell == null ? null : overlayOf(session);
        session.frame = TargetFrame.compose(session.terrain, session.view, bpp, overlay,
                true, session.hover);
        session.frameKey = key;
        service.showTargeting(session.center, session.frame);
    }

    /** The overlay of the session's loaded shell, or null if it cannot be built. */
    private TargetOverlay overlayOf(TargetSession session) {
        // An overlay that throws IllegalStateException becomes null, so the terrain is still drawn
        // without it.
        try {
            return TargetOverlay.of(service.artillery().settings(), service.artillery().rules(), session.shell,
                    session.view.centreX(), session.view.centreZ(),
                    session.dirX, session.dirZ,
                    session.center.id().hashCode());
        } catch (IllegalStateException e) {
            return null;
        }
    }

    // --- detection -------------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent event) {
        TargetSession session = sessions.get(event.getPlayer().getUniqueId());
        // Physical actions such as stepping on a plate are not clicks.
        if (session == null || event.getAction() == Action.PHYSICAL) {
            return;
        }
        // Off-hand events are dropped so one click counts once. An event with no hand still goes
        // through.
        if (event.getHand() != null && event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        // Cancelling and denying both block and item use stops the click from also using the block
        // or item in hand.
        event.setCancelled(true);
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
        click(event.getPlayer(), session);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        TargetSession session = sessions.get(event.getPlayer().getUniqueId());
        if (session == null) {
            return;
        }
        // Cancelled for both hands, even though only the main hand counts as a click.
        event.setCancelled(true);
        // Fires once per hand: only the main hand registers, or a click scrolls the map twice.
        if (event.getHand() == EquipmentSlot.HAND) {
            click(event.getPlayer(), session);
        }
    }

    /** A targeting player's attacks are cancelled; hits on the wall count as clicks. */
    @EventHandler(priority = EventPriority.LOW)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Only attacks by players can be clicks.
        if (!(event.getDamager() instanceof Player player)) {
            return;
        }
        TargetSession session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        // Every attack by a targeting player is cancelled, not only hits on the wall.
        event.setCancelled(true);
        if (event.getEntity() instanceof Interaction) {
            click(player, session);
        } else if (service.centers().isWallEntity(event.getEntity())) {
            click(player, session);
        }
    }

    // --- lifespan --------------------------------------------------------------------------------

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Ends the session right away rather than waiting for tick to notice the player is
        // offline.
        TargetSession session = sessions.get(event.getPlayer().getUniqueId());
        if (session != null) {
            end(session, false);
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        // Death ends targeting without storing a target.
        TargetSession session = sessions.get(event.getEntity().getUniqueId());
        if (session != null) {
            end(session, false);
        }
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // A world change ends the session, as tick's own world check would on the next tick.
        TargetSession session = sessions.get(event.getPlayer().getUniqueId());
        if (session != null) {
            end(session, false);
        }
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        // Shifting block coordinates right by 4 gives the chunk coordinate and floors negatives,
        // so block -1 lies in chunk -1. Only a session whose centre is in the unloading chunk
        // ends.
        for (TargetSession session : List.copyOf(sessions.values())) {
            CommandCenter center = session.center;
            if (center.world().equals(event.getWorld().getUID())
                    && center.pos().x() >> 4 == event.getChunk().getX()
                    && center.pos().z() >> 4 == event.getChunk().getZ()) {
                end(session, false);
            }
        }
        // Re-sample the unloading chunk so the map keeps its terrain.
        Chunk chunk = event.getChunk();
        World world = event.getWorld();
        // Runs for every unloading chunk, whether or not any session is open.
        terrains.refresh(new TerrainCache.ChunkId(world.getUID(), chunk.getX(), chunk.getZ()),
                () -> TargetSurface.sample(world, chunk));
    }

    @EventHandler
    public void onWorldUnload(WorldUnloadEvent event) {
        // Drops the cached terrain of a world that is unloading.
        terrains.forget(event.getWorld().getUID());
    }

    /** Cancels every session that is still open. */
    public void shutdown() {
        // Ends all sessions without storing a target.
        for (TargetSession session : List.copyOf(sessions.values())) {
            end(session, false);
        }
    }

    // --- button handling -------------------------------------------------------------------------

    private void click(Player player, TargetSession session) {
        // Activity is refreshed before the debounce and button checks, so even a missed click
        // delays the timeout.
        session.lastActivityMillis = System.currentTimeMillis();
        // Interact, entity-interact and damage events from one click fall in the same tick and run
        // only one action.
        if (session.lastClickTick == tickCount) {
            return;   // one action per tick, however many events a click fires
        }
        session.lastClickTick = tickCount;
        Optional<TargetButton> button = buttonUnder(player, session.center);
        if (button.isEmpty()) {
            return;
        }
        int levels = settings.zoomLevelsBlocks().size();
        World world = Bukkit.getWorld(session.center.world());
        // A quarter of the current view per click.
        double span = TargetView.spanBlocks(blocksPerPixel(session.view)) * 0.25;
        switch (button.get()) {
            case ZOOM_IN -> session.view = session.view.zoomedIn(levels);
            case ZOOM_OUT -> session.view = session.view.zoomedOut(levels);
            // North is negative Z, so NORTH subtracts from Z.
            case NORTH -> session.view = session.view.moved(0, -span);
            case SOUTH -> session.view = session.view.moved(0, span);
            case WEST -> session.view = session.view.moved(-span, 0);
            case EAST -> session.view = session.view.moved(span, 0);
            case COORDINATES -> coordinates(player, session, world);
            case CONFIRM -> {
                end(session, true);
                return;
            }
            case CANCEL -> {
                end(session, false);
                return;
            }
        }
        // A moved or zoomed view stays inside the world border.
        if (world != null && button.get() != TargetButton.CONFIRM
                && button.get() != TargetButton.CANCEL && button.get() != TargetButton.COORDINATES) {
            session.view = clampToBorder(session.view, world);
        }
    }

    /** Two number boxes for the exact centre of the map. */
    private void coordinates(Player player, TargetSession session, World world) {
        // The bounds are the border square; with no world they fall back to ±30,000,000. For
        // example, a border of size 1000 centred at (0, 0) allows -500 to 500.
        WorldBorder border = world == null ? null : world.getWorldBorder();
        float half = border == null ? 0 : (float) (border.getSize() / 2);
        float minX = border == null ? -30_000_000 : (float) border.getCenter().getX() - half;
        float maxX = border == null ? 30_000_000 : (float) border.getCenter().getX() + half;
        float minZ = border == null ? -30_000_000 : (float) border.getCenter().getZ() - half;
        float maxZ = border == null ? 30_000_000 : (float) border.getCenter().getZ() + half;
        List<DialogInput> inputs = List.of(
                DialogInput.numberRange("x", Text.parse("X"), minX, maxX)
                        .width(BUTTON_WIDTH).labelFormat("%s")
                        .initial((float) session.view.centreX()).step(1f).build(),
                DialogInput.numberRange("z", Text.parse("Z"), minZ, maxZ)
                        .width(BUTTON_WIDTH).labelFormat("%s")
                        .initial((float) session.view.centreZ()).step(1f).build());
        // The callback keeps this session. The identity check makes a dialog left over from an
        // ended session, or from an older session of the same player, do nothing.
        DialogActionCallback submit = (view, audience) -> {
            Float x = view == null ? null : view.getFloat("x");
            Float z = view == null ? null : view.getFloat("z");
            if (x == null || z == null || sessions.get(session.player) != session) {
                return;   // missing values, or the targeting ended while the dialog was open
            }
            session.lastActivityMillis = System.currentTimeMillis();
            // The zoom level is kept; only the centre jumps to the typed values.
            session.view = clampToBorder(new TargetView(x, z, session.view.zoomIndex()), world);
        };
        ActionButton go = ActionButton.builder(Text.parse("Go to")).width(BUTTON_WIDTH)
                .action(DialogAction.customClick(submit, OPTIONS)).build();
        // Back does nothing but close the dialog.
        ActionButton back = ActionButton.builder(Text.parse("Back")).width(BUTTON_WIDTH)
                .action(DialogAction.customClick((view, audience) -> { }, OPTIONS)).build();
        List<DialogBody> body = List.of(DialogBody.plainMessage(
                Text.parse("<muted>Set the centre of the map on the ground.</muted>")));
        player.showDialog(Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Text.parse("<accent>Coordinates</accent>"))
                        .canCloseWithEscape(true).body(body).inputs(inputs).build())
                .type(DialogType.multiAction(List.of(go))
                        .exitAction(back).columns(1).build())));
    }

    /** Closes a session: stores the chosen target or discards it, then refreshes the centre. */
    private void end(TargetSession session, boolean store) {
        // end can be called more than once; only the first call, which still finds the entry, does
        // anything.
        if (sessions.remove(session.player) == null) {
            return;   // already ended
        }
        if (sessions.isEmpty() && ticks != null) {
            ticks.remove(ACTION);
        }
        CommandCenter center = session.center;
        // Targeting is always cleared. The strike is stored only on confirm and only while the
        // centre is still registered and loaded.
        service.setTargeting(center, false);
        if (store && live(center)) {
            service.setStrike(center, session.view.centreX(), session.view.centreZ(),
                    session.elevation);
        }
        // The centre is refreshed only if it is still registered.
        service.centers().byId(center.id()).ifPresent(service::refresh);
    }

    // --- helpers ---------------------------------------------------------------------------------

    /** Opens on the stored target, or on the operator ("where you are"), at the first zoom level. */
    private TargetView startView(Player player, CommandCenter center) {
        // Both cases open at zoom index 0.
        if (center.hasAim()) {
            return new TargetView(center.aimX(), center.aimZ(), 0);
        }
        return new TargetView(player.getX(), player.getZ(), 0);
    }

    /** Keeps the centre of the map inside the world border. */
    private static TargetView clampToBorder(TargetView view, World world) {
        if (world == null) {
            return view;
        }
        WorldBorder border = world.getWorldBorder();
        // Half the border size on each side of its centre forms the square the view centre is
        // clamped into.
        double half = border.getSize() / 2;
        double cx = border.getCenter().getX();
        double cz = border.getCenter().getZ();
        return view.clampedTo(cx - half, cx + half, cz - half, cz + half);
    }

    private double blocksPerPixel(TargetView view) {
        // zoomIndex must be a valid index into zoomLevelsBlocks, or get throws.
        return TargetView.blocksPerPixel(settings.zoomLevelsBlocks().get(view.zoomIndex()),
                settings.mapRadiusBlocks());
    }

    /** The button under the crosshair, found by projecting the look ray onto the wall. */
    private Optional<TargetButton> buttonUnder(Player player, CommandCenter center) {
        // pixelUnder intersects the eye ray with the wall. buttonAt maps the resulting pixel to a
        // button, and either step can come up empty.
        WallLayout layout = service.centers().wall(center).layout();
        Location eye = player.getEyeLocation();
        Vector look = eye.getDirection();
        return layout.pixelUnder(eye.getX(), eye.getY(), eye.getZ(), look.getX(), look.getY(), look.getZ())
                .flatMap(pixel -> layout.buttonAt(pixel[0], pixel[1]));
    }

    private boolean live(CommandCenter center) {
        // A centre is live only when it is both registered and loaded.
        return service.centers().byId(center.id()).isPresent() && service.centers().isLoaded(center);
    }
}
