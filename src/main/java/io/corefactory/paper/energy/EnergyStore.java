package io.corefactory.paper.energy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Reads and writes {@code energy.yml}; the text itself is {@link EnergyFile}'s. */
public final class EnergyStore {

    private final File file;
    private final Logger log;

    public EnergyStore(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    /** The saved network; a missing or unreadable file yields an empty one. */
    public StoredEnergy read() {
        if (!file.isFile()) return StoredEnergy.empty();
        try {
            return EnergyFile.read(Files.readString(file.toPath(), StandardCharsets.UTF_8), log::warning);
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not read " + file.getName() + ". The energy network starts empty.", e);
            return StoredEnergy.empty();
        }
    }

    /** Writes to a temporary file, then moves it into place, atomically where supported. */
    public void write(StoredEnergy energy) {
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        File temporary = new File(parent, file.getName() + ".tmp");
        try {
            Files.writeString(temporary.toPath(), EnergyFile.write(energy), StandardCharsets.UTF_8);
            try {
                Files.move(temporary.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            log.log(Level.SEVERE, "Could not save " + file.getName(), e);
        }
    }
}
