// Stand-in for the Bukkit API (stubs/).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryDragEvent extends InventoryEvent {

    public InventoryDragEvent(HumanEntity who, Inventory inventory) { super(who, inventory); }
}
