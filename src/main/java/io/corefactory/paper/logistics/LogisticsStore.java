/*
 * Loads and saves the belt devices and their items in one file, leaving the text format to
 * LogisticsFile. Neither method throws: a missing file or a read error gives an empty state, and a
 * save failure is logged at severe level.
 */
package io.corefactory.paper.logistics;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Reads and writes {@code logistics.yml}; the text itself is {@link LogisticsFile}'s. */
public final class LogisticsStore {

    private final File file;
    private final Logger log;

    public LogisticsStore(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    /** The saved devices and items; a missing or unreadable file yields none. */
    public LogisticsFile.State read() {
        // A path that is absent or is a directory counts as no save.
        if (!file.isFile()) return LogisticsFile.State.empty();
        try {
            // Problems inside the text are reported through log::warning by the parser, not thrown
            // here.
            return LogisticsFile.read(Files.readString(file.toPath(), StandardCharsets.UTF_8), log::warning);
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not read " + file.getName() + ". The belts start empty.", e);
            return LogisticsFile.State.empty();
        }
    }

    /** Writes to a temporary file, then moves it into place, atomically where supported. */
    public void write(LogisticsFile.State state) {
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        // The temporary file sits beside the target so the move stays in one directory; its fixed
        // name means a leftover from a failed save is overwritten on the next one.
        File temporary = new File(parent, file.getName() + ".tmp");
        try {
            Files.writeString(temporary.toPath(), LogisticsFile.write(state), StandardCharsets.UTF_8);
            try {
                Files.move(temporary.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Without atomic move support the file is still replaced, but the swap is no
                // longer guaranteed to be atomic.
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            log.log(Level.SEVERE, "Could not save " + file.getName(), e);
        }
    }
}
