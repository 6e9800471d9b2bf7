package io.corefactory.paper.hook;

import io.corefactory.core.engine.ClaimGuard;
import io.corefactory.core.engine.ContainerAccess;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.plugin.Plugin;

/**
 * Claim checks backed by GriefPrevention's own claim storage, read through reflection so there is no compile-time GriefPrevention dependency.
 *
 * <p>As a {@link ClaimGuard} it protects every block on claimed land from blasts. It also answers whether a player is trusted in a claim and whether a device may use a container there. If GriefPrevention's internals are not recognised, {@link #create} returns empty instead of throwing.
 */
public final class GriefPreventionGuard implements ClaimGuard {

    /** GriefPrevention's {@code dataStore}, read reflectively off the plugin instance. */
    private final Object dataStore;

    /** {@code DataStore#getClaimAt(Location, boolean, Claim)}, resolved once at attach time. */
    private final Method getClaimAt;

    /** One block column in a world. */
    private record Column(UUID world, int x, int z) {
    }

    /** Per-column claim presence, cleared every tick. */
    private final Map<Column, Boolean> columns = new HashMap<>();

    /** Whether a failed claim lookup has already been logged. */
    private boolean reportedFailure;

    private final Logger log;

    private GriefPreventionGuard(Object dataStore, Method getClaimAt, Logger log) {
        this.dataStore = dataStore;
        this.getClaimAt = getClaimAt;
        this.log = log;
    }

    /**
     * Resolve GriefPrevention's storage and the one method this needs, or empty if it is not recognisable.
     */
    public static Optional<GriefPreventionGuard> create(Plugin griefPrevention, Logger log) {
        try {
            // getField finds only public fields, including inherited ones.
            Field store = griefPrevention.getClass().getField("dataStore");
            Object dataStore = store.get(griefPrevention);

            // The class is loaded through GriefPrevention's own class loader without running its
            // static initialisers; it is only needed as a parameter type.
            Class<?> claim = Class.forName("me.ryanhamshire.GriefPrevention.Claim", false, griefPrevention.getClass().getClassLoader());
            // The parameter types must match exactly, or this throws NoSuchMethodException and
            // create returns empty.
            Method getClaimAt = dataStore.getClass().getMethod("getClaimAt", Location.class, boolean.class, claim);
            return Optional.of(new GriefPreventionGuard(dataStore, getClaimAt, log));
        } catch (ReflectiveOperationException | RuntimeException e) {
            log.warning("GriefPrevention is installed but its claim API was not recognised; blasts will not check claims. (" + e.getClass().getSimpleName() + ")");
            return Optional.empty();
        }
    }

    @Override
    public boolean protects(Block block) {
        World world = block.getWorld();
        Column key = new Column(world.getUID(), block.getX(), block.getZ());
        // The cache is keyed by column, so every height at one x and z shares a single answer for
        // the rest of the tick.
        Boolean claimed = columns.get(key);
        if (claimed == null) {
            claimed = isClaimed(block.getLocation());
            columns.put(key, claimed);
        }
        return claimed;
    }

    @Override
    public void beginTick() {
        // Claims can change between ticks, so answers are kept for one tick only.
        columns.clear();
    }

    /**
     * Whether {@code player} owns the claim at {@code location} or has a trust level there that grants access; false where there is no claim.
     *
     * <p>This fails <em>open</em>: a lookup error answers true.
     */
    public boolean trusts(Location location, UUID player, String name) {
        try {
            Object claim = getClaimAt.invoke(dataStore, location, true, null);
            if (claim == null) return false;
            // Owning the claim grants trust before any trust level is read.
            if (player != null && ownsClaim(claim, player)) return true;
            Object permission = permissionOf(claim, player, name);
            // A null permission, or one that is not an enum, means no trust.
            if (!(permission instanceof Enum<?> level)) return false;
            // Trust levels are matched by constant name, ignoring case.
            return "Access".equalsIgnoreCase(level.name()) || "Manage".equalsIgnoreCase(level.name())
                    || ContainerAccess.grantsContainer(level.name());
        } catch (ReflectiveOperationException | RuntimeException e) {
            return true;
        }
    }

    /**
     * Whether a device owned by {@code owner} may use a container at this place. Unclaimed land is open.
     *
     * <p>This fails <em>closed</em>, unlike {@link #trusts}: a lookup error answers false.
     */
    public boolean permitsContainer(Location location, UUID owner, String name) {
        try {
            Object claim = getClaimAt.invoke(dataStore, location, true, null);
            // Unclaimed land is open to every device, even one with no owner.
            if (claim == null) return true;

            // A device without an owner is never trusted; ContainerAccess.permits makes the final
            // decision.
            boolean trusted = owner != null && (trustedWithContainers(claim, owner, name) || ownsClaim(claim, owner));
            return ContainerAccess.permits(true, owner != null, trusted);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Whether the player's trust level in the claim grants container access.
     */
    private static boolean trustedWithContainers(Object claim, UUID player, String name) throws ReflectiveOperationException {
        Object permission = permissionOf(claim, player, name);
        return permission instanceof Enum<?> level && ContainerAccess.grantsContainer(level.name());
    }

    /** Whether the claim is the player's own. */
    private static boolean ownsClaim(Object claim, UUID player) throws ReflectiveOperationException {
        return player.equals(claim.getClass().getMethod("getOwnerID").invoke(claim));
    }

    /**
     * The permission a claim grants to someone, through whichever of {@code Claim.getPermission(UUID)} and the name-keyed {@code Claim.getPermission(String)} the installed version has.
     */
    private static Object permissionOf(Object claim, UUID player, String name) throws ReflectiveOperationException {
        // getMethods returns methods in no particular order, so if both overloads exist, whichever
        // comes first is used.
        for (Method method : claim.getClass().getMethods()) {
            if (!method.getName().equals("getPermission") || method.getParameterCount() != 1) continue;
            Class<?> type = method.getParameterTypes()[0];
            if (type == UUID.class) return method.invoke(claim, player);
            if (type == String.class) return method.invoke(claim, name);
        }
        // If neither overload exists, trusts answers true and permitsContainer answers false
        // through their catch blocks.
        throw new NoSuchMethodException("Claim.getPermission");
    }

    private boolean isClaimed(Location location) {
        try {
            // reportedFailure is never reset, so only the first failure is logged and later ones
            // return false silently.
            return getClaimAt.invoke(dataStore, location, true, null) != null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A broken lookup leaves land open rather than failing every blast, and is reported once.
            if (!reportedFailure) {
                reportedFailure = true;
                log.warning("GriefPrevention claim lookup failed; claims are not checked for blasts until restart.");
            }
            return false;
        }
    }
}
