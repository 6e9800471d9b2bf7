package io.corefactory.api;

import java.util.Collection;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * The public entry point to CoreFactory's custom-TNT framework.
 *
 * <p>An addon obtains this from {@link CoreFactoryProvider} and uses it to look up definitions,
 * ignite TNT, drive detonations, apply block changes, send client-only effects, and register its
 * own {@link Mechanic}s.
 */
public interface CoreFactoryApi {

    /**
     * The plugin that exposed this API.
     */
    Plugin plugin();

    /**
     * The current game tick.
     */
    long currentTick();

    // ---- Catalog / registry -------------------------------------------------

    Collection<TntDefinition> definitions();

    /**
     * Looks up a definition by its id and returns empty when no definition has that id.
     */
    Optional<TntDefinition> definition(String id);

    /**
     * The registered mechanics that definitions may name through their mechanic id.
     */
    Collection<Mechanic> mechanics();

    /**
     * Looks up a registered mechanic by id and returns empty when none matches.
     */
    Optional<Mechanic> mechanic(String id);

    /**
     * Registers a mechanic so definitions may reference it.
     */
    void registerMechanic(Mechanic mechanic);

    // ---- Placed TNT ---------------------------------------------------------

    Optional<PlacedTnt> placedAt(Location block);

    /**
     * Every charge currently placed. Use placedAt to find the one at a single block.
     */
    Collection<PlacedTnt> placedTnts();

    /**
     * The definition id stored on an item, if it is a CoreFactory TNT item.
     */
    Optional<String> tntIdOf(ItemStack item);

    /**
     * Builds a placeable item stack for a definition, or empty if the id is unknown.
     */
    Optional<ItemStack> createTntItem(String id, int amount);

    /**
     * Builds an item stack for a catalog component, or empty if the id is unknown.
     */
    Optional<ItemStack> createComponentItem(String id, int amount);

    // ---- Effects services ---------------------------------------------------

    ClientEffects clientEffects();

    /**
     * Lets mechanics ask whether a block may be mutated or sits in an anchor field before they
     * change it.
     */
    ProtectionService protection();

    // ---- Block mutation -----------------------------------------------------

    /**
     * Schedules a materialised set of block changes and calls {@code onDone} once they have been
     * applied.
     */
    void submitBlockChanges(World world, BlockChangeSet changes, Runnable onDone);

    /**
     * Schedules a streamed set of block changes (see {@link #submitBlockChanges}), so the full
     * change list never has to be built.
     */
    void submitBlockGenerator(World world, BlockGenerator generator, Runnable onDone);

    // ---- Detonation ---------------------------------------------------------

    /**
     * Ignites an existing placed TNT.
     */
    void ignite(PlacedTnt placed, Entity thrower);

    /**
     * Immediately runs a definition's mechanic at an origin.
     */
    void detonate(String definitionId, Location origin, Entity source, Vector direction, int chainDepth);

    // ---- Scheduling ---------------------------------------------------------

    /**
     * Runs a task once after the given delay in ticks.
     */
    void scheduleLater(long delayTicks, Runnable task);
}
