package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;

/** Stand-in for Bukkit's {@code FileConfiguration}: a root section read from and written to text. */
public abstract class FileConfiguration extends ConfigurationSection {

    public abstract String saveToString();

    /** Replaces the contents with the text's values. */
    public abstract void loadFromString(String contents) throws IOException;

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) {
            Files.createDirectories(file.getParentFile().toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        for (int read; (read = reader.read(buffer)) >= 0; ) {
            text.append(buffer, 0, read);
        }
        loadFromString(text.toString());
    }

    /** Values read where this configuration has none. */
    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }
}
