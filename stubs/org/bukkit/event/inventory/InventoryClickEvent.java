// Stand-in for the Bukkit API (stubs/).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent extends InventoryEvent {

    private final int rawSlot;
    private final ClickType click;

    /**
     * Takes the inventory directly, whereas Bukkit builds this event from an InventoryView.
     */
    public InventoryClickEvent(HumanEntity who, Inventory inventory, int rawSlot, ClickType click) {
        super(who, inventory);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public int getRawSlot() { return rawSlot; }

    public ClickType getClick() { return click; }

    public boolean isShiftClick() { return click.isShiftClick(); }
}
