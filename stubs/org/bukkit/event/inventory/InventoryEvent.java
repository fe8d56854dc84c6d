// Stand-in for the Bukkit API (stubs/): an event about a player and an inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/**
 * Every inventory event is cancellable here, whereas in Bukkit only InventoryInteractEvent
 * subclasses, such as click and drag, are.
 */
public abstract class InventoryEvent extends Event implements Cancellable {

    private final HumanEntity who;
    private final Inventory inventory;
    private boolean cancelled;

    protected InventoryEvent(HumanEntity who, Inventory inventory) {
        this.who = who;
        this.inventory = inventory;
    }

    public HumanEntity getWhoClicked() { return who; }

    public Inventory getInventory() { return inventory; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
