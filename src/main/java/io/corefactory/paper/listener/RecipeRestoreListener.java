/*
 * Listens for Paper's resources-reloaded event and, on each one, calls the core recipe service's
 * restoreIfMissing, so that the plugin's recipes can be put back after a reload rebuilds the
 * server's recipe set.
 */
package io.corefactory.paper.listener;

import io.corefactory.core.CoreFactoryCore;
import io.papermc.paper.event.server.ServerResourcesReloadedEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Re-registers the plugin's recipes once the server's recipe set is rebuilt. */
public final class RecipeRestoreListener implements Listener {

  private final CoreFactoryCore core;

  public RecipeRestoreListener(CoreFactoryCore core) {
    this.core = core;
  }

  @EventHandler
  public void onResourcesReloaded(ServerResourcesReloadedEvent event) {
    core.recipes().restoreIfMissing();
  }
}
