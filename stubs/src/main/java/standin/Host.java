package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Stream;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import io.papermc.paper.command.brigadier.Commands;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in server's host: boots a server with one world and the WorldEdit stand-in, loads the
 * plug-in that plugin.yml names from the classpath, lets players in, runs commands and ticks. The world
 * keeps its UID in {@code world/uid.dat} and its blocks in {@code world/blocks.yml}, saved when it stops.
 */
public final class Host {

    private static boolean echo;

    private final Server server;
    private final World world;
    private final WorldEditPlugin worldEdit;
    private final JavaPlugin plugin;
    private final Commands commands = new Commands();
    private final Console console = new Console();

    private Host(Server server, World world, WorldEditPlugin worldEdit, JavaPlugin plugin) {
        this.server = server;
        this.world = world;
        this.worldEdit = worldEdit;
        this.plugin = plugin;
    }

    /** Prints {@code [who] text} while printing is on. */
    public static void echo(String who, String text) {
        if (echo) {
            System.out.println("[" + who + "] " + text);
        }
    }

    public static void setEcho(boolean on) {
        echo = on;
    }

    /**
     * Makes the server in {@code serverDir} in a real server's order: the "bukkit" data pack, the
     * plug-ins' onLoad, the world "world" with its saved blocks, data packs and spawn chunks, onEnable, then COMMANDS.
     * {@code others} are further plug-ins the server has (named with standInInit beforehand, such as
     * "WorldGuard"), loaded and enabled after WorldEdit and before the plug-in.
     */
    public static Host boot(Path serverDir, JavaPlugin... others) throws IOException {
        Server server = new Server(serverDir.toFile());
        Bukkit.setServer(server);
        Path packs = serverDir.resolve("world").resolve("datapacks");
        Files.createDirectories(packs.resolve("bukkit"));
        Files.writeString(packs.resolve("bukkit").resolve("pack.mcmeta"),
                "{\"pack\":{\"description\":\"Data pack for resources provided by Bukkit plugins\","
                        + "\"min_format\":88,\"max_format\":88}}\n", StandardCharsets.UTF_8);

        File plugins = new File(server.getWorldContainer(), "plugins");
        WorldEditPlugin worldEdit = new WorldEditPlugin();
        worldEdit.standInInit("WorldEdit", server, new File(plugins, "WorldEdit"));
        server.getPluginManager().standInRegister(worldEdit);
        for (JavaPlugin other : others) {
            other.standInInit(other.getName(), server, new File(plugins, other.getName()));
            server.getPluginManager().standInRegister(other);
        }
        Map<?, ?> description;
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("No plugin.yml on the classpath");
            }
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin;
        try {
            plugin = Class.forName(String.valueOf(description.get("main")))
                    .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot make the plug-in " + name, error);
        }
        plugin.standInInit(name, server, new File(plugins, name));
        server.getPluginManager().standInRegister(plugin);
        List<JavaPlugin> all = new ArrayList<>(List.of(worldEdit));
        all.addAll(List.of(others));
        all.add(plugin);
        for (JavaPlugin each : all) {
            try {
                each.onLoad();
            } catch (Throwable error) {
                server.getLogger().log(Level.SEVERE, "Error occurred while loading " + each.getName(), error);
            }
        }

        World world = new World("world", uid(serverDir.resolve("world").resolve("uid.dat")));
        world.standInLoad(blocksFile(world));
        server.standInAddWorld(world);
        loadAdvancements(server, packs);
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                world.standInLoadChunk(x, z);
            }
        }
        Host host = new Host(server, world, worldEdit, plugin);
        all.forEach(server.getPluginManager()::enablePlugin);
        for (JavaPlugin each : all) {
            if (each.isEnabled()) {
                each.getLifecycleManager().standInFireCommands(host.commands);
            }
        }
        return host;
    }

    /** The world's UID as the file keeps it, written there first when the world is new. */
    private static UUID uid(Path file) throws IOException {
        if (Files.isRegularFile(file)) {
            try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
                return new UUID(in.readLong(), in.readLong());
            }
        }
        UUID id = UUID.randomUUID();
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            out.writeLong(id.getMostSignificantBits());
            out.writeLong(id.getLeastSignificantBits());
        }
        return id;
    }

    private static File blocksFile(World world) {
        return new File(world.getWorldFolder(), "blocks.yml");
    }

    /** Loads the advancements of every data pack in the folder, with their criteria, as the world loads. */
    private static void loadAdvancements(Server server, Path packs) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(packs)) {
            files = walk.filter(file -> file.toString().endsWith(".json")).toList();
        }
        for (Path file : files) {
            Path inPack = packs.relativize(file);
            if (inPack.getNameCount() < 5 || !inPack.getName(1).toString().equals("data")
                    || !inPack.getName(3).toString().equals("advancement")) {
                continue;
            }
            String path = inPack.subpath(4, inPack.getNameCount()).toString().replace(File.separatorChar, '/');
            Object json = new Yaml().load(Files.readString(file, StandardCharsets.UTF_8));
            List<String> criteria = json instanceof Map<?, ?> map && map.get("criteria") instanceof Map<?, ?> named
                    ? named.keySet().stream().map(String::valueOf).toList() : List.of();
            server.standInAddAdvancement(new Advancement(new NamespacedKey(inPack.getName(2).toString(),
                    path.substring(0, path.length() - ".json".length())), criteria));
        }
    }

    public Server server() {
        return server;
    }

    public World world() {
        return world;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    public Console console() {
        return console;
    }

    public Commands commands() {
        return commands;
    }

    /** Lets a player in at spawn, with the offline-mode UUID of the name, and fires PlayerJoinEvent. */
    public Player join(String name) {
        // This is the UUID a real server gives in offline mode; an online-mode server uses the
        // account's UUID instead.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(name, id);
        // Every join starts here, while a real server uses the world spawn, or puts a returning
        // player back where they left.
        player.standInSpawn(world, new Location(world, 0.5, 64, 0.5));
        world.standInAdd(player);
        server.standInAddPlayer(player);
        echo(console.getName(), name + " joined the game");
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Fires PlayerQuitEvent, then takes the player off the server; the server remembers them. */
    public void quit(Player player) {
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        server.standInRemovePlayer(player);
        echo(console.getName(), player.getName() + " left the game");
    }

    /** Runs a typed command line as the sender; a parse or permission error is sent to the sender. */
    public void run(CommandSender sender, String line) {
        String error = commands.standInExecute(sender, line.startsWith("/") ? line.substring(1) : line);
        if (error != null) {
            sender.sendMessage(error);
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    /** Disables the plug-in, then WorldEdit, then saves the world. */
    public void stop() {
        // Only the plug-in and WorldEdit are disabled, while a real server disables every plug-in
        // on shutdown, including those passed to boot as others.
        server.getPluginManager().disablePlugin(plugin);
        server.getPluginManager().disablePlugin(worldEdit);
        try {
            world.standInSave(blocksFile(world));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
