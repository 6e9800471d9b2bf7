/*
 * Resolves which item port, if any, sits at a world cell, so belts know what they can take from or
 * deliver to. The lookup runs in a fixed order and the first match wins: a vertical belt, then a
 * placed machine, then an energy device, where only a generator gives a fuel port, then a turret,
 * which ends the lookup, and last the block as a crafter or a plain container. The two owner ids
 * are passed through to the ports that check container permissions.
 */
package io.corefactory.paper.logistics;

import io.corefactory.core.energy.Pos;
import io.corefactory.core.logistics.Port;
import io.corefactory.paper.energy.DeviceRegistry;
import io.corefactory.paper.energy.EnergyDevice;
import io.corefactory.paper.energy.GeneratorDevice;
import io.corefactory.paper.hook.ContainerProtection;
import io.corefactory.paper.machine.CrafterPort;
import io.corefactory.paper.machine.DrillPort;
import io.corefactory.paper.machine.ItemRefs;
import io.corefactory.paper.machine.LabPort;
import io.corefactory.paper.machine.MachineStore;
import io.corefactory.paper.machine.PlacedMachine;
import io.corefactory.paper.machine.VanillaContainerPort;
import io.corefactory.paper.turret.TurretRegistry;
import io.corefactory.paper.vertical.VerticalService;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * The ports the belts take from and deliver to: vertical belts, machines and drills, generator
 * fuel, crafters and containers.
 */
public final class LogisticsPorts {
    private final MachineStore machines;
    private final DeviceRegistry energyDevices;
    private final TurretRegistry turrets;
    private final ItemRefs refs;
    private final ContainerProtection containers;
    private final VerticalService vertical;

    public LogisticsPorts(MachineStore machines, DeviceRegistry energyDevices, TurretRegistry turrets,
            ItemRefs refs, ContainerProtection containers, VerticalService vertical) {
        this.machines = machines;
        this.energyDevices = energyDevices;
        this.turrets = turrets;
        this.refs = refs;
        this.containers = containers;
        this.vertical = vertical;
    }

    /**
     * The port of whatever stands at a cell. A cell whose chunk is not loaded has none, and
     * neither have a turret, a pylon or an accumulator.
     *
     * @param putOwner the owner whose permission a deposit needs, or null
     * @param takeOwner the owner whose permission taking needs, or null
     */
    public Optional<Port> at(UUID world, Pos cell, UUID putOwner, UUID takeOwner) {
        World loaded = Bukkit.getWorld(world);
        // Shifting right by four is floor division by 16, so x = -1 lies in chunk -1; an unknown
        // world or unloaded chunk returns empty without loading anything.
        if (loaded == null || !loaded.isChunkLoaded(cell.x() >> 4, cell.z() >> 4)) {
            return Optional.empty();
        }
        Location spot = new Location(loaded, cell.x(), cell.y(), cell.z());
        // The permission check is handed over as a supplier for takeOwner at this spot, so it runs
        // only when the vertical service calls it.
        Optional<Port> tower = vertical.portAt(world, cell, () -> containers.permits(spot, takeOwner));
        if (tower.isPresent()) {
            return tower;
        }
        // A machine here decides the result even when neither a lab nor a drill port applies, so
        // the lookup never falls through to the block.
        Optional<PlacedMachine> machine = machines.at(spot);
        if (machine.isPresent()) {
            return LabPort.of(machine.get(), refs).<Port>map(port -> port)
                    .or(() -> DrillPort.of(machine.get()));
        }
        Optional<EnergyDevice> device = energyDevices.at(spot);
        if (device.isPresent()) {
            // Any energy device ends the lookup; a generator yields a FuelPort whose tank reads
            // and adds to that generator's own fuel.
            return device.get() instanceof GeneratorDevice generator
                    ? Optional.of(new FuelPort(generator.generatorKind(), new FuelPort.Tank() {
                        @Override
                        public int count() {
                            return generator.fuel();
                        }

                        @Override
                        public void addOne() {
                            generator.addFuel();
                        }
                    }))
                    : Optional.empty();
        }
        // A turret ends the lookup with no port before its block is examined as a crafter or
        // container.
        if (turrets.at(spot).isPresent()) {
            return Optional.empty();
        }
        Block block = spot.getBlock();
        // The block is tried as a crafter first, then as a vanilla container; the map to Port
        // widens the specific type so the two can be chained with or.
        return CrafterPort.of(block, refs, containers, putOwner, takeOwner).<Port>map(port -> port)
                .or(() -> VanillaContainerPort.of(block, refs, containers, putOwner, takeOwner));
    }
}
