/*
 * Ticking moves the counter, then the scheduler runs tasks due at the new tick, then each world
 * ticks and then its entities. The thread that constructs the server counts as the primary thread.
 * Players who join are kept by UUID in a name map that is written to usercache.yml and read back
 * by the next constructor.
 */
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import org.bukkit.advancement.Advancement;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Bukkit's {@code Server}: worlds, players, plug-ins, scheduler, recipes and maps, in memory; the
 * players who joined are also kept in {@code usercache.yml}, as a server's user cache, across restarts.
 */
public class Server {

    private final File worldContainer;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final Thread primaryThread = Thread.currentThread();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, OfflinePlayer> played = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final Map<NamespacedKey, Advancement> advancements = new HashMap<>();
    private final Map<Integer, MapView> maps = new HashMap<>();
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private int currentTick;

    public Server(File worldContainer) {
        this.worldContainer = worldContainer;
        try {
            Path cache = userCache();
            // The cache maps UUID strings to names, and a missing file leaves no known players.
            // Each entry becomes an offline player that has played before, and an unreadable file
            // is only logged.
            Map<?, ?> known = Files.isRegularFile(cache) ? new Yaml().load(Files.readString(cache)) : null;
            if (known != null) {
                known.forEach((id, name) -> played.put(UUID.fromString((String) id),
                        OfflinePlayer.standInOffline(UUID.fromString((String) id), (String) name, true)));
            }
        } catch (IOException error) {
            logger.log(Level.WARNING, "Cannot read the user cache", error);
        }
    }

    private Path userCache() {
        return worldContainer.toPath().resolve("usercache.yml");
    }

    /** One server tick: the tick counter moves, the due tasks run, then the worlds and their entities tick. */
    public void tick() {
        currentTick++;
        scheduler.standInTick(currentTick);
        for (World world : getWorlds()) {
            world.standInTick();
            world.getEntities().forEach(Entity::standInTick);
        }
    }

    public int getCurrentTick() {
        return currentTick;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    public File getWorldContainer() {
        return worldContainer;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboards;
    }

    public void standInAddWorld(World world) {
        // Keys are lower-cased, so "World" and "world" find the same entry, and adding a second
        // world with such a name replaces the first.
        worlds.put(world.getName().toLowerCase(Locale.ROOT), world);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public World getWorld(String name) {
        return worlds.get(name.toLowerCase(Locale.ROOT));
    }

    public World getWorld(UUID id) {
        for (World world : worlds.values()) {
            if (world.getUID().equals(id)) {
                return world;
            }
        }
        return null;
    }

    /** Searches every world's entities. */
    public Entity getEntity(UUID id) {
        for (World world : worlds.values()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getUniqueId().equals(id)) {
                    return entity;
                }
            }
        }
        return null;
    }

    /** A player is online, and remembered once they have joined, in the user cache too. */
    public void standInAddPlayer(Player player) {
        online.put(player.getUniqueId(), player);
        played.put(player.getUniqueId(), player);
        Map<String, String> names = new LinkedHashMap<>();
        // The whole file is rewritten on each join from every player ever added, with the newest
        // name for each UUID.
        played.forEach((id, known) -> names.put(id.toString(), known.getName()));
        try {
            Files.createDirectories(worldContainer.toPath());
            Files.writeString(userCache(), new Yaml().dump(names), StandardCharsets.UTF_8);
        } catch (IOException error) {
            logger.log(Level.WARNING, "Cannot write the user cache", error);
        }
    }

    public void standInRemovePlayer(Player player) {
        online.remove(player.getUniqueId());
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    public Player getPlayerExact(String name) {
        for (Player player : online.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** The player as last seen, or an unknown player with no name. */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        OfflinePlayer player = played.get(id);
        return player != null ? player : OfflinePlayer.standInOffline(id, null, false);
    }

    /** The player of that name as last seen, or an unknown one with the offline-mode UUID for the name. */
    public OfflinePlayer getOfflinePlayer(String name) {
        for (OfflinePlayer player : played.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        // No name lookup is made here, unlike Paper in online mode. An unknown name always maps to
        // the same UUID, derived from "OfflinePlayer:" plus the name.
        return OfflinePlayer.standInOffline(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name)
                .getBytes(StandardCharsets.UTF_8)), name, false);
    }

    public OfflinePlayer[] getOfflinePlayers() {
        return played.values().toArray(new OfflinePlayer[0]);
    }

    /** @throws IllegalStateException when a recipe with the key is already there, as the server's recipe manager does */
    public boolean addRecipe(Recipe recipe) {
        NamespacedKey key = keyOf(recipe);
        if (recipes.containsKey(key)) {
            throw new IllegalStateException("Duplicate recipe ignored with ID " + key);
        }
        recipes.put(key, recipe);
        return true;
    }

    public Recipe getRecipe(NamespacedKey key) {
        return recipes.get(key);
    }

    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    private static NamespacedKey keyOf(Recipe recipe) {
        if (recipe instanceof ShapedRecipe shaped) {
            return shaped.getKey();
        }
        if (recipe instanceof ShapelessRecipe shapeless) {
            return shapeless.getKey();
        }
        throw new IllegalArgumentException("Recipe has no key: " + recipe);
    }

    /** Null unless a data pack loaded it. */
    public Advancement getAdvancement(NamespacedKey key) {
        return advancements.get(key);
    }

    /** An advancement read from a data pack as the world loads. */
    public void standInAddAdvancement(Advancement advancement) {
        advancements.put(advancement.getKey(), advancement);
    }

    public MapView createMap(World world) {
        // Ids count up from 0 in creation order, since each call adds one map.
        MapView view = new MapView(maps.size(), world);
        maps.put(view.getId(), view);
        return view;
    }

    public MapView getMap(int id) {
        return maps.get(id);
    }

    public BlockData createBlockData(Material material) {
        return BlockData.standInCreate(material);
    }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }
}
