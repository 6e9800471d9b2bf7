package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's {@code JavaPlugin}: data folder, config.yml and resources read from the classpath. */
public abstract class JavaPlugin implements Plugin {

    private final LifecycleEventManager<Plugin> lifecycle = new LifecycleEventManager<>();
    private String name = getClass().getSimpleName();
    private Server server;
    private File dataFolder;
    private Logger logger = Logger.getLogger(name);
    private FileConfiguration config;
    private boolean enabled;

    /**
     * Unlike Bukkit's JavaPlugin, whose constructor throws unless the class was loaded by its
     * plugin class loader and takes its name, server and data folder from it, this constructor
     * does nothing; the name stays the simple class name and the server and data folder stay null
     * until standInInit is called.
     */
    public JavaPlugin() {
    }

    /** Names the plug-in and gives it its server and data folder, as the loader does. */
    public final void standInInit(String name, Server server, File dataFolder) {
        this.name = name;
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
    }

    /** Sets the enabled flag and runs onEnable or onDisable. */
    public final void standInSetEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    public LifecycleEventManager<Plugin> getLifecycleManager() {
        return lifecycle;
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml from the data folder, with the jar's config.yml as defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    @Override
    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    /** Copies a resource from the classpath into the data folder. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because "
                        + out.getName() + " already exists.");
                return;
            }
            Files.createDirectories(out.getParentFile().toPath());
            Files.copy(in, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, error);
        }
    }
}
