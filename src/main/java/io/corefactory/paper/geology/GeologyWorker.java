package io.corefactory.paper.geology;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.geology.GeologyService;
import io.corefactory.core.geology.OreDefinition;

import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.block.Block;

/** The Bukkit-facing half of ore handling: which block each ore lays, and what it drops. */
public final class GeologyWorker {

    private final CoreFactoryCore core;
    private final GeologyService service;
    /** The block each ore lays, resolved once; {@code null} when its host is not a block. */
    private final Material[] hosts;

    public GeologyWorker(CoreFactoryCore core, GeologyService service, Logger log) {
        this.core = core;
        this.service = service;
        // This array is indexed like the service's ore list. It is sized once, at construction.
        this.hosts = new Material[service.ores().size()];
        for (int i = 0; i < hosts.length; i++) {
            OreDefinition ore = service.ore(i);
            Material host = Material.matchMaterial(ore.host());
            if (host != null && host.isBlock()) {
                hosts[i] = host;
            } else {
                // The slot stays null, so placing this ore is cancelled.
                log.warning("ores.yml: '" + ore.id() + "' host " + ore.host() + " is not a block; it is not placed.");
            }
            // Fluid ores drop no item, so their drop is not checked.
            if (!ore.fluid() && !core.componentDefinitions().containsKey(ore.drop())) {
                log.warning("ores.yml: '" + ore.id() + "' drops unknown component '" + ore.drop() + "'.");
            }
        }
    }

    public GeologyService service() {
        return service;
    }

    public boolean hostMatches(int oreIndex, Material material) {
        // Negative or out-of-range indices give false instead of throwing.
        return oreIndex >= 0 && oreIndex < hosts.length && hosts[oreIndex] == material;
    }

    public Material host(int oreIndex) {
        // No bounds check is made. Callers must pass an index from 0 to the ore count minus one.
        return hosts[oreIndex];
    }

    /**
     * Drops {@code amount} of the ore's component at the block. Nothing is dropped when the
     * component item cannot be created.
     */
    public void dropFor(Block block, OreDefinition ore, int amount) {
        if (ore.fluid()) {
            // Fluid ores drop nothing.
            return;
        }
        // The item drops at the centre of the block.
        core.createComponentItem(ore.drop(), amount)
                .ifPresent(item -> block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), item));
    }
}
