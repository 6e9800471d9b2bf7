package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/** Stand-in for Bukkit's {@code Plugin}. */
public interface Plugin {

    /**
     * Bukkit's Plugin declares many more methods than this stub has.
     */
    String getName();

    Server getServer();

    Logger getLogger();

    File getDataFolder();

    FileConfiguration getConfig();

    InputStream getResource(String filename);

    boolean isEnabled();
}
