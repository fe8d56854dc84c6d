/*
 * Sends Bukkit inventory events to the menu that MenuManager has registered for the player,
 * matching by inventory identity so that events from other inventories are ignored. Clicks and
 * drags are cancelled when the menu asks for it. Only clicks on the menu's own slots reach
 * handleClick, and closing the menu's inventory calls onClose.
 */
package com.jalreren.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Global inventory event listener for all plugin menus.
 */
public final class MenuListener implements Listener {

    /**
     * Clicks that an earlier listener already cancelled are skipped entirely.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player p)) return;

        AbstractMenu menu = MenuManager.getInstance().getOpenMenu(p.getUniqueId());
        if (menu == null) return;
        // This is a reference comparison, so another inventory the player has open while the menu
        // is still registered does not match.
        if (event.getInventory() != menu.getInventory()) return;

        if (menu.cancelClicks()) {
            event.setCancelled(true);
        }

        // Raw slots at or past the size belong to the player's own inventory. They are still
        // cancelled above but never handled; for example, raw slot 30 in a 27-slot menu.
        if (event.getRawSlot() >= menu.getSize()) return;
        menu.handleClick(event);
    }

    /**
     * Drags are cancelled as a whole and never reach a slot handler.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player p)) return;

        AbstractMenu menu = MenuManager.getInstance().getOpenMenu(p.getUniqueId());
        if (menu == null) return;
        if (event.getInventory() != menu.getInventory()) return;

        if (menu.cancelClicks()) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player p)) return;

        AbstractMenu menu = MenuManager.getInstance().getOpenMenu(p.getUniqueId());
        if (menu == null) return;
        if (event.getInventory() != menu.getInventory()) return;

        // The identity check above means that closing some other inventory does not tear down the
        // menu.
        menu.onClose();
    }
}
