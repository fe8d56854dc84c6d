// Stand-in for the Bukkit API (stubs/): 36 slots; slot 0 is the main hand.
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {

    public PlayerInventory() { super(36, "Inventory"); }

    public ItemStack getItemInMainHand() { return getItem(0); }
}
