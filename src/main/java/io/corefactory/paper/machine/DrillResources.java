package io.corefactory.paper.machine;

import io.corefactory.core.geology.OreDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;

/**
 * Opens the drill resources menus and keeps the open ones fresh
 * when refreshOpen is called.
 */
public final class DrillResources {

    private final Map<String, OreDefinition> ores;
    private final Runnable save;

    /** Menus that are currently open, so refreshes can reach them. */
    private final List<DrillResourcesMenu> open = new ArrayList<>();

    public DrillResources(Map<String, OreDefinition> ores, Runnable save) {
        // The ores map is copied, so later changes to the caller's map never reach the menus
        // opened here.
        this.ores = Map.copyOf(ores);
        this.save = save;
    }

    /**
     * Opens the drill's resources menu for a player.
     */
    public void open(PlacedMachine drillMachine, Player player) {
        DrillResourcesMenu menu = new DrillResourcesMenu(drillMachine, ores, save);
        // The menu is registered before it is shown, so a refresh right after the open reaches it.
        open.add(menu);
        player.openInventory(menu.getInventory());
    }

    /** Re-renders every open resources menu. */
    public void refreshOpen() {
        Iterator<DrillResourcesMenu> iterator = open.iterator();
        while (iterator.hasNext()) {
            DrillResourcesMenu menu = iterator.next();
            // Prune closed menus so the registry does not grow
            // across a long-running server session.
            if (menu.getInventory().getViewers().isEmpty()) {
                iterator.remove();
            } else {
                menu.render();
            }
        }
    }
}
