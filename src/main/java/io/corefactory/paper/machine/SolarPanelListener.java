package io.corefactory.paper.machine;

import io.corefactory.core.CoreFactoryCore;

import org.bukkit.event.Listener;

/**
 * Solar panels. The panel's item is a plain component with no block form (items.yml gives it no
 * material, so paper), and a placed panel is an energy generator standing in an air cell under its
 * display: no vanilla block or item behaviour reaches it, so there is nothing here to guard. Placing,
 * clicking and breaking a panel go through the energy listeners.
 */
public final class SolarPanelListener implements Listener {

    public SolarPanelListener(CoreFactoryCore core) {
    }
}
