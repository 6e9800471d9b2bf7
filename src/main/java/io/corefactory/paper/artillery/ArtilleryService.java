package io.corefactory.paper.artillery;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.artillery.ArtilleryFiringRules;
import io.corefactory.core.artillery.ArtilleryLevel;
import io.corefactory.core.artillery.ArtilleryMagazine;
import io.corefactory.core.artillery.ArtillerySettings;
import io.corefactory.core.artillery.ArtilleryShell;
import io.corefactory.core.artillery.ArtilleryTable;
import io.corefactory.core.artillery.ChargeTier;
import io.corefactory.core.artillery.FiringVerdict;
import io.corefactory.core.artillery.GroundPoint;
import io.corefactory.core.artillery.Position;
import io.corefactory.core.energy.Consumer;
import io.corefactory.core.energy.Pos;
import io.corefactory.core.item.ComponentDefinition;
import io.corefactory.paper.chunks.ChunkKey;
import io.corefactory.paper.energy.EnergyService;
import io.corefactory.paper.energy.EnergySnapshots;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Artillery, with its four flows kept apart: loading through {@link
 * #load}/{@link #unload}, settings through {@link #setOn} and {@link
 * #rename}, input through {@link #request} (the only place a shell
 * launches), and the lifecycle driven by the two ticks below.
 */
public final class ArtilleryService implements EnergyService.ConsumerSource {

    /**
     * Ensure pass every 20 ticks: entities, held chunks and tickets are re-asserted at that rate,
     * not every tick.
     */
    private static final int ENSURE_TICKS = 20;
    /** Out of the muzzle, so the shell is not born inside the barrel. */
    private static final double MUZZLE_OFFSET_BLOCKS = 0.75;

    private final CoreFactoryCore core;
    private final ArtilleryRegistry registry;
    private final CommandCenterRegistry centers;
    private final EnergyService energy;
    private final ArtillerySettings settings;
    private final ArtilleryFiringRules rules;
    private final ArtilleryTable table;
    private final ArtilleryStore store;
    private final ArtilleryImpacts impacts;
    private final ArtilleryChunks chunks;
    private final ArtilleryShells flights;
    private final MagazineItems items;
    private final Map<UUID, Long> antimatterShots;
    /**
     * Shells in the air, in firing order. Membership here is what makes a piece busy through
     * inFlight.
     */
    private final List<ArtilleryShot> shots = new ArrayList<>();
    /**
     * Keyed by identity: each shot owns exactly one flight ticket name, removed when the shot
     * lands or is dropped.
     */
    private final Map<ArtilleryShot, String> flightTickets = new IdentityHashMap<>();
    private final Random random;
    private final int saveTicks;
    private final Logger log;
    private long ticks;
    /**
     * One counter for both flight and impact ticket names, so no two tickets of this run share a
     * name.
     */
    private long ticketSerial;

    public ArtilleryService(
            CoreFactoryCore core,
            ArtilleryRegistry registry,
            CommandCenterRegistry centers,
            EnergyService energy,
            ArtillerySettings settings,
            ArtilleryStore store,
            ArtilleryImpacts impacts,
            ArtilleryChunks chunks,
            Map<UUID, Long> antimatterShots,
            Random random,
            int saveTicks,
            Logger log
    ) {
        this.core = core;
        this.registry = registry;
        this.centers = centers;
        this.energy = energy;
        this.settings = settings;
        this.rules = new ArtilleryFiringRules(settings);
        this.table = new ArtilleryTable(settings);
        this.store = store;
        this.impacts = impacts;
        this.chunks = chunks;
        this.flights = new ArtilleryShells(core, settings.presentation());
        this.items = new MagazineItems(core);
        // A copy: recording a shot never writes into the caller's map.
        this.antimatterShots = new HashMap<>(antimatterShots);
        this.random = random;
        // At least 1, so ticks % saveTicks never divides by zero. Zero or a negative setting means
        // a save every tick.
        this.saveTicks = Math.max(1, saveTicks);
        this.log = log;
    }

    public ArtillerySettings settings() {
        return settings;
    }

    public ArtilleryFiringRules rules() {
        return rules;
    }

    public ArtilleryRegistry registry() {
        return registry;
    }

    public CommandCenterRegistry centers() {
        return centers;
    }

    ArtilleryShells flights() {
        return flights;
    }

    ArtilleryChunks chunks() {
        return chunks;
    }

    /**
     * Hold the chunks of every piece and every center.
     */
    public void holdChunks() {
        // A set, so a chunk shared by a piece and a center is held once.
        Set<ChunkKey> all = new HashSet<>(registry.chunkKeys());
        all.addAll(centers.chunkKeys());
        chunks.holdPieces(all);
    }

    // lifecycle: placing the block puts a piece in the world.

    public ArtilleryDevice place(Location block, UUID owner, ArtilleryLevel level) {
        ArtilleryDevice piece = registry.add(new ArtilleryDevice(
                UUID.randomUUID().toString(),
                owner,
                block.getWorld().getUID(),
                new Pos(block.getBlockX(), block.getBlockY(), block.getBlockZ()),
                level
        ));
        save();
        return piece;
    }

    /**
     * Break the block: the piece goes back as its item, the magazine
     * goes back with it, and the aim is gone with the piece.
     */
    public List<ItemStack> remove(ArtilleryDevice piece) {
        List<ItemStack> drops = new ArrayList<>();
        // Without a definition for the level's item the piece itself drops nothing, but the
        // magazine is still returned.
        ComponentDefinition definition = core.componentDefinitions().get(ArtilleryIds.itemOf(piece.level()));
        if (definition != null) {
            drops.add(core.items().component(definition, 1));
        }
        // Built from the piece's shell and tier before the piece leaves the registry.
        drops.addAll(magazineItems(piece, piece.magazineShells(), piece.magazineCharges()));
        registry.remove(piece);
        save();
        return drops;
    }

    // loading.

    public ArtilleryMagazine magazine(ArtilleryDevice piece) {
        return new ArtilleryMagazine(settings.magazineCapacity(), piece.magazineShells(), piece.magazineCharges());
    }

    /** One shell and one charge leave the player's inventory. */
    public LoadResult load(ArtilleryDevice piece, ArtilleryShell shell, ChargeTier tier, Player player) {
        ArtilleryMagazine mag = magazine(piece);
        // A magazine holds one shell type and one tier at a time. Mixing is refused, not merged.
        if (mag.holdsAny() && (piece.shell() != shell || piece.tier() != tier)) {
            return LoadResult.refused("&cThe magazine holds other ammunition: unload it first.");
        }
        if (mag.full()) {
            return LoadResult.refused(ArtilleryVerdicts.message(ArtilleryMagazine.Verdict.FULL));
        }

        String shellItem = ArtilleryIds.shellItemOf(shell);
        String chargeItem = ArtilleryIds.chargeItemOf(tier);
        // Both items are counted before either is taken, so a refusal never takes a shell without
        // its charge.
        if (items.count(player, shellItem) < 1) {
            return LoadResult.refused("&cYou carry no " + ShellMenu.shellName(shell) + " shell.");
        }
        if (items.count(player, chargeItem) < 1) {
            return LoadResult.refused("&cYou carry no Tier " + ShellMenu.tierNumeral(tier) + " charge.");
        }

        items.take(player, shellItem, 1);
        items.take(player, chargeItem, 1);
        // Shell and tier are set before loading, because they name what the magazine's counts are
        // made of.
        piece.setShell(shell);
        piece.setTier(tier);
        mag.load();
        storeMagazine(piece, mag);
        save();
        return LoadResult.made("&7Loaded one shell and one charge: "
                + mag.shells() + " shells and " + mag.charges()
                + " charges, " + mag.capacity() + " at most each.");
    }

    /** Everything in the magazine goes to the player; what does not fit drops at their feet. */
    public LoadResult unload(ArtilleryDevice piece, Player player) {
        ArtilleryMagazine mag = magazine(piece);
        if (!mag.holdsAny()) {
            return LoadResult.refused("&7The magazine is empty.");
        }
        ArtilleryMagazine.Contents given = mag.unload();
        List<ItemStack> stacks = magazineItems(piece, given.shells(), given.charges());
        // addItem returns what did not fit. Only that remainder is dropped.
        for (ItemStack left : player.getInventory().addItem(stacks.toArray(ItemStack[]::new)).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
        storeMagazine(piece, mag);
        save();
        return LoadResult.made("&7Unloaded " + given.shells() + " shells and " + given.charges() + " charges.");
    }

    // settings.

    public void setOn(ArtilleryDevice piece, boolean on) {
        piece.setOn(on);
        save();
    }

    public void rename(ArtilleryDevice piece, String name) {
        // Null or blank names are ignored, and nothing is saved.
        if (name == null || name.isBlank()) {
            return;
        }
        String trimmed = name.trim();
        // Trimmed first, then cut. With a limit of 16, a 20-character name keeps its first 16.
        piece.setName(trimmed.length() > ArtilleryDevice.MAX_NAME_LENGTH ? trimmed.substring(0, ArtilleryDevice.MAX_NAME_LENGTH) : trimmed);
        save();
    }

    // firing.

    /**
     * The verdict for a request, without firing. The aim is taken at
     * the surface height of its column.
     */
    public FiringVerdict verdict(ArtilleryDevice piece, ArtilleryShell shell, ChargeTier tier, double aimX, double aimZ, double elevationDegrees, Position playerPosition, UUID actor, long nowMillis) {
        World world = Bukkit.getWorld(piece.world());
        if (world == null) {
            // request checks the world before calling here, so this throw only reaches other
            // callers.
            throw new IllegalStateException("the piece's world is not loaded");
        }
        // floor, not a cast: aim -0.5 lies in block -1, while a cast would give 0.
        double aimGroundY = groundY(world, (int) Math.floor(aimX), (int) Math.floor(aimZ));
        // Empty when this actor has never fired antimatter.
        OptionalLong last = antimatterShots.containsKey(actor)
                ? OptionalLong.of(antimatterShots.get(actor))
                : OptionalLong.empty();

        ArtilleryFiringRules.Shot request = new ArtilleryFiringRules.Shot(
                shell,
                piece.level(),
                tier,
                elevationDegrees,
                launchOf(piece),
                new Position(aimX, aimGroundY, aimZ),
                playerPosition,
                playersIn(world),
                energy.satisfaction(consumerId(piece)),
                last,
                nowMillis
        );
        return rules.check(request);
    }

    /**
     * Push one shell out the barrel: requests enter here and only here.
     * On acceptance the whole plan is computed; the flight then runs its
     * course in world ticks. Planning failures arrive as refused results.
     */
    public ShotResult request(ArtilleryDevice piece, ArtilleryShell shell, ChargeTier tier, double aimX, double aimZ, double elevationDegrees, Position playerPosition, UUID actor, long nowMillis) {
        // Cheap refusals come first. None of them changes any state.
        if (!piece.on()) {
            return ShotResult.refused("&cThe piece is switched off.");
        }
        // Busy covers both the reload time and a shell of this piece still in the air.
        if (busy(piece, nowMillis)) {
            return ShotResult.refused("&cThe piece is still reloading.");
        }

        World world = Bukkit.getWorld(piece.world());
        if (world == null || !registry.isLoaded(piece)) {
            return ShotResult.refused(ArtilleryVerdicts.pieceNotLoaded(
                    chunks.isHeld(ArtilleryChunks.pieceChunk(piece)),
                    piece.pos().x(),
                    piece.pos().y(),
                    piece.pos().z()
            ));
        }

        // The aim's chunk must be loaded.
        int aimBlockX = (int) Math.floor(aimX);
        int aimBlockZ = (int) Math.floor(aimZ);
        // The shift floors negatives: block -1 is in chunk -1, block -17 in chunk -2.
        if (!world.isChunkLoaded(aimBlockX >> 4, aimBlockZ >> 4)) {
            return ShotResult.refused(ArtilleryVerdicts.aimNotLoaded(
                    chunks.isHeld(ArtilleryChunks.aimChunk(piece.world(), aimX, aimZ)),
                    aimBlockX,
                    aimBlockZ
            ));
        }

        // The magazine checks come before the verdict.
        ArtilleryMagazine mag = magazine(piece);
        // Repeated here because a request can name ammunition other than what was loaded.
        if (mag.holdsAny() && (piece.shell() != shell || piece.tier() != tier)) {
            return ShotResult.refused("&cThe magazine holds other ammunition: unload it first.");
        }
        ArtilleryMagazine.Verdict loaded = mag.check();
        if (!loaded.ok()) {
            return ShotResult.refused(ArtilleryVerdicts.message(loaded));
        }

        // Only reached once the world is known to exist, so verdict's IllegalStateException cannot
        // arise from here.
        FiringVerdict verdict = verdict(piece, shell, tier, aimX, aimZ, elevationDegrees, playerPosition, actor, nowMillis);
        if (!verdict.ok()) {
            return ShotResult.refused(ArtilleryVerdicts.message(verdict));
        }

        Position launch = launchOf(piece);
        double surfaceY = groundY(world, aimBlockX, aimBlockZ);
        final ArtilleryPlan plan;
        final ArtilleryImpactPlan impact;
        try {
            // The flight goes to the impact plan's landing point, not to the aim.
            ArtilleryPlan aimed = ArtilleryPlan.of(settings, launch, aimX, aimZ, surfaceY, elevationDegrees);
            impact = ArtilleryImpactPlan.of(
                    settings,
                    shell,
                    piece.level(),
                    tier,
                    new GroundPoint(aimX, aimZ),
                    aimed.distance(),
                    aimed.dirX(),
                    aimed.dirZ(),
                    new Random(random.nextLong())
            );
            GroundPoint landing = impact.landing();
            // The landing's surface is measured there when its chunk is
            // loaded; otherwise the aim's surface stands in.
            double landingSurfaceY = loadedAt(world, landing.x(), landing.z())
                    ? groundY(world, (int) Math.floor(landing.x()), (int) Math.floor(landing.z()))
                    : surfaceY;
            // The flown curve ends at the landing point, which may differ from the aim.
            plan = ArtilleryPlan.of(settings, launch, landing.x(), landing.z(), landingSurfaceY, elevationDegrees);
        } catch (IllegalArgumentException | IllegalStateException badGeometry) {
            // a planning failure refuses the shot instead of throwing
            log.warning("A shell from piece " + piece.id() + " could not be planned: " + badGeometry.getMessage());
            return ShotResult.refused("&cThe shell cannot reach that spot from here.");
        }

        // Every irreversible step comes after planning has succeeded.
        mag.fire();
        storeMagazine(piece, mag);
        piece.setAim(aimX, aimZ, elevationDegrees);
        piece.setShell(shell);
        piece.setTier(tier);
        piece.setLastShotMillis(nowMillis);
        // The antimatter cooldown is per actor, and recorded only for a shot that actually fired.
        if (shell == ArtilleryShell.CONDENSED_ANTIMATTER) {
            antimatterShots.put(actor, nowMillis);
        }

        ArtilleryShot shot = new ArtilleryShot(piece.id(), piece.world(), actor, shell, piece.level(), tier, plan, impact);
        // Keep-loaded, from the first block to the last: the whole area
        // the shell passes over plus the ground it will land on.
        String flight = "shot " + (ticketSerial += 1);
        // Chunks under the whole flight plus those the impact touches, all held under one ticket.
        Set<ChunkKey> held = flightChunks(world.getUID(), plan);
        held.addAll(impacts.chunksTouched(world.getUID(), shell, impact));
        impacts.tickets().hold(flight, held);
        // Remembered so land() or a dropped shot can release exactly this ticket.
        flightTickets.put(shot, flight);
        shots.add(shot);

        Position tip = barrelTip(piece);
        ArtilleryCues.launch(new Location(world, tip.x(), tip.y(), tip.z()),
                settings.presentation().launchVolume(), settings.presentation().launchPitch());
        registry.recoil(piece);
        save();
        return ShotResult.accepted();
    }

    /**
     * Pieces that are on and loaded draw full power while busy and
     * nothing otherwise.
     */
    @Override
    public Map<UUID, List<Consumer>> consumers() {
        // Pieces that are off or not loaded are left out entirely rather than listed at zero
        // demand.
        Map<UUID, List<Consumer>> byWorld = new HashMap<>();
        // Wall-clock time, the same clock busy() is checked with in tick().
        long now = System.currentTimeMillis();
        for (ArtilleryDevice piece : registry.all()) {
            if (!piece.on() || !registry.isLoaded(piece)) {
                continue;
            }
            // All or nothing: full power while reloading or in flight, zero otherwise.
            double demand = busy(piece, now) ? settings.powerOf(piece.level()) : 0;
            Pos pos = piece.pos();
            byWorld.computeIfAbsent(piece.world(), key -> new ArrayList<>())
                    .add(new Consumer(consumerId(piece), pos, demand));
        }
        return byWorld;
    }

    // world ticks.

    /**
     * Every tick: reload cues for pieces that became ready. Every 20
     * ticks the entities, held chunks and tickets are ensured; every
     * save interval the state is written.
     */
    public void tick() {
        ticks++;
        // With ENSURE_TICKS = 20 this runs on ticks 20, 40, 60 and so on.
        if (ticks % ENSURE_TICKS == 0) {
            registry.ensureEntities();
            centers.ensureEntities();
            holdChunks();
            impacts.tickets().ensureAll();
        }
        long now = System.currentTimeMillis();
        for (ArtilleryDevice piece : registry.all()) {
            // The cue plays only when refresh returns true and the piece's block is loaded.
            if (registry.refresh(piece, busy(piece, now)) && registry.isLoaded(piece)) {
                ArtilleryCues.reloaded(registry.blockOf(piece).add(0.5, 0.5, 0.5),
                        settings.presentation().reloadVolume());
            }
        }
        if (ticks % saveTicks == 0) {
            save();
        }
    }

    /**
     * Every tick: one advancement of the flight of each shell.
     * Invisibility never stops the flight: while its chunk is unloaded
     * the shell flies hidden; when the chunk comes back it appears
     * wherever it is. A shell whose world is not loaded is dropped.
     */
    public void tickShots() {
        Iterator<ArtilleryShot> it = shots.iterator();
        while (it.hasNext()) {
            ArtilleryShot shot = it.next();
            World world = Bukkit.getWorld(shot.world());
            // The shell vanishes without an impact: ticket released, display removed, shot
            // dropped.
            if (world == null) {
                log.info("Artillery shot from piece " + shot.pieceId() + " dropped: its world is not loaded.");
                impacts.tickets().release(flightTickets.remove(shot));
                flights.hide(shot);
                it.remove();
                continue;
            }

            Position from = shot.previous();
            Position to = shot.position();
            // Visibility follows the shell's current position, not its previous one.
            if (loadedAt(world, to.x(), to.z())) {
                flights.fly(shot, world, from, to);
            } else {
                // The flight runs on; only the shell is no longer there.
                flights.hide(shot);
                // keep the flight's chunk ticket held
                impacts.tickets().ensure(flightTickets.get(shot));
            }

            // Checked after drawing, so the last position is shown before the impact. advance runs
            // only for shells still flying.
            if (shot.landed()) {
                it.remove();
                flights.hide(shot);
                land(world, shot);
                continue;
            }
            shot.advance();
        }
    }

    public void save() {
        // The antimatter map is saved with the pieces, so cooldowns outlast a restart.
        store.write(new ArtilleryStore.Saved(registry.snapshot(), centers.snapshot(), antimatterShots));
    }

    /** Saves, then nothing flies on and every entity goes away. */
    public void shutdown() {
        // Saved before anything is released.
        save();
        registry.releaseAll();
        centers.releaseAll();
        flights.releaseAll();
        flightTickets.clear();
        impacts.tickets().releaseAll();
    }

    private void land(World world, ArtilleryShot shot) {
        // keep-loaded from the splash to the last cleared chunk
        impacts.hold(world, "impact " + (ticketSerial += 1), shot.shell(), shot.impact());
        impacts.tickets().release(flightTickets.remove(shot));
        GroundPoint at = shot.impact().landing();
        // Null when there was no actor, or when the shooter is offline.
        Player shooter = shot.shooter() == null ? null : Bukkit.getPlayer(shot.shooter());
        if (loadedAt(world, at.x(), at.z())) {
            impacts.land(world, shooter, shot.shell(), shot.impact());
            return;
        }
        // Destruction needs its chunk: it comes back first, then blows.
        log.info("Artillery shell from piece " + shot.pieceId() + " waits for its chunk to load before it lands.");
        // Generates the chunk if needed. The impact runs in the callback once it is loaded.
        world.getChunkAtAsync((int) Math.floor(at.x()) >> 4, (int) Math.floor(at.z()) >> 4, true,
                chunk -> impacts.land(world, shooter, shot.shell(), shot.impact()));
    }

    /** Every chunk the planned flight passes over, sampled at each flight tick. */
    private static Set<ChunkKey> flightChunks(UUID world, ArtilleryPlan plan) {
        Set<ChunkKey> chunks = new HashSet<>();
        // Inclusive of both ends: tick 0 (the launch) and lastTick (the landing).
        for (int flightTick = 0; flightTick <= plan.lastTick(); flightTick++) {
            Position at = plan.positionAt(flightTick);
            chunks.add(ChunkKey.of(world, (int) Math.floor(at.x()), (int) Math.floor(at.z())));
        }
        return chunks;
    }

    private List<ItemStack> magazineItems(ArtilleryDevice piece, int shells, int charges) {
        List<ItemStack> stacks = new ArrayList<>();
        // No shell recorded means nothing comes back, whatever the counts say.
        if (piece.shell() == null) {
            return stacks;
        }
        stacks.addAll(items.stacks(ArtilleryIds.shellItemOf(piece.shell()), shells));
        stacks.addAll(items.stacks(ArtilleryIds.chargeItemOf(piece.tier()), charges));
        return stacks;
    }

    private static void storeMagazine(ArtilleryDevice piece, ArtilleryMagazine mag) {
        piece.setMagazine(mag.shells(), mag.charges());
    }

    private boolean busy(ArtilleryDevice piece, long nowMillis) {
        return piece.reloadingAt(nowMillis, table.reloadTicks(piece.level(), piece.tier())) || inFlight(piece);
    }

    /** Whether a shell of this piece is still in the air. */
    private boolean inFlight(ArtilleryDevice piece) {
        for (ArtilleryShot shot : shots) {
            // A linear scan over all shots in the air, run per piece from both ticks and
            // consumers().
            if (shot.pieceId().equals(piece.id())) {
                return true;
            }
        }
        return false;
    }

    private Position launchOf(ArtilleryDevice piece) {
        // Block centre, raised by the level's height. Block (10, 64, -3) with height 1.5 gives
        // (10.5, 65.5, -2.5).
        return new Position(
                piece.pos().x() + 0.5,
                piece.pos().y() + settings.heightOf(piece.level()),
                piece.pos().z() + 0.5
        );
    }

    /** The tip of the posed barrel, where the launch cue plays. */
    private Position barrelTip(ArtilleryDevice piece) {
        Position launch = launchOf(piece);
        // The muzzle vector is scaled by 0.75. (0, 1, 0) puts the tip 0.75 blocks above the launch
        // point.
        double[] muzzle = ArtilleryPose.muzzle(piece.bodyYaw(), piece.barrelPitch());
        return new Position(
                launch.x() + muzzle[0] * MUZZLE_OFFSET_BLOCKS,
                launch.y() + muzzle[1] * MUZZLE_OFFSET_BLOCKS,
                launch.z() + muzzle[2] * MUZZLE_OFFSET_BLOCKS
        );
    }

    private static double groundY(World world, int x, int z) {
        // One above the highest block, so the point is the air on top of it. A highest block at 63
        // gives 64.0.
        return world.getHighestBlockYAt(x, z) + 1.0;
    }

    private static List<Position> playersIn(World world) {
        List<Position> players = new ArrayList<>();
        for (Player player : world.getPlayers()) {
            players.add(new Position(player.getX(), player.getY(), player.getZ()));
        }
        return players;
    }

    private static boolean loadedAt(World world, double x, double z) {
        // floor, then shift: x = -0.2 lies in block -1, chunk -1.
        return world.isChunkLoaded((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    private static String consumerId(ArtilleryDevice piece) {
        Pos pos = piece.pos();
        // Built from world and block position, so consumers() and the satisfaction lookup in
        // verdict name the same consumer.
        return EnergySnapshots.consumerId(piece.world(), pos.x(), pos.y(), pos.z());
    }

    /** Whether a shell was fired, and the reason when it was not. */
    public record ShotResult(boolean fired, String reason) {

        public static ShotResult accepted() {
            return new ShotResult(true, null);
        }

        public static ShotResult refused(String reason) {
            return new ShotResult(false, reason);
        }
    }

    /**
     * changed is false on every refusal. message is always set.
     */
    public record LoadResult(boolean changed, String message) {

        public static LoadResult made(String message) {
            return new LoadResult(true, message);
        }

        public static LoadResult refused(String message) {
            return new LoadResult(false, message);
        }
    }
}
