/*
 * Shows each online player who holds a Geiger counter its reading on the action bar, one pass per
 * call of run.
 */
package io.corefactory.paper.radiation;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Puts the Geiger counter readout on the action bar of every online player
 * holding one.
 */
public final class GeigerDisplay implements Runnable {

    private final CoreFactoryCore core;

    public GeigerDisplay(CoreFactoryCore core) {
        this.core = core;
    }

    @Override
    public void run() {
        // The tick is read once, so every player in this pass is measured at the same moment.
        long now = core.currentTick();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players not holding a counter are skipped, so their action bar is left as it was.
            if (!core.radiation().geiger().isHeld(player)) {
                continue;
            }
            String segment = core.radiation().geiger()
                    .readout(player, core.radiation().fallout(), now);
            player.sendActionBar(Text.parse(segment));
        }
    }
}
