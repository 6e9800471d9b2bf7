/*
 * One indexed energy device keeps its id, kind, level and base block, plus the UUIDs of its
 * spawned display, upper display and interaction entity and its hologram. The identity fields are
 * final, while the entity references start null and are set and cleared through package-private
 * setters as chunks load and unload and devices are removed. The item id derived from kind and
 * level also gives the device's height through Footprint.
 */
package io.corefactory.paper.energy;

import io.corefactory.core.device.Footprint;
import io.corefactory.core.energy.DeviceKind;
import io.corefactory.core.energy.Pos;
import io.corefactory.paper.hologram.Hologram;

import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;

/** One placed energy device: a pylon as it is, or the base of an accumulator or a generator. */
public class EnergyDevice {

    private final String id;
    private final DeviceKind kind;
    private final Location block;
    private final int level;

    // The model, the click box and the hologram; null while not spawned.
    private UUID display;
    private UUID topDisplay;
    private UUID interaction;
    private Hologram hologram;

    public EnergyDevice(String id, DeviceKind kind, Location block, int level) {
        this.id = id;
        this.kind = kind;
        // The location is cut to whole block coordinates with no rotation, so 10.7, 64.2, -3.4
        // becomes 10, 64, -4.
        this.block = new Location(block.getWorld(), block.getBlockX(), block.getBlockY(), block.getBlockZ());
        this.level = level;
    }

    public String id() {
        return id;
    }

    public DeviceKind kind() {
        return kind;
    }

    public Location block() {
        // A clone, so callers can add offsets without moving the device.
        return block.clone();
    }

    public UUID world() {
        return block.getWorld().getUID();
    }

    public Pos pos() {
        return new Pos(block.getBlockX(), block.getBlockY(), block.getBlockZ());
    }

    public World loadedWorld() {
        return block.getWorld();
    }

    public boolean isLoaded() {
        World world = block.getWorld();
        // The chunk index is the block coordinate shifted right by four, so x = -1 lies in chunk
        // -1 and x = 16 in chunk 1.
        return world != null && world.isChunkLoaded(block.getBlockX() >> 4, block.getBlockZ() >> 4);
    }

    public boolean inChunk(Chunk chunk) {
        return block.getWorld() != null && block.getWorld().equals(chunk.getWorld())
                && block.getBlockX() >> 4 == chunk.getX() && block.getBlockZ() >> 4 == chunk.getZ();
    }

    public int level() {
        return level;
    }

    /** The item id that places this device. */
    public String componentId() {
        // Any kind other than PYLON takes the accumulator id here.
        return EnergyLevels.componentId(
                kind == DeviceKind.PYLON ? EnergyLevels.PYLON : EnergyLevels.ACCUMULATOR, level);
    }

    /** Blocks the device stands tall, from its item id. */
    public int height() {
        return Footprint.heightOf(componentId());
    }

    public Hologram hologram() {
        return hologram;
    }

    void setHologram(Hologram hologram) {
        this.hologram = hologram;
    }

    public UUID display() {
        return display;
    }

    void setDisplay(UUID display) {
        this.display = display;
    }

    public UUID topDisplay() {
        return topDisplay;
    }

    void setTopDisplay(UUID topDisplay) {
        this.topDisplay = topDisplay;
    }

    public UUID interaction() {
        return interaction;
    }

    void setInteraction(UUID interaction) {
        this.interaction = interaction;
    }
}
