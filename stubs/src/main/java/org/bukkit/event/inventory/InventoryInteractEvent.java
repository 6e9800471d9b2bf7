package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/** Stand-in for Paper's {@code InventoryInteractEvent}: a player acts in an open view; cancelled means the result is DENY. */
public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private Event.Result result = Event.Result.DEFAULT;

    public InventoryInteractEvent(InventoryView transaction) {
        super(transaction);
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    public void setResult(Event.Result result) {
        this.result = result;
    }

    public Event.Result getResult() {
        return result;
    }

    @Override
    public boolean isCancelled() {
        return result == Event.Result.DENY;
    }

    @Override
    public void setCancelled(boolean cancel) {
        result = cancel ? Event.Result.DENY : Event.Result.ALLOW;
    }
}
