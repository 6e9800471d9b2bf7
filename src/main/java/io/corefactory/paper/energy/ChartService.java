/*
 * Keeps each stored chart visible in the world as two things: a hologram board one step above the
 * chart position, and a persistent Interaction entity marked with the chart name. Both are tracked
 * in maps keyed by chart name. The chart records themselves live in EnergyService; the commands
 * here change them there and then spawn, update or release the entities. start clears stale marked
 * entities, raises the boards and registers a repeating refresh, which adds interactions once
 * their chunk is loaded and rewrites only boards with a player within VIEW_BLOCKS. A click is
 * matched to its chart by the entity id in the interactions map, and shutdown undoes what start
 * did.
 */
package io.corefactory.paper.energy;

import io.corefactory.core.energy.ChartMode;
import io.corefactory.core.energy.GridResult;
import io.corefactory.core.energy.Pos;
import io.corefactory.core.energy.Units;
import io.corefactory.core.text.Text;
import io.corefactory.paper.TickScheduler;
import io.corefactory.paper.energy.StoredEnergy.StoredChart;
import io.corefactory.paper.hologram.Hologram;
import io.corefactory.paper.hologram.HologramService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.persistence.PersistentDataType;

/**
 * The charts: per chart a hologram board and a clickable interaction above the maker's head, and a
 * refresh tick that rewrites the boards someone is near. The interaction's id is what
 * {@link #onInteract} finds the chart by.
 */
public final class ChartService implements Listener {

    /** How near a player must be to count as viewing a chart. */
    public static final double VIEW_BLOCKS = 48.0;

    /**
     * Set on every interaction this service spawns, with the chart name as its value; start and
     * onEntitiesLoad use it to find and remove leftover entities.
     */
    private static final NamespacedKey MARK = new NamespacedKey("corefactory", "energy_chart");
    /**
     * Charts sit two blocks above the player's feet block, which puts them over the head.
     */
    private static final int ABOVE_HEAD_BLOCKS = 2;
    private static final double INTERACTION_WIDTH = 2.0;
    private static final double INTERACTION_HEIGHT = 3.0;
    private static final String REFRESH_NAME = "charts";

    private final EnergyService energy;
    private final HologramService holograms;
    private final TickScheduler ticks;
    private final Logger log;
    private final int perGridLimit;
    private final int totalLimit;
    private final int refreshTicks;

    /** The boards keyed by chart name. */
    private final Map<String, Hologram> texts = new HashMap<>();
    /** chart name -> interaction entity id. */
    private final Map<String, UUID> interactions = new HashMap<>();

    public ChartService(
        EnergyService energy,
        HologramService holograms,
        TickScheduler ticks,
        int perGridLimit,
        int totalLimit,
        int refreshTicks,
        Logger log) {
        this.energy = energy;
        this.holograms = holograms;
        this.ticks = ticks;
        // A negative limit becomes 0, and a limit of 0 makes every create answer GRID_FULL or
        // SERVER_FULL. The refresh period is kept at one tick or more.
        this.perGridLimit = Math.max(0, perGridLimit);
        this.totalLimit = Math.max(0, totalLimit);
        this.refreshTicks = Math.max(1, refreshTicks);
        this.log = log;
    }

    /**
     * Removes the entities carrying the chart mark in loaded chunks, then raises the stored charts'
     * boards and registers the refresh.
     */
    public void start() {
        // Marked entities are persistent, so they are saved with their chunk. The interactions map
        // is still empty at this point, so every marked entity found here is removed, and spawn
        // below makes fresh ones.
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                for (Entity entity : chunk.getEntities()) {
                    if (entity.getPersistentDataContainer().has(MARK, PersistentDataType.STRING)) {
                        entity.remove();
                    }
                }
            }
        }
        for (StoredChart chart : energy.charts()) {
            spawn(chart);
        }
        // refresh runs every refreshTicks ticks under the name charts, which shutdown uses to
        // remove it.
        ticks.register(REFRESH_NAME, refreshTicks, this::refresh);
    }

    public void shutdown() {
        ticks.remove(REFRESH_NAME);
        // The keys are copied first because release and removeInteraction remove entries from the
        // maps being walked.
        for (String name : List.copyOf(texts.keySet())) {
            release(name);
        }
        for (String name : List.copyOf(interactions.keySet())) {
            removeInteraction(name);
        }
    }

    public int perGridLimit() {
        return perGridLimit;
    }

    public int totalLimit() {
        return totalLimit;
    }

    /** Makes a chart above the player, or says why not; what {@code /cf grid create} answers with. */
    public String create(Player player, String name) {
        // The checks run in order: name format, duplicate name, world, the pylon covering the feet
        // block, and last the limits.
        if (!ChartRules.validName(name)) {
            return "&cA chart name is 1 to " + ChartRules.MAX_NAME_LENGTH + " letters, digits or underscores.";
        }
        if (energy.chart(name).isPresent()) {
            return "&cA chart named " + name + " already exists.";
        }
        if (player.getWorld() == null) {
            return "&cNo world.";
        }
        Pos feet = new Pos(
            player.getLocation().getBlockX(),
            player.getLocation().getBlockY(),
            player.getLocation().getBlockZ());
        OptionalInt grid = energy.gridCovering(player.getWorld().getUID(), feet);
        if (grid.isEmpty()) {
            return "&cStand inside the square of a pylon of a grid to make a chart.";
        }
        // The counts are taken before the new chart is added, so with perGridLimit 2, a grid that
        // already holds 2 charts gets GRID_FULL.
        ChartRules.Verdict verdict = ChartRules.canCreate(
            energy.chartsOn(grid.getAsInt()), energy.charts().size(), perGridLimit, totalLimit);
        switch (verdict) {
            case GRID_FULL:
                // The singular "chart" is used only when the limit is exactly 1.
                return "&cGrid #" + grid.getAsInt() + " already has " + perGridLimit + " chart"
                    + (perGridLimit == 1 ? "" : "s") + ".";
            case SERVER_FULL:
                return "&cThe server already has " + totalLimit + " charts.";
            case OK:
            // OK falls through to building the chart.
            default:
        }
        Pos above = new Pos(feet.x(), feet.y() + ABOVE_HEAD_BLOCKS, feet.z());
        StoredChart chart = new StoredChart(
            name, player.getWorld().getUID(), above, grid.getAsInt(), ChartMode.SATISFACTION);
        // The chart is stored before any entity is spawned, so it is kept even if spawning fails;
        // refresh retries a missing interaction, and update retries a missing board.
        energy.addChart(chart);
        spawn(chart);
        return "&aChart " + name + " made on grid #" + grid.getAsInt() + ".";
    }

    /** Remove a chart by name; what {@code /cf grid remove} answers with. */
    public String remove(String name) {
        // The board and the interaction are removed only if a chart with that name was stored.
        Optional<StoredChart> removed = energy.removeChart(name);
        if (removed.isEmpty()) {
            return "&cNo chart named " + name + ".";
        }
        release(name);
        removeInteraction(name);
        return "&7Chart " + name + " removed.";
    }

    public String setMode(String name, ChartMode mode) {
        Optional<StoredChart> changed = energy.setChartMode(name, mode);
        if (changed.isEmpty()) {
            return "&cNo chart named " + name + ".";
        }
        // The board is redrawn at once instead of waiting for the next refresh.
        update(changed.get());
        return "&7Chart " + name + " shows " + ChartRules.word(mode) + ".";
    }

    /** One line per chart: name, grid, mode and viewers. */
    public List<String> list() {
        List<String> lines = new ArrayList<>();
        for (StoredChart chart : energy.charts()) {
            lines.add("&f" + chart.name() + " &7grid #" + chart.grid() + " "
                + ChartRules.word(chart.mode()) + " &8" + viewers(chart) + " viewing");
        }
        return lines;
    }

    /** What {@code /cf grid info} prints for the grid a player stands in. */
    public List<String> info(Player player) {
        // Uses the same feet-block lookup as create, with no grid when the player has no world.
        OptionalInt grid = player.getWorld() == null ? OptionalInt.empty()
            : energy.gridCovering(player.getWorld().getUID(), new Pos(
            player.getLocation().getBlockX(),
            player.getLocation().getBlockY(),
            player.getLocation().getBlockZ()));
        if (grid.isEmpty()) {
            return List.of("&cNo grid covers your block.");
        }
        int id = grid.getAsInt();
        Optional<GridResult> reading = energy.grid(id);
        Optional<ChartSamples.Storage> stored = energy.storage(id);
        // A grid with no reading or no storage figure from EnergyService gets a one-line answer
        // that still names its colour.
        if (reading.isEmpty() || stored.isEmpty()) {
            return List.of("&7Grid #" + id + " &8(" + GridNames.colourName(id)
                          + ") has no reading yet.");
        }
        var result = reading.get();
        return List.of(
            "&7Grid #" + id + " &f" + GridNames.colourName(id),
            "&7Voltage &f" + Units.voltageText(result.voltageV())
                + "  &7Current &f" + Units.currentText(result.currentA()),
            "&7Supply &f" + Units.powerText(result.grid().supplyW())
                + "  &7Capacity &f" + Units.powerText(result.grid().capacityW()),
            "&7Satisfaction &f" + Units.percentText(result.satisfaction()),
            "&7Stored &f" + Units.energyText(stored.get().storedWh())
                + " &7of " + Units.energyText(stored.get().capacityWh()));
    }

    /**
     * A click on a chart's interaction turns the chart to the next {@link ChartMode} and says which it
     * shows; it needs the {@code corefactory.grid} permission.
     */
    @EventHandler
    public void onInteract(PlayerInteractEntityEvent event) {
        // Only entities in the interactions map are charts; a click on any other entity returns
        // and leaves the event alone.
        String name = nameOf(event.getRightClicked().getUniqueId());
        if (name == null) {
            return;
        }
        // The event is cancelled before the permission check, so the interact event on a chart is
        // cancelled even when the player is denied.
        event.setCancelled(true);
        Player player = event.getPlayer();
        if (!player.hasPermission("corefactory.grid")) {
            player.sendMessage(Text.parse("&cYou do not have permission to change a chart."));
            return;
        }
        // If the chart is no longer stored, the click does nothing more.
        energy.chart(name).ifPresent(chart -> {
            ChartMode next = ChartRules.next(chart.mode());
            energy.setChartMode(name, next).ifPresent(this::update);
            player.sendMessage(Text.parse(
                "&7Chart " + io.corefactory.core.text.Text.escape(name) + " shows &f"
                    + ChartRules.word(next) + "&7."));
        });
    }

    /** Removes marked entities that load with a chunk but belong to no current chart. */
    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            // A marked entity whose id is not a current interaction is a leftover and is removed.
            // For example, a chart removed while its chunk was unloaded left its entity in that
            // chunk. For a chart that still exists, refresh later spawns a fresh interaction.
            if (entity.getPersistentDataContainer().has(MARK, PersistentDataType.STRING)
                && !interactions.containsValue(entity.getUniqueId())) {
                entity.remove();
            }
        }
    }

    /**
     * Makes the missing interactions whose chunk is loaded, and rewrites the boards someone is near.
     */
    private void refresh() {
        for (StoredChart chart : energy.charts()) {
            World world = Bukkit.getWorld(chart.world());
            if (world == null) {
                continue;
            }
            // A chunk coordinate is the block coordinate shifted right by 4, so block x -17 is in
            // chunk -2. Interactions are spawned only into loaded chunks.
            if (!interactions.containsKey(chart.name())
                && world.isChunkLoaded(chart.pos().x() >> 4, chart.pos().z() >> 4)) {
                spawnInteraction(chart, world);
            }
            // A board with nobody within VIEW_BLOCKS is left as it was and not rewritten.
            if (viewers(chart) == 0) {
                continue;
            }
            update(chart);
        }
    }

    private void spawn(StoredChart chart) {
        World world = Bukkit.getWorld(chart.world());
        if (world == null) {
            return;
        }
        // Each of the two parts is made only if it is missing, so spawn can be called again for a
        // chart that already has one of them.
        if (!texts.containsKey(chart.name())) {
            // If HologramService gives no hologram, nothing is stored, and a later update calls
            // spawn again.
            holograms.create(spotOf(chart), text(chart))
                .ifPresent(hologram -> texts.put(chart.name(), hologram));
        }
        if (world.isChunkLoaded(chart.pos().x() >> 4, chart.pos().z() >> 4)
            && !interactions.containsKey(chart.name())) {
            spawnInteraction(chart, world);
        }
    }

    /** Rewrite one board from its grid's history and this tick's reading. */
    private void update(StoredChart chart) {
        // A missing board is made through spawn, which writes the current text, so no setLines is
        // needed after it.
        Hologram hologram = texts.get(chart.name());
        if (hologram == null) {
            spawn(chart);
            return;
        }
        hologram.setLines(text(chart));
    }

    private List<String> text(StoredChart chart) {
        // A missing live sample is passed as null, which makes the value line read "no grid".
        return ChartText.lines(chart.name(), chart.mode(),
            energy.samples(chart.grid()), energy.liveSample(chart.grid()).orElse(null));
    }

    private void spawnInteraction(StoredChart chart, World world) {
        Pos pos = chart.pos();
        // Centred on the block in x and z, and standing on the block's bottom.
        Location at = new Location(world, pos.x() + 0.5, pos.y(), pos.z() + 0.5);
        try {
            Interaction interaction = world.spawn(at, Interaction.class, entity -> {
                entity.setInteractionWidth((float) INTERACTION_WIDTH);
                entity.setInteractionHeight((float) INTERACTION_HEIGHT);
                entity.setResponsive(true);
                // Persistent so it is saved with its chunk; the mark lets a later start or chunk
                // load recognise it.
                entity.setPersistent(true);
                entity.getPersistentDataContainer().set(MARK, PersistentDataType.STRING, chart.name());
            });
            interactions.put(chart.name(), interaction.getUniqueId());
        } catch (RuntimeException e) {
            log.warning("The interaction of chart " + chart.name() + " could not be made: "
                       + e.getMessage());
        }
    }

    private void release(String name) {
        Hologram hologram = texts.remove(name);
        if (hologram != null) {
            holograms.remove(hologram);
        }
    }

    private void removeInteraction(String name) {
        // The entry is dropped even when the entity is not loaded; such an entity is then removed
        // by onEntitiesLoad when its chunk loads.
        UUID id = interactions.remove(name);
        if (id == null) {
            return;
        }
        Entity entity = Bukkit.getEntity(id);
        if (entity != null) {
            entity.remove();
        }
    }

    /**
     * Searches the map by value; returns null when no chart owns the entity.
     */
    private String nameOf(UUID entity) {
        for (Map.Entry<String, UUID> entry : interactions.entrySet()) {
            if (entry.getValue().equals(entity)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Counts the players in the chart's world within VIEW_BLOCKS of the board spot, or 0 if the
     * world is not loaded.
     */
    private int viewers(StoredChart chart) {
        World world = Bukkit.getWorld(chart.world());
        if (world == null) {
            return 0;
        }
        Location at = spotOf(chart);
        int count = 0;
        for (Player player : world.getPlayers()) {
            // Only players in the chart's own world are checked, so both points of the distance
            // lie in one world.
            if (player.getLocation().distance(at) <= VIEW_BLOCKS) {
                count++;
            }
        }
        return count;
    }

    private Location spotOf(StoredChart chart) {
        World world = Bukkit.getWorld(chart.world());
        Pos pos = chart.pos();
        // The board and the viewer count both use this spot, one step above the chart position.
        return HologramService.spotAbove(new Location(world, pos.x(), pos.y(), pos.z()), 1);
    }
}
