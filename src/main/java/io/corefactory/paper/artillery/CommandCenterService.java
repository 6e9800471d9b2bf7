package io.corefactory.paper.artillery;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.artillery.ArtilleryShell;
import io.corefactory.core.artillery.ChargeTier;
import io.corefactory.core.artillery.CommandCenterSettings;
import io.corefactory.core.artillery.FiringVerdict;
import io.corefactory.core.artillery.Position;
import io.corefactory.core.energy.GridResult;
import io.corefactory.core.energy.Pos;
import io.corefactory.core.item.ComponentDefinition;
import io.corefactory.core.text.Text;
import io.corefactory.paper.chunks.ChunkKey;
import io.corefactory.paper.energy.EnergyService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Drives the command centre: setting and clearing strikes, loading, renaming, placing and removing centres, launching at the
 * connected artillery pieces, and rebuilding each loaded centre's screen every few ticks.
 */
public final class CommandCenterService {

    /** The safety read of a prospective strike, both as a screen label and as a sentence to print into a player's chat. */
    public record Safety(boolean ok, String label, String message) { }

    private final CoreFactoryCore core;
    private final ArtilleryService artillery;
    private final CommandCenterRegistry centers;
    private final EnergyService energy;
    private final int refreshTicks;

    /**
     * Ids of centres whose live targeting wall is on. remove() drops the id, so a removed centre
     * leaves no entry behind.
     */
    private final Set<String> targeted = new HashSet<>();
    private long ticks;

    public CommandCenterService(CoreFactoryCore core, ArtilleryService artillery, CommandCenterRegistry centers,
            EnergyService energy, CommandCenterSettings settings) {
        this.core = core;
        this.artillery = artillery;
        this.centers = centers;
        this.energy = energy;
        // Clamped to at least 1 because tick() takes ticks modulo this value. A setting of 0 or
        // below would divide by zero, and instead means a refresh every tick.
        this.refreshTicks = Math.max(1, settings.screenRefreshTicks());
    }

    public ArtilleryService artillery() { return artillery; }

    public CommandCenterRegistry centers() { return centers; }

    /** Set the strike (its aim and elevation), push it to the connected pieces, hold the aim chunk, and update the strike view. */
    public void setStrike(CommandCenter center, double aimX, double aimZ, double elevation) {
        // The aim goes on the centre before holdTarget, which is given the centre rather than the
        // coordinates. Refresh runs last so the screen reads the saved state.
        center.setAim(aimX, aimZ);
        center.setElevation(elevation);
        for (ArtilleryDevice piece : connected(center)) {
            piece.setAim(aimX, aimZ, elevation);
        }
        artillery.chunks().holdTarget(center);
        centers.applyStrikeView(center);
        syncWall(center);
        artillery.save();
        refresh(center);
    }

    /** Clear the strike: no aim, the strike view updated, the targeting wall synced, and the held aim chunk released. */
    public void clearStrike(CommandCenter center) {
        // Only the centre loses its aim. Connected pieces keep the aim they were last given.
        center.setAim(Double.NaN, Double.NaN);
        artillery.chunks().releaseTarget(center.id());
        centers.applyStrikeView(center);
        syncWall(center);
        artillery.save();
        refresh(center);
    }

    /** Turn the live targeting wall on or off, then place or remove it to match. */
    void setTargeting(CommandCenter center, boolean on) {
        if (on) {
            targeted.add(center.id());
        } else {
            targeted.remove(center.id());
        }
        syncWall(center);
    }

    /** Place or remove the live targeting wall according to the centre's targeting flag. */
    void syncWall(CommandCenter center) {
        if (targeted.contains(center.id())) {
            centers.placeWall(center);
        } else {
            centers.removeWall(center);
        }
    }

    /** Show a freshly rendered targeting {@code frame} on the centre's live wall. */
    void showTargeting(CommandCenter center, byte[] frame) {
        centers.showWall(center, frame);
    }

    /** Attempt to fire the loaded strike at the current target. Does nothing without an aim; otherwise refuses with a message when anything is missing or out of reach. */
    public void launch(Player player, CommandCenter center) {
        // Without an aim this returns silently. Every other refusal below tells the player why.
        if (!center.hasAim()) {
            return;
        }
        ArtilleryShell shell = center.shell();
        if (shell == null) {
            player.sendMessage(Text.parse("&cChoose a shell first."));
            return;
        }
        List<ArtilleryDevice> pieces = connected(center);
        if (pieces.isEmpty()) {
            player.sendMessage(Text.parse("&cNo artillery is connected to this command center."));
            return;
        }
        World world = Bukkit.getWorld(center.world());
        // The message floors the aim to block coordinates. For example, -0.5 becomes -1, where an
        // int cast alone would give 0.
        if (world == null || !aimLoaded(center, world)) {
            boolean held = artillery.chunks().isHeld(ArtilleryChunks.aimChunk(center.world(), center.aimX(), center.aimZ()));
            player.sendMessage(Text.parse(ArtilleryVerdicts.aimNotLoaded(held, (int) Math.floor(center.aimX()),
                    (int) Math.floor(center.aimZ()))));
        } else {
            // The player's position is the firer for both the safety gate and every piece's
            // request.
            Position at = new Position(player.getX(), player.getY(), player.getZ());
            // Only nuclear shells are gated by the safety read. Other shells go straight to each
            // piece's own request, which accepts or refuses them.
            if (shell.nuclear()) {
                Safety safety = safety(center, pieces, at);
                if (!safety.ok()) {
                    player.sendMessage(Text.parse(safety.message()));
                    return;
                }
            }
            // One timestamp for the whole volley, so every piece is judged at the same instant.
            long now = System.currentTimeMillis();
            List<LaunchSummary.Attempt> attempts = new ArrayList<>();
            // Every connected piece is asked. One refusal does not stop the rest, and each outcome
            // appears in the summary.
            for (ArtilleryDevice piece : pieces) {
                ArtilleryService.ShotResult result = artillery.request(piece, shell, center.tier(), center.aimX(),
                        center.aimZ(), center.elevation(), at, player.getUniqueId(), now);
                attempts.add(new LaunchSummary.Attempt(label(piece), result));
            }
            for (String line : LaunchSummary.of(attempts).lines()) {
                player.sendMessage(Text.parse(line));
            }
            refresh(center);
        }
    }

    /** Place a command centre at {@code block}, save it, and return it. */
    public CommandCenter place(Location block, UUID owner) {
        // The id is a fresh random UUID string, and the centre is stored at the block's integer
        // coordinates.
        CommandCenter center = centers.add(new CommandCenter(UUID.randomUUID().toString(), owner, block.getWorld().getUID(),
                new Pos(block.getBlockX(), block.getBlockY(), block.getBlockZ())));
        artillery.save();
        return center;
    }

    /** Remove a command centre, returning its item as a drop, clearing its targeting flag, and releasing its aim chunk. */
    public List<ItemStack> remove(CommandCenter center) {
        List<ItemStack> drops = new ArrayList<>();
        // The drop list is empty when no "command_center" definition exists, but the centre is
        // still removed.
        ComponentDefinition definition = core.componentDefinitions().get("command_center");
        if (definition != null) {
            drops.add(core.items().component(definition, 1));
        }
        centers.remove(center);
        targeted.remove(center.id());
        artillery.chunks().releaseTarget(center.id());
        artillery.save();
        return drops;
    }

    /** Load a shell and charge tier into the centre and save. */
    public void setLoad(CommandCenter center, ArtilleryShell shell, ChargeTier tier) {
        center.setLoad(shell, tier);
        artillery.save();
    }

    /** Set the target point, hold its chunk, and save. */
    public void setAim(CommandCenter center, double aimX, double aimZ) {
        center.setAim(aimX, aimZ);
        // Unlike setStrike, this does not push the aim to the pieces, change the strike view or
        // refresh the screen.
        artillery.chunks().holdTarget(center);
        artillery.save();
    }

    /** Set the centre's display name (trimmed, at most 32 characters), leaving it alone when it is blank. */
    public void rename(CommandCenter center, String name) {
        // A null or blank name changes nothing and skips the save.
        if (name == null || name.isBlank()) {
            return;
        }
        String trimmed = name.trim();
        // The cap applies after trimming. For example, a 40-character name keeps its first 32
        // characters.
        center.setName(trimmed.length() > 32 ? trimmed.substring(0, 32) : trimmed);
        artillery.save();
    }

    /** The artillery pieces connected to this command centre: the same owner's pieces in the same world on the same grid. */
    public List<ArtilleryDevice> connected(CommandCenter center) {
        // A centre off any grid has nothing connected. A piece off any grid yields an empty
        // OptionalInt, which never equals this present one.
        OptionalInt grid = gridAt(center.world(), center.pos());
        List<ArtilleryDevice> found = new ArrayList<>();
        if (grid.isEmpty()) {
            return found;
        }
        for (ArtilleryDevice piece : artillery.registry().all()) {
            // The owner and world are compared before the per-piece grid lookup. This runs for
            // every registered piece on each call, including every screen refresh.
            if (piece.owner().equals(center.owner()) && piece.world().equals(center.world())
                    && grid.equals(gridAt(piece.world(), piece.pos()))) {
                found.add(piece);
            }
        }
        return found;
    }

    /** The highest launcher level among the connected pieces, or 0 when there are none. */
    public static int highestLevel(List<ArtilleryDevice> pieces) {
        // 0 for an empty list.
        return pieces.stream().mapToInt(piece -> piece.level().number()).max().orElse(0);
    }

    /** The charge tiers held by any of the connected pieces. */
    public static Set<ChargeTier> loadedTiers(List<ArtilleryDevice> pieces) {
        // Several pieces on the same tier collapse to one entry.
        Set<ChargeTier> tiers = EnumSet.noneOf(ChargeTier.class);
        for (ArtilleryDevice piece : pieces) {
            tiers.add(piece.tier());
        }
        return tiers;
    }

    /** The watts the connected pieces draw together. */
    public double wattsNeeded(List<ArtilleryDevice> pieces) {
        // 0.0 for an empty list.
        return pieces.stream().mapToDouble(piece -> artillery.settings().powerOf(piece.level())).sum();
    }

    /** How fully the centre's power grid meets demand, or {@code NaN} when it is not on a grid. */
    public double satisfaction(CommandCenter center) {
        OptionalInt grid = gridAt(center.world(), center.pos());
        if (grid.isEmpty()) {
            return Double.NaN;
        }
        // NaN both off a grid and when the grid has no result, so the two cases look the same to
        // callers.
        return energy.grid(grid.getAsInt()).map(GridResult::satisfaction).orElse(Double.NaN);
    }

    /**
     * Whether the loaded strike is safe to fire, checked in order: a shell, a target, a connected piece, the first piece's chunk
     * loaded, the target chunk loaded, then the first piece's firing verdict.
     */
    public Safety safety(CommandCenter center, List<ArtilleryDevice> connected, Position firer) {
        // The first failing check wins. Later checks rely on the earlier ones, since the verdict
        // needs a shell and an aim.
        if (center.shell() == null) {
            return new Safety(false, "no shell chosen", "&cChoose a shell first.");
        }
        if (!center.hasAim()) {
            return new Safety(false, "no target set", "&cSet a target first.");
        }
        if (connected.isEmpty()) {
            return new Safety(false, "no artillery connected", "&cNo artillery is connected to this command center.");
        }
        // Only the first piece in connected order is judged, so an OK here says nothing about the
        // other pieces.
        ArtilleryDevice piece = connected.get(0);
        World world = Bukkit.getWorld(piece.world());
        if (!artillery.registry().isLoaded(piece) || world == null) {
            boolean held = artillery.chunks().isHeld(ArtilleryChunks.pieceChunk(piece));
            return new Safety(false, "piece not loaded", ArtilleryVerdicts.pieceNotLoaded(held, piece.pos().x(), piece.pos().y(),
                    piece.pos().z()));
        }
        if (!aimLoaded(center, world)) {
            boolean held = artillery.chunks().isHeld(ArtilleryChunks.aimChunk(center.world(), center.aimX(), center.aimZ()));
            // The label separates a target chunk already held and still loading from one not held
            // at all.
            return new Safety(false, held ? "target loading" : "target not loaded",
                    ArtilleryVerdicts.aimNotLoaded(held, (int) Math.floor(center.aimX()), (int) Math.floor(center.aimZ())));
        }
        FiringVerdict verdict = artillery.verdict(piece, center.shell(), center.tier(), center.aimX(), center.aimZ(),
                center.elevation(), firer, center.owner(), System.currentTimeMillis());
        if (verdict.ok()) {
            return new Safety(true, "OK", "&aThe strike is safe: the first connected piece may fire it.");
        }
        return new Safety(false, CommandCenterScreen.reason(verdict), ArtilleryVerdicts.message(verdict));
    }

    /** Run the safety read from the player's position, send them the verdict, and refresh the screen. */
    public Safety checkFor(CommandCenter center, Player player) {
        Safety result = safety(center, connected(center), new Position(player.getX(), player.getY(), player.getZ()));
        player.sendMessage(Text.parse(result.message()));
        refresh(center);
        return result;
    }

    /** Assemble the readout the screen is drawn from. */
    public CommandCenterScreen.Readout readout(CommandCenter center) {
        List<ArtilleryDevice> connected = connected(center);
        // The screen's safety label is judged from the owner's position, not from whoever is
        // looking at the screen.
        Safety safety = safety(center, connected, viewerOf(center));
        return new CommandCenterScreen.Readout(center.aimX(), center.aimZ(),
                center.shell() == null ? null : ShellMenu.shellName(center.shell()), ShellMenu.tierNumeral(center.tier()),
                center.elevation(), connected.size(), wattsNeeded(connected), satisfaction(center), safety.label(), safety.ok());
    }

    /** Counts ticks and, every {@code refreshTicks} of them, rebuilds the screens of the loaded centres. */
    public void tick() {
        ticks++;
        // For example, with refreshTicks 20, screens rebuild on ticks 20, 40, 60 and so on.
        if (ticks % refreshTicks != 0) {
            return;
        }
        for (CommandCenter center : centers.all()) {
            // Centres that are not loaded are skipped, so their screens go stale until they load
            // again.
            if (centers.isLoaded(center)) {
                refresh(center);
            }
        }
    }

    /** Redraw one centre's data lines from the current readout. */
    public void refresh(CommandCenter center) {
        centers.show(center, CommandCenterScreen.lines(readout(center)));
    }

    private OptionalInt gridAt(UUID world, Pos pos) {
        return energy.gridCovering(world, pos);
    }

    private static boolean aimLoaded(CommandCenter center, World world) {
        ChunkKey aim = ArtilleryChunks.aimChunk(center.world(), center.aimX(), center.aimZ());
        return world.isChunkLoaded(aim.x(), aim.z());
    }

    private static String label(ArtilleryDevice piece) {
        return piece.name() + " at " + piece.pos().x() + ", " + piece.pos().y() + ", " + piece.pos().z();
    }

    /** Where the centre's owner stands, as a position for the safety check, or the centre's own block when they are offline. */
    private Position viewerOf(CommandCenter center) {
        Player owner = Bukkit.getPlayer(center.owner());
        if (owner != null) {
            return new Position(owner.getX(), owner.getY(), owner.getZ());
        }
        // The +0.5 centres the point horizontally on the block, and y stays at the block's base.
        return new Position(center.pos().x() + 0.5, center.pos().y(), center.pos().z() + 0.5);
    }
}
