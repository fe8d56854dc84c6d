// Stand-in for the Bukkit API (stubs/): a titled row of item slots.
package org.bukkit.inventory;

public class Inventory {

    private final ItemStack[] contents;
    private final String title;

    public Inventory(int size, String title) {
        this.contents = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return contents.length; }

    public String getTitle() { return title; }

    public ItemStack getItem(int slot) { return contents[slot]; }

    public void setItem(int slot, ItemStack item) { contents[slot] = item; }

    public void clear() { java.util.Arrays.fill(contents, null); }

    public int firstEmpty() {
        for (int i = 0; i < contents.length; i++) if (contents[i] == null) return i;
        return -1;
    }

    /**
     * Similar stacks are not merged and items that don't fit are lost, whereas Bukkit merges them
     * and returns leftovers.
     */
    public void addItem(ItemStack... items) {
        for (ItemStack item : items) {
            int slot = firstEmpty();
            if (slot >= 0) contents[slot] = item;
        }
    }
}
