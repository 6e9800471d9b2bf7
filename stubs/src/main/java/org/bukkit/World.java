/*
 * Nothing in this stub advances or unloads by itself. Time moves only through standInTick, and
 * chunks unload only through standInUnloadChunk, while a Paper server ticks and unloads chunks
 * without tickets on its own.
 */
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Bukkit's {@code World}: blocks (air where unset), block inventories, chunks with plug-in tickets,
 * entities, border, time and weather, kept in memory; the blocks, block inventories and chunk data are saved to a
 * file when the server stops. Particles and sounds are dropped.
 */
public class World {
    private static final int MIN_HEIGHT = -64;
    private static final int MAX_HEIGHT = 320;

    private final String name;
    private final UUID id;
    private final long seed;
    private final Map<Long, BlockData> blocks = new HashMap<>();
    private final Map<Block, Container> containers = new HashMap<>();
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final Map<Long, Set<Plugin>> tickets = new HashMap<>();
    private final Set<Entity> entities = new LinkedHashSet<>();
    private final WorldBorder border = new WorldBorder(this);
    private long fullTime;

    public World(String name) {
        this(name, UUID.randomUUID());
    }

    public World(String name, UUID id) {
        this.name = name;
        this.id = id;
        this.seed = name.hashCode(); // fixed per name, so a test world always has the same deposits
    }

    public String getName() { return name; }
    public UUID getUID() { return id; }
    public long getSeed() { return seed; }
    public File getWorldFolder() { return new File(Bukkit.getWorldContainer(), name); }
    public int getMinHeight() { return MIN_HEIGHT; }
    public int getMaxHeight() { return MAX_HEIGHT; }
    public WorldBorder getWorldBorder() { return border; }

    // --- time and weather ---------------------------------------------------

    public long getFullTime() { return fullTime; }
    public long getTime() { return fullTime % 24000; }

    /** Moves forward to the given time of day. */
    public void setTime(long time) { fullTime += Math.floorMod(time - fullTime, 24000L); }

    /** Weather never changes here: nothing sets it. */
    public boolean hasStorm() { return false; }
    public boolean isThundering() { return false; }

    /** One server tick of world time. */
    public void standInTick() { fullTime++; }

    // --- blocks -------------------------------------------------------------

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public BlockData getBlockData(int x, int y, int z) {
        BlockData data = blocks.get(key(x, y, z));
        return data == null ? Material.AIR.createBlockData() : data.clone();
    }

    public BlockData getBlockData(Location location) {
        return getBlockData(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public Material getType(int x, int y, int z) {
        BlockData data = blocks.get(key(x, y, z));
        return data == null ? Material.AIR : data.getMaterial();
    }

    public void setType(int x, int y, int z, Material type) {
        if (getType(x, y, z) != type) setBlockData(x, y, z, type.createBlockData());
    }

    /** Sets the block; a change of material drops the inventory the old block kept. */
    public void setBlockData(int x, int y, int z, BlockData data) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return;
        if (getType(x, y, z) != data.getMaterial()) containers.remove(new Block(this, x, y, z));
        if (data.getMaterial() == Material.AIR) blocks.remove(key(x, y, z));
        else blocks.put(key(x, y, z), data.clone());
    }

    /** The y of the highest block that is not air in the column, or one below the world's floor. */
    public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX_HEIGHT - 1; y >= MIN_HEIGHT; y--) {
            if (!getType(x, y, z).isAir()) return y;
        }
        return MIN_HEIGHT - 1;
    }

    /** The container state a block keeps its inventory in, made by {@code make} on first use. */
    public Container standInContainer(Block block, Function<Block, Container> make) {
        return containers.computeIfAbsent(block, make);
    }

    /** The block's own inventory, not the double chest it may be half of. */
    private static Inventory own(Container container) {
        Inventory inventory = container.getInventory();
        if (!(inventory instanceof DoubleChestInventory both)) return inventory;
        return both.getLeftSide().getHolder() == container ? both.getLeftSide() : both.getRightSide();
    }

    // --- saving -------------------------------------------------------------

    /** Writes the blocks that were set, with their data, the block inventories and the generated chunks' data. */
    public void standInSave(File file) throws IOException {
        Map<String, Object> blockData = new LinkedHashMap<>(), inventories = new LinkedHashMap<>(),
                chunkData = new LinkedHashMap<>();
        blocks.forEach((key, data) -> blockData.put((int) (key >> 38) + "," + (int) (key << 52 >> 52) + ","
                + (int) (key << 26 >> 38), data.getAsString()));
        containers.forEach((block, container) -> {
            Map<Integer, Object> slots = new LinkedHashMap<>();
            Inventory inventory = own(container);
            for (int i = 0; i < inventory.getSize(); i++) {
                if (inventory.getItem(i) != null) slots.put(i, inventory.getItem(i).serialize());
            }
            if (!slots.isEmpty()) inventories.put(block.getX() + "," + block.getY() + "," + block.getZ(), slots);
        });
        chunks.values().stream().filter(Chunk::isGenerated).forEach(chunk -> chunkData.put(chunk.getX() + ","
                + chunk.getZ(), chunk.getPersistentDataContainer().standInSerialize()));
        Files.createDirectories(file.toPath().getParent());
        Files.writeString(file.toPath(), new Yaml().dump(Map.of("blocks", blockData, "inventories", inventories,
                "chunks", chunkData)), StandardCharsets.UTF_8);
    }

    /** Reads what {@link #standInSave} wrote, if anything; the chunks named are generated and not loaded. */
    public void standInLoad(File file) throws IOException {
        if (!file.isFile()) return;
        Map<String, Map<String, Object>> saved = new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        saved.get("blocks").forEach((at, data) -> {
            int[] xyz = numbers(at);
            setBlockData(xyz[0], xyz[1], xyz[2], BlockData.standInParse((String) data));
        });
        saved.get("inventories").forEach((at, slots) -> {
            int[] xyz = numbers(at);
            Block block = getBlockAt(xyz[0], xyz[1], xyz[2]);
            block.getState();
            Inventory inventory = own(containers.get(block));
            ((Map<?, ?>) slots).forEach((slot, item) -> inventory.setItem((Integer) slot, ItemStack.deserialize((Map<?, ?>) item)));
        });
        saved.get("chunks").forEach((at, data) -> {
            int[] xz = numbers(at);
            Chunk chunk = chunk(xz[0], xz[1]);
            chunk.generated = true;
            chunk.getPersistentDataContainer().standInDeserialize((Map<?, ?>) data);
        });
    }

    /** The coordinates of an {@code x,y,z} or {@code x,z} key of the save file. */
    private static int[] numbers(String at) {
        return Arrays.stream(at.split(",")).mapToInt(Integer::parseInt).toArray();
    }

    // --- chunks -------------------------------------------------------------

    private static long chunkKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    private Chunk chunk(int x, int z) {
        return chunks.computeIfAbsent(chunkKey(x, z), k -> new Chunk(this, x, z));
    }

    /** The chunk, loaded first if it is not. */
    public Chunk getChunkAt(int x, int z) {
        standInLoadChunk(x, z);
        return chunk(x, z);
    }

    public boolean isChunkLoaded(int x, int z) { return chunk(x, z).loaded; }

    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(Chunk::isLoaded).toArray(Chunk[]::new);
    }

    /** Loads the chunk (generating it when asked) and hands it on; null when not generated and not to be. */
    public void getChunkAtAsync(int x, int z, boolean generate, Consumer<? super Chunk> callback) {
        Chunk chunk = chunk(x, z);
        if (!chunk.generated && !generate) {
            // The callback runs at once, before this method returns, even when the chunk has to be
            // generated; Paper may run it on a later tick.
            callback.accept(null);
            return;
        }
        standInLoadChunk(x, z);
        callback.accept(chunk);
    }

    public Collection<Plugin> getPluginChunkTickets(int x, int z) {
        return List.copyOf(tickets.getOrDefault(chunkKey(x, z), Set.of()));
    }

    /** Loads the chunk and keeps it loaded for the plug-in; false when the plug-in already holds it. */
    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        standInLoadChunk(x, z);
        // There is no check that the plug-in is enabled, which Bukkit makes before adding a
        // ticket.
        return tickets.computeIfAbsent(chunkKey(x, z), k -> new LinkedHashSet<>()).add(plugin);
    }

    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        Set<Plugin> held = tickets.get(chunkKey(x, z));
        return held != null && held.remove(plugin);
    }

    /** Loads the chunk, firing ChunkLoadEvent. */
    public boolean standInLoadChunk(int x, int z) {
        Chunk chunk = chunk(x, z);
        if (chunk.loaded) return true;
        chunk.loaded = true;
        chunk.generated = true;
        call(new ChunkLoadEvent(chunk));
        return true;
    }

    /** Unloads the chunk, firing ChunkUnloadEvent first; false while a plug-in ticket holds it. */
    public boolean standInUnloadChunk(int x, int z) {
        Chunk chunk = chunk(x, z);
        if (!chunk.loaded) return true;
        if (!getPluginChunkTickets(x, z).isEmpty()) return false;
        call(new ChunkUnloadEvent(chunk));
        chunk.loaded = false;
        // Entities that are not saved with the chunk are gone once it unloads.
        for (Entity e : entities) {
            if (!(e instanceof Player) && !e.isPersistent() && e.getLocation().getBlockX() >> 4 == x
                    && e.getLocation().getBlockZ() >> 4 == z) e.remove();
        }
        return true;
    }

    private static void call(Event event) {
        if (Bukkit.getServer() != null) Bukkit.getPluginManager().callEvent(event);
    }

    // --- entities -----------------------------------------------------------

    public <T extends Entity> T spawn(Location location, Class<T> type) {
        return spawn(location, type, null);
    }

    /** Makes the entity with its public no-arg constructor, places it here, adds it, then runs {@code setup}. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        T entity;
        try {
            entity = type.getConstructor().newInstance();
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getName(), e);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getName(), e.getCause());
        }
        Location at = location.clone();
        getChunkAt(at.getBlockX() >> 4, at.getBlockZ() >> 4);
        entity.standInSpawn(this, at);
        entities.add(entity);
        // Setup runs after the entity is already in the world's entity set, whereas Bukkit runs
        // the consumer before the entity is added to the world.
        if (setup != null) setup.accept(entity);
        return entity;
    }

    /** Adds an entity made elsewhere (a joining player, an entity moved here). */
    public void standInAdd(Entity entity) { entities.add(entity); }

    /** Valid entities in this world whose chunk is loaded (players always). */
    public List<Entity> getEntities() {
        entities.removeIf(e -> !e.isValid() || e.getWorld() != this);
        List<Entity> shown = new ArrayList<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            if (entity instanceof Player || isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) shown.add(entity);
        }
        return shown;
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : getEntities()) if (entity instanceof Player player) players.add(player);
        return players;
    }

    public Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter) {
        List<Entity> near = new ArrayList<>();
        for (Entity entity : getEntities()) {
            if (entity.getBoundingBox().overlaps(box) && (filter == null || filter.test(entity))) near.add(entity);
        }
        return near;
    }

    public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z, Predicate<? super Entity> filter) {
        return getNearbyEntities(new BoundingBox(at.getX() - x, at.getY() - y, at.getZ() - z,
                at.getX() + x, at.getY() + y, at.getZ() + z), filter);
    }

    public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z) {
        return getNearbyEntities(at, x, y, z, null);
    }

    public Collection<LivingEntity> getNearbyLivingEntities(Location at, double x, double y, double z) {
        List<LivingEntity> near = new ArrayList<>();
        for (Entity e : getNearbyEntities(at, x, y, z, e -> e instanceof LivingEntity)) near.add((LivingEntity) e);
        return near;
    }

    public Collection<Player> getNearbyPlayers(Location at, double radius) {
        List<Player> near = new ArrayList<>();
        for (Entity e : getNearbyEntities(at, radius, radius, radius, e -> e instanceof Player)) near.add((Player) e);
        return near;
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lands exactly at the given location; Bukkit's dropItemNaturally shifts it by a
        // small random offset.
        return spawn(location, Item.class, dropped -> dropped.setItemStack(item.clone()));
    }

    public FallingBlock spawnFallingBlock(Location location, BlockData data) {
        return spawn(location, FallingBlock.class, falling -> falling.setBlockData(data.clone()));
    }

    /**
     * An explosion that hurts living entities within twice its power, by vanilla's falloff with full exposure.
     * Fire and block breaking are not modelled.
     */
    public boolean createExplosion(Location at, float power, boolean setFire, boolean breakBlocks) {
        double reach = power * 2.0;
        for (LivingEntity living : getNearbyLivingEntities(at, reach, reach, reach)) {
            double distance = living.getLocation().distance(at);
            if (distance > reach) continue;
            double impact = 1 - distance / reach;
            living.damage((impact * impact + impact) / 2 * 7 * reach + 1);
        }
        // The result is always true and no knockback is applied, whereas Bukkit returns false when
        // the explosion is cancelled.
        return true;
    }

    // --- ray traces ---------------------------------------------------------

    /** The first block along the ray, walking the cells it crosses; each block counts as its full cell. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids,
            boolean ignorePassable) {
        Vector from = start.toVector();
        Vector d = direction.clone().normalize();
        double[] p = {from.getX(), from.getY(), from.getZ()}, v = {d.getX(), d.getY(), d.getZ()};
        int[] cell = new int[3], step = new int[3];
        double[] next = new double[3], delta = new double[3];
        for (int i = 0; i < 3; i++) {
            cell[i] = (int) Math.floor(p[i]);
            step[i] = v[i] > 0 ? 1 : v[i] < 0 ? -1 : 0;
            delta[i] = v[i] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(v[i]);
            next[i] = v[i] == 0 ? Double.POSITIVE_INFINITY : (v[i] > 0 ? cell[i] + 1 - p[i] : p[i] - cell[i]) * delta[i];
        }
        double t = 0;
        while (t <= maxDistance) {
            Block block = getBlockAt(cell[0], cell[1], cell[2]);
            if (stops(block, fluids, ignorePassable)) {
                RayTraceResult hit = block.getBoundingBox().rayTrace(from, d, maxDistance);
                if (hit != null) return new RayTraceResult(hit.getHitPosition(), block, hit.getHitBlockFace(), null);
            }
            int axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            t = next[axis];
            next[axis] += delta[axis];
            cell[axis] += step[axis];
        }
        return null;
    }

    private static boolean stops(Block block, FluidCollisionMode fluids, boolean ignorePassable) {
        if (block.isEmpty()) return false;
        // Any liquid stops the ray unless the mode is NEVER, so SOURCE_ONLY acts like ALWAYS here;
        // Bukkit's SOURCE_ONLY stops only at source blocks.
        if (block.isLiquid()) return fluids != FluidCollisionMode.NEVER;
        return !(ignorePassable && block.isPassable());
    }

    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance,
            Predicate<? super Entity> filter) {
        return rayTraceEntities(start, direction, maxDistance, 0, filter);
    }

    /** The nearest entity whose box, grown by {@code raySize}, the ray enters. */
    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize,
            Predicate<? super Entity> filter) {
        Vector from = start.toVector();
        RayTraceResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity entity : getEntities()) {
            if (filter != null && !filter.test(entity)) continue;
            RayTraceResult hit = entity.getBoundingBox().expand(raySize).rayTrace(from, direction, maxDistance);
            if (hit == null) continue;
            double distance = hit.getHitPosition().distanceSquared(from);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new RayTraceResult(hit.getHitPosition(), null, hit.getHitBlockFace(), entity);
            }
        }
        return best;
    }

    /** Blocks and entities together: whichever the ray reaches first. */
    public RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids,
            boolean ignorePassable, double raySize, Predicate<? super Entity> filter) {
        RayTraceResult block = rayTraceBlocks(start, direction, maxDistance, fluids, ignorePassable);
        double reach = block == null ? maxDistance : block.getHitPosition().distance(start.toVector());
        RayTraceResult entity = rayTraceEntities(start, direction, reach, raySize, filter);
        return entity != null ? entity : block;
    }

    // --- effects (dropped) --------------------------------------------------

    public void spawnParticle(Particle particle, double x, double y, double z, int count) {
    }

    public void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX,
            double offsetY, double offsetZ, double extra) {
    }

    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX,
            double offsetY, double offsetZ, double extra, T data) {
    }

    public void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
    }

    public <T> void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data) {
    }

    public void playSound(Location at, Sound sound, SoundCategory category, float volume, float pitch) {
    }

    public void playSound(Location at, String sound, SoundCategory category, float volume, float pitch) {
    }

    @Override
    public String toString() { return "World{" + name + "}"; }
}
