package io.corefactory.paper.pack;

import io.corefactory.api.PackVersion;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

/**
 * Keeps the server-wide resource pack in step with the pack this jar bundles.
 *
 * <p>Install, update, or keep, and say which, from the version recorded inside
 * the bundled {@code pack.zip} against the one recorded inside the installed
 * file. The comparison is {@link PackVersion#compareTo(PackVersion)}.
 *
 * <p>Every input arrives as an argument, so the decision can be checked
 * without a Bukkit server.
 */
public final class PackInstaller {

    /** Installed file name. */
    public static final String FILE = "pack.zip";

    /**
     * The part file is in the same folder as pack.zip, so the move does not cross file systems.
     */
    private static final String PART = FILE + ".part";

    public enum Action {
        /** Nothing was installed before; now one is. */
        INSTALLED,
        /** A newer bundled pack, or one replacing an unreadable file, was written. */
        UPDATED,
        /** Same bundled version; untouched. */
        UP_TO_DATE,
        /** The installed pack is newer; untouched, never downgraded. */
        KEPT_NEWER,
        /** The jar has no bundled pack. */
        NO_BUNDLE,
        /** The bundled bytes carry no usable version, or writing them failed. */
        FAILED
    }

    /** What was decided and where. */
    public record Result(Action action, Optional<PackVersion> bundled,
                         Optional<PackVersion> installed, Path file, String detail) {

        /** True when {@link #file()} is to hold the bundled bytes. */
        public boolean changed() {
            return action == Action.INSTALLED || action == Action.UPDATED;
        }
    }

    private PackInstaller() {
    }

    /**
     * Apply the rule for one pack folder. Writes only when nothing is
     * installed, the installed file has no readable version, or the bundled
     * pack is newer. The bytes go to a part file in the same folder first and
     * are then moved into place.
     *
     * @param folder the pack folder
     * @param bundled the bundled {@code pack.zip} bytes, or null when the jar has none
     */
    public static Result install(Path folder, byte[] bundled) {
        // Only INSTALLED and UPDATED write anything. Every other result returns untouched.
        Result decided = inspect(folder, bundled);
        if (!decided.changed()) {
            return decided;
        }
        try {
            // The folder may not exist yet on a first install.
            Files.createDirectories(folder);
            Path part = folder.resolve(PART);
            // bundled is non-null here, because NO_BUNDLE never counts as changed.
            Files.write(part, bundled);
            // The move is not atomic. If it fails, the old pack.zip stays and the part file may be
            // left behind.
            Files.move(part, decided.file(),
                    StandardCopyOption.REPLACE_EXISTING);
            return decided;
        } catch (IOException e) {
            // The versions are kept so the caller can see what the failed write meant to do.
            return new Result(Action.FAILED, decided.bundled(), decided.installed(),
                    decided.file(), "Could not write " + decided.file()
                    + ": " + e.getMessage()
                    + ". If the file is open in another program, close it and"
                    + " restart the server.");
        }
    }

    /** Decide, without writing anything. */
    public static Result inspect(Path folder, byte[] bundled) {
        Path destination = folder.resolve(FILE);
        if (bundled == null) {
            return new Result(Action.NO_BUNDLE, Optional.empty(),
                    installedVersion(destination), destination,
                    "This jar has no bundled resource pack.");
        }
        Optional<PackVersion> bundledVersion = PackVersion.read(bundled);
        if (bundledVersion.isEmpty()) {
            // An unversioned pack could never be compared later, so it is refused.
            return new Result(Action.FAILED, Optional.empty(),
                    installedVersion(destination), destination,
                    "The bundled resource pack has no version, so it was not installed.");
        }
        // A directory at this path exists but has no readable version. It is therefore chosen for
        // replacement, and the move then fails as FAILED.
        boolean exists = Files.exists(destination);
        Optional<PackVersion> installed = exists
                ? installedVersion(destination) : Optional.empty();
        PackVersion bundledNow = bundledVersion.get();
        if (!exists) {
            return new Result(Action.INSTALLED, bundledVersion, installed, destination,
                    "Resource pack " + bundledNow + " installed.");
        }
        if (installed.isEmpty()) {
            // Present but unreadable: replace it with the bundled pack.
            return new Result(Action.UPDATED, bundledVersion, installed, destination,
                    "The installed resource pack has no readable version; replaced with "
                            + bundledNow + ".");
        }
        // A positive order means the bundled pack is newer. Zero and negative leave the file
        // alone, so it is never downgraded.
        int order = bundledNow.compareTo(installed.get());
        if (order > 0) {
            return new Result(Action.UPDATED, bundledVersion, installed, destination,
                    "Resource pack updated from " + installed.get() + " to " + bundledNow + ".");
        }
        if (order == 0) {
            return new Result(Action.UP_TO_DATE, bundledVersion, installed, destination,
                    "Resource pack " + bundledNow + " is already up to date.");
        }
        return new Result(Action.KEPT_NEWER, bundledVersion, installed, destination,
                "The installed resource pack " + installed.get()
                        + " is newer than this jar's " + bundledNow + "; it was kept.");
    }

    /** The version recorded in the installed file, empty when absent or unreadable. */
    static Optional<PackVersion> installedVersion(Path destination) {
        if (!Files.isRegularFile(destination)) {
            return Optional.empty();
        }
        try {
            // Read errors give empty, so an unreadable file is replaced rather than kept.
            return PackVersion.read(Files.readAllBytes(destination));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
