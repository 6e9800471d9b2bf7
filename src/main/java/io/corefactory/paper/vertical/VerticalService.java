package io.corefactory.paper.vertical;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.energy.Pos;
import io.corefactory.core.logistics.Item;
import io.corefactory.core.logistics.Port;
import io.corefactory.core.vertical.Belt;
import io.corefactory.core.vertical.VerticalCarry;
import io.corefactory.core.vertical.VerticalDir;
import io.corefactory.core.vertical.VerticalIntake;
import io.corefactory.core.vertical.VerticalLevels;
import io.corefactory.core.vertical.VerticalTower;
import io.corefactory.core.vertical.VerticalTowers;
import io.corefactory.paper.logistics.DisplayBudget;
import io.corefactory.paper.machine.ItemRefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/** Keeps every vertical belt alive: the pieces, the towers they build,
 * the items travelling up and down them, and the entities that show it.
 *
 * <p>Two kinds of state live here and stay in sync.
 * <ul>
 *   <li>Per piece: one {@link VerticalBelt} per block, with the display
 *       entity showing it and the interaction entity catching its
 *       clicks.</li>
 *   <li>Per tower: the towers the pieces form, built by
 *       {@link VerticalTowers}, with a {@link VerticalCarry} moving the
 *       items along them.</li>
 * </ul>
 *
 * <p>Everything is kept per world, and towers starting in unloaded chunks
 * are skipped by the tick.
 *
 * <p>It never touches the player: carried items are restored, persisted
 * or dropped. */
public final class VerticalService {

    /** One carried item with the world it is in. */
    private record Carried(UUID world, int x, double y, int z, Item item) {}

    public record Info(int size, int level, int carried, VerticalDir direction) {}

    /** The pieces of one world and the towers they form. */
    private static final class WorldState {
        final Map<Pos, VerticalBelt> belts = new HashMap<>();
        /**
         * Replaced as a whole by each rebuild and never edited in place.
         */
        List<Tower> towers = new ArrayList<>();
        Map<Pos, Tower> byBelt = new HashMap<>();
    }

    /** The layer-one tower plus what carries it and how it is shown. */
    private static final class Tower {
        final VerticalTower shape;
        final VerticalCarry carry;
        final int level;
        final UUID owner;
        /** Parallel to {@code carry}'s order: index i is at position i. */
        final List<Item> items = new ArrayList<>();
        /** Parallel to {@code items}, index i draws at position i —
         * entries can lag behind a replaced item; the render retargets
         * them. */
        final List<Shown> shown = new ArrayList<>();

        /**
         * The carry is sized to the tower's number of blocks.
         */
        Tower(VerticalTower shape, int level, UUID owner) {
            this.shape = shape;
            this.carry = new VerticalCarry(shape.size());
            this.level = level;
            this.owner = owner;
        }

        /** Height of belt position {@code p}. */
        double heightOf(double p) {
            // For UP, position 0 is the bottom block's lower face. For DOWN, it is the top block's
            // upper face. With bottom 64 and top 66, p = 0.5 gives 64.5 going up and 66.5 going
            // down.
            return shape.direction() == VerticalDir.UP
                ? shape.bottom().y() + p
                : shape.top().y() + 1 - p;
        }

        /** Belt position of height {@code y}, clamped to the tower. */
        double coordinateOf(double y) {
            double p = shape.direction() == VerticalDir.UP
                ? y - shape.bottom().y()
                : shape.top().y() + 1 - y;
            // Heights outside the tower clamp to 0 or size, so an item at exactly top + 1 lands at
            // an end.
            return Math.max(0, Math.min(shape.size(), p));
        }
    }

    private static final class Shown {
        final UUID display;
        Item item;
        /** The block the item currently sits in: the display is anchored
         * there and moved by an offset from it. */
        int anchorY;

        Shown(UUID display, Item item, int anchorY) {
            this.display = display;
            this.item = item;
            this.anchorY = anchorY;
        }
    }

    /** Ticks between recovery passes: a piece whose entities were lost
     * gets them back within a second. */
    private static final int ENTITY_TICKS = 20;
    /** Seconds per server tick, for turning speeds into travel. */
    private static final double TICK_SECONDS = 0.05;

    private final CoreFactoryCore core;
    private final VerticalStore store;
    private final VerticalEntities entities;
    private final VerticalLevels levels;
    private final DisplayBudget budget;
    private final Logger log;

    private final Map<String, VerticalBelt> byId = new LinkedHashMap<>();
    private final Map<UUID, WorldState> worlds = new HashMap<>();
    private long ticks;

    public VerticalService(CoreFactoryCore core, ItemRefs refs, VerticalStore store,
        VerticalSettings settings, Logger log) {
        this.core = core;
        this.store = store;
        this.levels = settings.levels();
        this.entities = new VerticalEntities(core, refs);
        this.budget = new DisplayBudget(settings.maxDisplays());
        this.log = log;
    }

    // -- lifecycle ----------------------------------------------------------

    /** Read the store: register the pieces, rebuild the towers and put
     * the carried items back where they were. Displays are the tick's to
     * recreate. */
    public void load() {
        VerticalStore.State saved = store.read();
        for (VerticalStore.Saved belt : saved.belts()) {
            register(new VerticalBelt(belt.id(), belt.world(), belt.pos(),
                belt.level(), belt.direction(), belt.owner()));
        }
        // Every world with pieces gets its towers rebuilt; carried items
        // in worlds without pieces are lost and said so.
        Set<UUID> worlds = new HashSet<>();
        // Only worlds that still have pieces are rebuilt, so items saved for other worlds are
        // never restored.
        for (VerticalBelt belt : byId.values()) {
            worlds.add(belt.world());
        }
        int restored = 0;
        for (UUID world : worlds) {
            List<Carried> carried = new ArrayList<>();
            for (VerticalStore.SavedItem item : saved.items()) {
                if (item.world().equals(world)) {
                    carried.add(new Carried(world, item.x(), item.y(), item.z(), item.item()));
                }
            }
            // This counts every item handed to rebuild, including those it then drops. The warning
            // below therefore covers only worlds without pieces.
            restored += carried.size();
            rebuild(world, carried);
        }
        if (restored < saved.items().size()) {
            log.warning("Vertical belts: " + (saved.items().size() - restored)
                + " item(s) on towers with no belt left are lost.");
        }
    }

    /** Advance every tower whose bottom is in a loaded chunk: travel,
     * output, intake, then render. */
    public void tick(TowerNeighbours neighbours) {
        ticks++;
        // The first recovery pass runs on tick 20, not tick 0.
        if (ticks % ENTITY_TICKS == 0) {
            ensureEntities();
        }
        for (Map.Entry<UUID, WorldState> entry : worlds.entrySet()) {
            World world = Bukkit.getWorld(entry.getKey());
            // An unloaded world keeps its state and simply does not advance.
            if (world == null) {
                continue;
            }
            for (Tower tower : entry.getValue().towers) {
                Pos bottom = tower.shape.bottom();
                // The tower is drawn in its bottom's column, so one chunk check covers it.
                if (!world.isChunkLoaded(bottom.x() >> 4, bottom.z() >> 4)) {
                    continue;
                }
                // Order matters. Output runs before intake so a freed slot can be refilled in the
                // same tick, and render runs last to show this tick's result.
                tower.carry.step(TICK_SECONDS, levels.speed(tower.level), levels.capacity(tower.level));
                output(entry.getKey(), tower, neighbours);
                intake(entry.getKey(), tower, neighbours);
                render(world, tower);
            }
        }
    }

    // -- lookups --------------------------------------------------------------

    /** The belt at this block, if any. */
    public Optional<VerticalBelt> at(Location location) {
        if (location.getWorld() == null) {
            return Optional.empty();
        }
        WorldState state = worlds.get(location.getWorld().getUID());
        if (state == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(state.belts.get(
            new Pos(location.getBlockX(), location.getBlockY(), location.getBlockZ())));
    }

    /**
     * Linear scan over every piece of every world.
     */
    public Optional<VerticalBelt> byInteraction(UUID entity) {
        return byId.values().stream()
            .filter(belt -> entity.equals(belt.interaction()))
            .findFirst();
    }

    public boolean contains(UUID world, Pos cell) {
        WorldState state = worlds.get(world);
        return state != null && state.belts.containsKey(cell);
    }

    /** The tower this piece belongs to: size, level, how much it carries
     * and its direction. */
    public Optional<Info> infoOf(VerticalBelt belt) {
        WorldState state = worlds.get(belt.world());
        // A piece that is registered but belongs to no tower gives no info.
        Tower tower = state == null ? null : state.byBelt.get(belt.pos());
        if (tower == null) {
            return Optional.empty();
        }
        return Optional.of(new Info(tower.shape.size(), tower.level,
            tower.items.size(), tower.shape.direction()));
    }

    /** The port of the tower at this piece.
     *
     * @param takePermitted whether taking items from the tower is allowed */
    public Optional<Port> portAt(UUID world, Pos cell, BooleanSupplier takePermitted) {
        WorldState state = worlds.get(world);
        Tower tower = state == null ? null : state.byBelt.get(cell);
        if (tower == null) {
            return Optional.empty();
        }
        // The port shares the live carry and item list, so what it accepts or takes changes the
        // tower directly.
        return Optional.of(new VerticalBeltPort(tower.carry, tower.items,
            tower.shape.carryBlock(cell), levels.capacity(tower.level), takePermitted));
    }

    // -- building -------------------------------------------------------------

    /** Put a piece on the block: give it and its neighbours one direction,
     * rebuild the towers and show it. The neighbour at {@code clicked} has
     * the first say on the direction. */
    public VerticalBelt add(UUID world, Pos pos, int level, UUID owner, Pos clicked) {
        WorldState state = state(world);
        Pos above = new Pos(pos.x(), pos.y() + 1, pos.z());
        Pos below = new Pos(pos.x(), pos.y() - 1, pos.z());
        VerticalBelt aboveBelt = state.belts.get(above);
        VerticalBelt belowBelt = state.belts.get(below);
        // The piece adopts the direction of the neighbour it was built
        // against, else that of the other neighbour, else UP.
        boolean clickedBelow = below.equals(clicked);
        Optional<VerticalDir> preferred = Optional.ofNullable(clickedBelow ? belowBelt : aboveBelt)
            .map(VerticalBelt::direction);
        Optional<VerticalDir> other = Optional.ofNullable(clickedBelow ? aboveBelt : belowBelt)
            .map(VerticalBelt::direction);
        VerticalDir direction = VerticalRules.adoptDirection(preferred, other);
        // The carried items are taken before the towers change and put
        // back onto the rebuilt ones.
        List<Carried> carried = carriedOf(world);
        if (aboveBelt != null) {
            // Both neighbouring runs are turned to the same direction, so they join into one run
            // through the new piece.
            cascade(state, above, direction);
        }
        if (belowBelt != null) {
            cascade(state, below, direction);
        }
        VerticalBelt belt = new VerticalBelt(UUID.randomUUID().toString(),
            world, pos, level, direction, owner);
        register(belt);
        // Rebuild must follow register so the new piece is part of the geometry.
        rebuild(world, carried);
        // The cascade can have turned the neighbours' runs.
        turnAll(state);
        // Spawns the new piece's entities now rather than on the next recovery pass.
        ensureEntities();
        save();
        return belt;
    }

    public List<VerticalBelt> all() {
        return List.copyOf(byId.values());
    }

    /** Take a piece down. The towers are rebuilt around what they carried
     * and what no longer fits is dropped. Returns the device item of the
     * piece for the caller to hand out. */
    public List<ItemStack> remove(VerticalBelt belt) {
        List<ItemStack> drops = new ArrayList<>();
        WorldState state = worlds.get(belt.world());
        // Identity, not just position: a stale object for a removed or replaced piece is ignored
        // and yields no drops.
        if (state == null || state.belts.get(belt.pos()) != belt) {
            return drops;
        }
        // Taken while the piece is still part of its tower.
        List<Carried> carried = carriedOf(belt.world());
        state.belts.remove(belt.pos());
        byId.remove(belt.id());
        VerticalEntities.remove(belt.display());
        VerticalEntities.remove(belt.interaction());
        entities.deviceItem(belt.level()).ifPresent(drops::add);
        // Items whose height now lies on no tower, or that do not fit there, drop at their block.
        rebuild(belt.world(), carried);
        save();
        return drops;
    }

    /** Change how a tower faces, visibly and persisted. The carried items
     * are restored onto the rebuilt towers. Returns false when the piece is
     * not registered or already faces that way. */
    public boolean setDirection(VerticalBelt belt, VerticalDir direction) {
        WorldState state = worlds.get(belt.world());
        // Only the clicked piece's direction is compared. A run facing that way at this piece
        // returns false.
        if (state == null || state.belts.get(belt.pos()) != belt
            || belt.direction() == direction) {
            return false;
        }
        List<Carried> carried = carriedOf(belt.world());
        cascade(state, belt.pos(), direction);
        rebuild(belt.world(), carried);
        // Every piece of the world is turned, not only the one clicked:
        // the cascade can change the whole connected run.
        turnAll(state);
        save();
        return true;
    }

    // -- persistence ---------------------------------------------------------

    /** Persist the whole state: pieces and the items they carry. */
    public void save() {
        List<VerticalStore.Saved> belts = new ArrayList<>();
        for (VerticalBelt belt : byId.values()) {
            belts.add(new VerticalStore.Saved(belt.id(), belt.owner(),
                belt.world(), belt.pos(), belt.level(), belt.direction()));
        }
        List<VerticalStore.SavedItem> items = new ArrayList<>();
        // Worlds whose pieces are all gone keep an empty state and contribute no items.
        for (UUID world : worlds.keySet()) {
            for (Carried carried : carriedOf(world)) {
                items.add(new VerticalStore.SavedItem(carried.world(), carried.x(),
                    carried.y(), carried.z(), carried.item()));
            }
        }
        // Every call rewrites the complete state.
        store.write(new VerticalStore.State(belts, items));
    }

    // -- entities ---------------------------------------------------------------

    /** Remove the entities of the pieces in an unloading chunk and the
     * item displays of towers starting there; the carried items stay. */
    public void unloaded(Chunk chunk) {
        for (VerticalBelt belt : byId.values()) {
            if (inChunk(belt.world(), belt.pos(), chunk)) {
                VerticalEntities.remove(belt.display());
                VerticalEntities.remove(belt.interaction());
                // Cleared so the recovery pass respawns them once the chunk is loaded again.
                belt.setDisplay(null);
                belt.setInteraction(null);
            }
        }
        WorldState state = worlds.get(chunk.getWorld().getUID());
        if (state != null) {
            for (Tower tower : state.towers) {
                if (inChunk(chunk.getWorld().getUID(), tower.shape.bottom(), chunk)) {
                    // The tower keeps its items. Only the displays go, and their budget is
                    // returned.
                    releaseDisplays(tower);
                }
            }
        }
    }

    /** Remove the entities in a chunk that no piece or tower claims. */
    public void sweep(Chunk chunk) {
        // Entities of all worlds are collected, not just the chunk's.
        Set<UUID> ownedBelts = new HashSet<>();
        for (VerticalBelt belt : byId.values()) {
            if (belt.display() != null) {
                ownedBelts.add(belt.display());
            }
            if (belt.interaction() != null) {
                ownedBelts.add(belt.interaction());
            }
        }
        Set<UUID> shown = new HashSet<>();
        for (WorldState state : worlds.values()) {
            for (Tower tower : state.towers) {
                for (Shown item : tower.shown) {
                    shown.add(item.display);
                }
            }
        }
        entities.sweep(chunk, ownedBelts, shown);
    }

    /** Remove every entity the pieces and towers show. */
    public void shutdown() {
        for (VerticalBelt belt : byId.values()) {
            VerticalEntities.remove(belt.display());
            VerticalEntities.remove(belt.interaction());
            belt.setDisplay(null);
            belt.setInteraction(null);
        }
        for (WorldState state : worlds.values()) {
            for (Tower tower : state.towers) {
                releaseDisplays(tower);
            }
        }
    }

    // -- travel ------------------------------------------------------------------

    private void output(UUID world, Tower tower, TowerNeighbours neighbours) {
        // Nothing has reached the output end.
        if (tower.carry.waiting() == 0) {
            return;
        }
        // Index 0 is the item that leaves, matching {@code carry.output(1)} below.
        Item item = tower.items.get(0);
        Pos cell = tower.shape.outputCell();
        // A regular belt takes the item itself; any other device has to
        // accept it through its port, else it keeps waiting in the carry.
        boolean taken;
        if (neighbours.isRegularBelt(world, cell)) {
            taken = neighbours.putOnRegularBelt(world, cell, item);
        } else {
            taken = neighbours.portAt(world, cell, tower.owner)
                .filter(port -> port.accepts(item))
                .map(port -> {
                    port.accept(item);
                    return true;
                })
                .orElse(false);
        }
        // An item nobody took stays at the output end and is offered again next tick.
        if (taken) {
            tower.carry.output(1);
            tower.items.remove(0);
        }
    }

    private void intake(UUID world, Tower tower, TowerNeighbours neighbours) {
        // Without a source at the input end, nothing is pulled.
        neighbours.sourceAt(world, tower.shape.inputEndCell(), tower.owner)
            .ifPresent(source -> VerticalIntake.pull(tower.carry, tower.items,
                levels.capacity(tower.level), source));
    }

    private void render(World world, Tower tower) {
        Pos bottom = tower.shape.bottom();
        List<Double> positions = tower.carry.positions();
        int wanted = tower.items.size();
        for (int i = 0; i < wanted; i++) {
            // The block the item sits in is the anchor, the rest is the
            // offset from its centre.
            double y = tower.heightOf(positions.get(i));
            // For example, y = 65.3 gives anchor 65 and dy = 65.3 − 65.5 = −0.2.
            int anchorY = (int) Math.floor(y);
            double dy = y - (anchorY + 0.5);
            Item item = tower.items.get(i);
            // Displays are only ever added at the end, and every break stops the loop. That keeps
            // {@code shown} a prefix of {@code items}, so index i stays aligned.
            if (i >= tower.shown.size()) {
                Optional<ItemStack> stack = entities.stackOf(item);
                if (stack.isEmpty()) {
                    // Items without a stack, and all items after them, stay unshown this tick.
                    break;
                }
                DisplayBudget.Take take = budget.take();
                // Only REFUSED_WARN logs. Other refusals stay silent.
                if (take == DisplayBudget.Take.REFUSED_WARN) {
                    log.warning("Vertical belts: the item displays on towers are capped at "
                        + budget.cap() + " (vertical-belt.max-item-displays). "
                        + "More items are carried but not shown until some leave the towers.");
                }
                if (take != DisplayBudget.Take.TAKEN) {
                    break;
                }
                UUID display = entities.spawnItem(
                    new Location(world, bottom.x(), anchorY, bottom.z()), stack.get(), dy);
                tower.shown.add(new Shown(display, item, anchorY));
                continue;
            }
            Shown shown = tower.shown.get(i);
            // Items leaving from the front shift the list, so a display can now stand for a
            // different item.
            if (!shown.item.equals(item)) {
                entities.stackOf(item).ifPresent(stack -> entities.setItem(shown.display, stack));
                shown.item = item;
            }
            if (shown.anchorY != anchorY) {
                entities.anchor(shown.display, new Location(world, bottom.x(), anchorY, bottom.z()));
                shown.anchorY = anchorY;
            }
            // False means the display entity is gone.
            if (!entities.moveItem(shown.display, dy)) {
                // A lost display releases all of the tower's displays; the
                // next render spawns them again.
                releaseDisplays(tower);
                return;
            }
        }
        // Remove the displays left over after items have left.
        while (tower.shown.size() > wanted) {
            Shown extra = tower.shown.remove(tower.shown.size() - 1);
            VerticalEntities.remove(extra.display);
            budget.giveBack();
        }
    }

    // -- internals -----------------------------------------------------------------

    /** Turn every piece's display of the world to the piece's direction. */
    private void turnAll(WorldState state) {
        for (VerticalBelt belt : state.belts.values()) {
            // Runs for pieces in unloaded chunks too, whose display may be null.
            entities.turnBelt(belt.display(), belt.direction());
        }
    }

    private void ensureEntities() {
        for (VerticalBelt belt : byId.values()) {
            World world = Bukkit.getWorld(belt.world());
            // Pieces in unloaded worlds or chunks stay without entities until a later pass.
            if (world == null || !world.isChunkLoaded(belt.pos().x() >> 4, belt.pos().z() >> 4)) {
                continue;
            }
            Location block = new Location(world, belt.pos().x(), belt.pos().y(), belt.pos().z());
            // A null from {@code getEntity} means the recorded entity no longer exists.
            if (belt.display() == null || Bukkit.getEntity(belt.display()) == null) {
                belt.setDisplay(entities.spawnBelt(block, entities.beltItem(belt.level()),
                    belt.direction(), belt.id()));
            }
            if (belt.interaction() == null || Bukkit.getEntity(belt.interaction()) == null) {
                belt.setInteraction(entities.spawnInteraction(block, belt.id()));
            }
        }
    }

    /** Throw the world's towers away (showing nothing), build them anew
     * from the pieces and restore the carried items onto them; what fits
     * nowhere is dropped. */
    private void rebuild(UUID world, List<Carried> carried) {
        WorldState state = state(world);
        for (Tower old : state.towers) {
            releaseDisplays(old);
        }
        // An empty world skips the tower search altogether.
        List<VerticalTower> shapes = state.belts.isEmpty()
            ? List.of() : VerticalTowers.towersOf(geometryOf(state));
        List<Tower> towers = new ArrayList<>();
        Map<Pos, Tower> byBelt = new HashMap<>();
        for (VerticalTower shape : shapes) {
            // Level and owner come from the piece at the output end, whatever the other pieces
            // are.
            VerticalBelt output = state.belts.get(shape.outputEnd());
            Tower tower = new Tower(shape, output.level(), output.owner());
            towers.add(tower);
            for (Pos position : shape.positions()) {
                byBelt.put(position, tower);
            }
        }
        state.towers = towers;
        state.byBelt = byBelt;
        for (Carried item : carried) {
            if (!restore(state, item)) {
                drop(item);
            }
        }
    }

    /** Put an item on the tower its block column belongs to, if it fits
     * at its height. */
    private boolean restore(WorldState state, Carried item) {
        for (Tower tower : state.towers) {
            Pos bottom = tower.shape.bottom();
            Pos top = tower.shape.top();
            // Heights from the bottom up to top + 1 inclusive belong to the column. The first
            // matching tower wins.
            if (bottom.x() == item.x() && bottom.z() == item.z()
                && item.y() >= bottom.y() && item.y() <= top.y() + 1) {
                // A negative slot means the carry has no room at that position.
                int slot = tower.carry.place(tower.coordinateOf(item.y()),
                    levels.capacity(tower.level));
                if (slot < 0) {
                    return false;
                }
                // Inserting at the carry's slot keeps {@code items} parallel to the positions.
                tower.items.add(slot, item.item());
                return true;
            }
        }
        return false;
    }

    private void drop(Carried item) {
        World world = Bukkit.getWorld(item.world());
        // Without a loaded world the item cannot be dropped and is lost.
        if (world == null) {
            log.warning("Vertical belts: an item was lost because its world is not loaded.");
            return;
        }
        // For example, x = 10, y = 65.7, z = −3 drops at 10.5, 65.5, −2.5, the centre of the
        // block.
        Location spot = new Location(world, item.x() + 0.5, Math.floor(item.y()) + 0.5, item.z() + 0.5);
        entities.stackOf(item.item())
            .ifPresent(stack -> world.dropItemNaturally(spot, stack));
    }

    /**
     * Absolute heights rather than belt positions, so items survive changes of shape or direction.
     */
    private List<Carried> carriedOf(UUID world) {
        List<Carried> carried = new ArrayList<>();
        WorldState state = worlds.get(world);
        if (state == null) {
            return carried;
        }
        for (Tower tower : state.towers) {
            Pos bottom = tower.shape.bottom();
            List<Double> positions = tower.carry.positions();
            for (int i = 0; i < positions.size(); i++) {
                carried.add(new Carried(world, bottom.x(), tower.heightOf(positions.get(i)),
                    bottom.z(), tower.items.get(i)));
            }
        }
        return carried;
    }

    /** Turn the run connected to {@code anyBelt} and copy the new
     * directions onto the pieces. */
    private static void cascade(WorldState state, Pos anyBelt, VerticalDir direction) {
        // Towers are built fresh from the current pieces, not taken from {@code state.towers}.
        Map<Pos, Belt> changed = VerticalTowers.setDirection(
            VerticalTowers.towersOf(geometryOf(state)), anyBelt, direction);
        for (Map.Entry<Pos, Belt> entry : changed.entrySet()) {
            state.belts.get(entry.getKey()).setDirection(entry.getValue().direction());
        }
    }

    private static Map<Pos, Belt> geometryOf(WorldState state) {
        Map<Pos, Belt> geometry = new HashMap<>();
        for (Map.Entry<Pos, VerticalBelt> entry : state.belts.entrySet()) {
            geometry.put(entry.getKey(), entry.getValue().belt());
        }
        return geometry;
    }

    private void register(VerticalBelt belt) {
        byId.put(belt.id(), belt);
        state(belt.world()).belts.put(belt.pos(), belt);
    }

    private WorldState state(UUID world) {
        // States are created on demand and never removed.
        return worlds.computeIfAbsent(world, key -> new WorldState());
    }

    private void releaseDisplays(Tower tower) {
        for (Shown shown : tower.shown) {
            VerticalEntities.remove(shown.display);
            budget.giveBack();
        }
        tower.shown.clear();
    }

    private static boolean inChunk(UUID world, Pos pos, Chunk chunk) {
        // The shift floors negative coordinates too: x = −1 is chunk −1, not 0.
        return chunk.getWorld().getUID().equals(world)
            && (pos.x() >> 4) == chunk.getX() && (pos.z() >> 4) == chunk.getZ();
    }

    private static boolean inChunk(VerticalBelt belt, Chunk chunk) {
        return inChunk(belt.world(), belt.pos(), chunk);
    }
}
