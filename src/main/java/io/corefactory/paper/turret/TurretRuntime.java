/*
 * Builds the turret subsystem in one call to open: it reads the config into TurretStats, loads
 * saved turrets from TurretStore into a new TurretRegistry and sweeps stray marked entities. It
 * then builds the railgun shots, the gameplay service and the listener. The service is added as an
 * energy consumer source inside open, but tick tasks start only when register is called; shutdown
 * stops the service and then releases the shots.
 */
package io.corefactory.paper.turret;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.research.ResearchService;
import io.corefactory.paper.TickScheduler;
import io.corefactory.paper.config.YamlMaps;
import io.corefactory.paper.energy.DeviceRegistry;
import io.corefactory.paper.energy.EnergyService;
import io.corefactory.paper.friends.FriendAccess;
import io.corefactory.paper.hologram.HologramService;
import io.corefactory.paper.machine.MachineStore;
import io.corefactory.paper.railgun.RailgunShots;

import java.io.File;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** The Turret runtime: registry, gameplay, and its listener. */

public final class TurretRuntime {

    private final TurretRegistry registry;
    private final TurretService service;
    private final TurretListener listener;
    private final RailgunShots shots;

    private TurretRuntime(TurretRegistry registry, TurretService service, TurretListener listener, RailgunShots shots) {
        this.registry = registry;
        this.service = service;
        this.listener = listener;
        this.shots = shots;
    }

    /**
     * The sweep runs right after load, while no turret has entity UUIDs yet, and before the
     * service exists. Every marked entity in the loaded chunks is cleared at this point.
     */
    public static TurretRuntime open(JavaPlugin plugin, CoreFactoryCore core, EnergyService energy,
                                     DeviceRegistry devices, MachineStore machines, ResearchService research,
                                     HologramService holograms, FriendAccess friends, File turretsFile, Logger log) {
        Map<String, Object> config = YamlMaps.toMap(plugin.getConfig());
        TurretStats stats = TurretStats.from(config);
        TurretStore store = new TurretStore(turretsFile, log);
        TurretRegistry registry = new TurretRegistry(core, holograms, log);
        registry.load(store.read(), stats);
        registry.sweepLoaded();
        RailgunShots shots = new RailgunShots(core, stats.railgun());
        // The random source is seeded from System.nanoTime, so runs do not repeat.
        TurretService service = new TurretService(core, registry, energy,
                TurretProtection.of(plugin, plugin.getConfig(), log), friends, store,
                new Random(System.nanoTime()), stats, shots);
        energy.addConsumerSource(service);
        TurretListener listener = new TurretListener(core, service, devices, machines, research, friends);
        return new TurretRuntime(registry, service, listener, shots);
    }

    public TurretService service() {
        return service;
    }

    public TurretRegistry registry() {
        return registry;
    }

    public Listener listener() {
        return listener;
    }

    public void register(TickScheduler ticks) {
        // Both tasks use a period of 1 tick under separate names.
        ticks.register("turrets", 1, service::tick);
        // Railgun shots advance on their own tick task.
        ticks.register("railgun-shots", 1, shots::tick);
    }

    /**
     * The service shuts down before the shots are released.
     */
    public void shutdown() {
        service.shutdown();
        shots.release();
    }
}
