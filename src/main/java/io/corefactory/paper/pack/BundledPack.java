package io.corefactory.paper.pack;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Asks {@link PackInstaller} about this jar's bundled resource pack.
 *
 * <p>The bytes come from the jar's own resource; the destination is the
 * {@code pack} folder inside the plugin's data folder. A missing resource is
 * not an error: a jar without a pack still runs.
 */
public final class BundledPack {

    /** Classpath path of the bundled pack inside the jar. */
    static final String RESOURCE = "resource-pack/CoreFactory-ResourcePack.zip";

    /** Folder of the installed pack, inside the plugin's data folder. */
    static final String FOLDER = "pack";

    private BundledPack() {
    }

    /** Install or update the bundled pack, and log what happened. */
    public static PackInstaller.Result install(Plugin plugin) {
        // The whole pack is read into memory before the decision, even when nothing gets written.
        PackInstaller.Result result = PackInstaller.install(
                folder(plugin), bundledBytes(plugin));
        report(plugin.getLogger(), result);
        return result;
    }

    /** Decide what {@link #install} would do, without writing. */
    public static PackInstaller.Result inspect(Plugin plugin) {
        // This still reads the bundled bytes, since the decision depends on the version inside
        // them.
        return PackInstaller.inspect(folder(plugin), bundledBytes(plugin));
    }

    private static Path folder(Plugin plugin) {
        return plugin.getDataFolder().toPath().resolve(FOLDER);
    }

    private static byte[] bundledBytes(Plugin plugin) {
        try (InputStream in = plugin.getResource(RESOURCE)) {
            // A missing resource gives null, which the installer reports as NO_BUNDLE.
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not read the bundled resource pack from the jar.", e);
            // A read error also becomes NO_BUNDLE, after this warning.
            return null;
        }
    }

    private static void report(Logger log, PackInstaller.Result result) {
        String message = result.detail() + " (" + result.file() + ")";
        // Only FAILED and NO_BUNDLE log as warnings. Every other outcome is informational.
        if (result.action() == PackInstaller.Action.FAILED
                || result.action() == PackInstaller.Action.NO_BUNDLE) {
            log.warning(message);
        } else {
            log.info(message);
        }
    }
}
