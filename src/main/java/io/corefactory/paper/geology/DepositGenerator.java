package io.corefactory.paper.geology;

import io.corefactory.core.deposit.Deposit;
import io.corefactory.core.deposit.DepositPlanner;
import io.corefactory.core.deposit.DepositPool;
import io.corefactory.core.deposit.DepositSettings;
import io.corefactory.core.deposit.DepositStore;
import io.corefactory.core.deposit.OreBlocks;
import io.corefactory.core.geology.OreDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Seeds deposits into an arriving chunk, spending at most {@link #MAX_WRITES_PER_CHUNK} writes and
 * recording host blocks that were already there in {@link PatchExclusions}.
 */
public final class DepositGenerator {

    /**
     * The oil ore id. It is kept out of the solid ores and handed to the planner on its own.
     */
    static final String OIL_ORE = "crude_petroleum_deposit";

    /**
     * A byte under this key in a chunk's persistent data means the chunk has been seeded.
     */
    static final NamespacedKey MARKER = new NamespacedKey("corefactory", "deposits");

    /** The most deposit blocks one chunk may write, shared across every deposit it touches. */
    public static final int MAX_WRITES_PER_CHUNK = 4096;

    private final DepositStore store;
    private final DepositSettings settings;
    private final List<String> solidOres;
    private final Map<String, Layer> layers;

    /** The host a deposit lays, which terrain it may reach into, and the y layers it may spawn on. */
    private record Layer(Material host, Set<Material> replace, int minY, int maxY) {}

    public DepositGenerator(DepositStore store, DepositSettings settings, List<OreDefinition> ores) {
        this.store = Objects.requireNonNull(store, "store");
        this.settings = Objects.requireNonNull(settings, "settings");
        Objects.requireNonNull(ores, "ores");
        Map<String, Layer> byId = new HashMap<>();
        for (OreDefinition ore : ores) {
            // A host that is not a block gives the ore no layer, so deposits of that ore are never
            // placed.
            Material host = Material.matchMaterial(ore.host());
            if (host == null || !host.isBlock()) {
                continue;
            }
            Set<Material> replace = new HashSet<>();
            for (String name : ore.replace()) {
                // Names that match no material are dropped. If none match, the ore replaces
                // nothing.
                Material material = Material.matchMaterial(name);
                if (material != null) {
                    replace.add(material);
                }
            }
            // If two definitions share an id, the later one replaces the earlier one here.
            byId.put(ore.id(), new Layer(host, Set.copyOf(replace), ore.minY(), ore.maxY()));
        }
        this.solidOres = DepositPool.solid(ores, OIL_ORE);
        this.layers = Map.copyOf(byId);
    }

    /**
     * Seeds the chunk once, then marks it done. Oil is left out of the solid ores, so without a
     * solid ore there is nothing to do.
     */
    public void populate(Chunk chunk) {
        PersistentDataContainer data = chunk.getPersistentDataContainer();
        // With no solid ores the chunk is left unmarked, so every later load checks it again.
        if (data.has(MARKER, PersistentDataType.BYTE) || solidOres.isEmpty()) {
            return;
        }
        World world = chunk.getWorld();
        List<Deposit> planned = DepositPlanner.planChunk(world.getSeed(), world.getName(), chunk.getX(), chunk.getZ(),
                solidOres, OIL_ORE, settings);
        int writes = 0;
        // These are the coordinates written during this call. An overlapping deposit that finds
        // host material at one of them must not record it as already there.
        Set<Integer> laid = new HashSet<>();
        List<Integer> preexisting = new ArrayList<>();
        for (Deposit deposit : planned) {
            // When the id is already stored, the stored record is placed rather than the newly
            // planned one.
            store.insertIfAbsent(deposit);
            Deposit stored = store.find(deposit.id()).orElse(null);
            Layer layer = stored == null ? null : layers.get(stored.ore());
            if (layer == null) {
                continue;
            }
            // Each deposit gets whatever the chunk has left. After 4000 writes the next deposit
            // may spend 96, and at 0 it only reads.
            writes += place(world, chunk, stored, layer, MAX_WRITES_PER_CHUNK - writes, laid, preexisting);
        }
        // Host blocks that were there before seeding are recorded, so breaking them pays nothing
        // from a deposit. The marker is set only after this.
        PatchExclusions.addAll(chunk, preexisting.stream().mapToInt(Integer::intValue).toArray());
        data.set(MARKER, PersistentDataType.BYTE, (byte) 1);
    }

    /**
     * Writes the deposit's blocks, at most {@code budget} of them, and returns the writes spent.
     * A coordinate showing deposit material already is recorded rather than traded against the
     * budget: such a block costs a read and nothing else.
     */
    private int place(World world, Chunk chunk, Deposit deposit, Layer layer, int budget, Set<Integer> laid,
            List<Integer> preexisting) {
        // These are the chunk's block bounds. Chunk 3 spans blocks 48 to 63, and chunk -1 spans
        // -16 to -1.
        int minX = chunk.getX() * 16;
        int minZ = chunk.getZ() * 16;
        // The deposit's square is clipped to this chunk. With centre 60 and radius 10 in chunk 3,
        // x runs from 50 to 63.
        int fromX = Math.max(minX, deposit.centreX() - deposit.radius());
        int toX = Math.min(minX + 15, deposit.centreX() + deposit.radius());
        int fromZ = Math.max(minZ, deposit.centreZ() - deposit.radius());
        int toZ = Math.min(minZ + 15, deposit.centreZ() + deposit.radius());
        int fromY = Math.max(layer.minY(), world.getMinHeight());
        // The world's max height is exclusive, so the top usable y is one below it.
        int toY = Math.min(layer.maxY(), world.getMaxHeight() - 1);
        double density = settings.oreBlockDensity();
        int written = 0;
        for (int x = fromX; x <= toX; x++) {
            for (int z = fromZ; z <= toZ; z++) {
                if (!deposit.contains(x, z)) {
                    continue;
                }
                for (int y = fromY; y <= toY; y++) {
                    // Only the coordinates the deposit shows at are touched.
                    if (!OreBlocks.shows(deposit.id(), x, y, z, density)) {
                        continue;
                    }
                    Block block = world.getBlockAt(x, y, z);
                    Material type = block.getType();
                    int key = PatchExclusions.pack(x, y, z);
                    // Host material already here is only recorded. It costs a read and no write.
                    if (type == layer.host()) {
                        if (!laid.contains(key)) {
                            preexisting.add(key);
                        }
                    } else if (written < budget && layer.replace().contains(type)) {
                        // The false argument sets the block without applying physics.
                        block.setType(layer.host(), false);
                        laid.add(key);
                        written++;
                    }
                }
            }
        }
        return written;
    }
}
