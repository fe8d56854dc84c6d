/*
 * Base for chest-style menus: a subclass supplies the title, the size and build(), which places
 * items through setItem so that each slot can carry a click handler. open() creates the inventory
 * and builds it, then on a scheduled task shows it and registers the menu with MenuManager.
 * MenuListener uses that registration to route clicks back to handleClick. An optional timer
 * repeats onAutoRefresh until the player leaves or no menu stays registered, and onClose stops the
 * timer and unregisters.
 */
package com.jalreren.gui;

import com.jalreren.JalreRenPlugin;
import com.jalreren.gui.items.MenuItems;
import com.jalreren.util.MessageUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Base class for all GUI menus.
 */
public abstract class AbstractMenu {

    protected final JalreRenPlugin plugin;
    protected final Player player;
    protected final UUID playerUuid;
    protected Inventory inventory;
    protected BukkitTask refreshTask;

    /**
     * Handlers are keyed by raw slot index and only hold slots inside this menu, because setItem
     * rejects the rest.
     */
    private final Map<Integer, Consumer<InventoryClickEvent>> clickHandlers = new HashMap<>();

    public AbstractMenu(JalreRenPlugin plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
        this.playerUuid = player.getUniqueId();
    }

    // ─── Abstract Methods ───────────────────────────────────────────────

    public abstract String getTitle();
    public abstract int getSize();
    public abstract void build();

    // ─── Lifecycle ──────────────────────────────────────────────────────

    public void open() {
        String title = MessageUtil.colorize(getTitle());
        // Bukkit requires the size to be a multiple of 9, and a null holder means no block or
        // entity owns this inventory.
        inventory = Bukkit.createInventory(null, getSize(), title);
        // The contents are built before the inventory is shown, so the player never sees an empty
        // menu.
        build();

        // Showing the inventory runs on a scheduled server task. Registration happens inside it,
        // so a player who went offline in the meantime is never registered.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                player.openInventory(inventory);
                MenuManager.getInstance().registerOpen(playerUuid, this);
            }
        });
    }

    /**
     * Handlers and items are both cleared, so build() starts from an empty inventory and slots it
     * no longer uses show nothing stale.
     */
    public void refresh() {
        // Before open() there is no inventory, so a refresh at that point does nothing.
        if (inventory == null) return;
        clickHandlers.clear();
        inventory.clear();
        build();
    }

    public void close() {
        player.closeInventory();
    }

    // ─── Item Helpers ───────────────────────────────────────────────────

    protected void setItem(int slot, ItemStack item, Consumer<InventoryClickEvent> handler) {
        // A slot outside the menu is silently ignored, for example slot 27 in a 27-slot menu.
        if (slot < 0 || slot >= getSize()) return;
        inventory.setItem(slot, item);
        // A null handler leaves any earlier handler for that slot in place. Only refresh() clears
        // handlers.
        if (handler != null) {
            clickHandlers.put(slot, handler);
        }
    }

    protected void setItem(int slot, ItemStack item) {
        setItem(slot, item, null);
    }

    protected void fillEmpty() {
        ItemStack filler = MenuItems.filler();
        for (int i = 0; i < getSize(); i++) {
            // Only empty slots are filled, so this belongs after the real items have been placed.
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, filler);
            }
        }
    }

    protected void fillRow(int row, ItemStack item) {
        // Row 2 covers slots 18 to 26. The items get no handler, and slots past the menu size are
        // skipped.
        int start = row * 9;
        for (int i = start; i < start + 9; i++) {
            if (i < getSize()) {
                setItem(i, item);
            }
        }
    }

    protected void fillBorders() {
        ItemStack filler = MenuItems.filler();
        int size = getSize();
        // For a 54-slot menu this gives 6 rows: the bottom row starts at 45, and the side columns
        // run from slots 9/17 down to 36/44. In a one-row menu the top and bottom rows are the
        // same slots.
        int rows = size / 9;

        // Top row
        for (int i = 0; i < 9; i++) {
            if (inventory.getItem(i) == null) inventory.setItem(i, filler);
        }
        // Bottom row
        int bottomStart = (rows - 1) * 9;
        for (int i = bottomStart; i < bottomStart + 9; i++) {
            if (inventory.getItem(i) == null) inventory.setItem(i, filler);
        }
        // Left and right columns
        for (int r = 1; r < rows - 1; r++) {
            int leftSlot = r * 9;
            int rightSlot = leftSlot + 8;
            if (inventory.getItem(leftSlot) == null) inventory.setItem(leftSlot, filler);
            if (inventory.getItem(rightSlot) == null) inventory.setItem(rightSlot, filler);
        }
    }

    // ─── Click Handling ─────────────────────────────────────────────────

    public void handleClick(InventoryClickEvent event) {
        // Raw slots number the top inventory first, so 0 up to size-1 are this menu's slots.
        int slot = event.getRawSlot();
        Consumer<InventoryClickEvent> handler = clickHandlers.get(slot);
        if (handler != null) {
            try {
                handler.accept(event);
            } catch (Exception e) {
                plugin.getLogger().warning("Menu click error: " + e.getMessage());
            }
        }
    }

    public boolean cancelClicks() {
        // When this returns true the listener cancels clicks and drags, so items cannot be taken.
        // A subclass can override it to allow moving items.
        return true;
    }

    // ─── Auto-Refresh ───────────────────────────────────────────────────

    protected void startAutoRefresh(long intervalTicks) {
        // Any earlier timer is cancelled first, so calling this twice does not run two timers.
        if (refreshTask != null) refreshTask.cancel();
        refreshTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            // The timer stops itself once the player is offline or no menu is registered for that
            // player.
            if (player.isOnline() && MenuManager.getInstance().hasMenuOpen(playerUuid)) {
                onAutoRefresh();
            } else {
                stopAutoRefresh();
            }
        }, intervalTicks, intervalTicks);
    }

    protected void stopAutoRefresh() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    protected void onAutoRefresh() {
        // Override in subclasses
    }

    public void onClose() {
        stopAutoRefresh();
        // The entry is removed by UUID alone, whichever menu is stored for the player.
        MenuManager.getInstance().unregisterOpen(playerUuid);
    }

    public Player getPlayer() { return player; }
    public UUID getPlayerUuid() { return playerUuid; }
    public Inventory getInventory() { return inventory; }
}
