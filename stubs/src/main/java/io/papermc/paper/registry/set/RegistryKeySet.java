package io.papermc.paper.registry.set;

import java.util.Collection;
import org.bukkit.Registry;

/** Stand-in for Paper's {@code RegistryKeySet}: keys of registry values, resolved against a registry. */
public interface RegistryKeySet<T> {
    Collection<T> resolve(Registry<? extends T> registry);
}
