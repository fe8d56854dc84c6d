/*
 * A singleton, created on first use, that holds at most one open menu per player UUID; registering
 * again replaces the earlier entry. closeAll closes the inventories of online players and then
 * empties the map.
 */
package com.jalreren.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages GUI menu instances and their open states.
 */
public final class MenuManager {

    private static MenuManager instance;
    private final Map<UUID, AbstractMenu> openMenus = new ConcurrentHashMap<>();

    private MenuManager() {}

    public static MenuManager getInstance() {
        if (instance == null) {
            instance = new MenuManager();
        }
        return instance;
    }

    public void registerOpen(UUID playerUuid, AbstractMenu menu) {
        openMenus.put(playerUuid, menu);
    }

    public void unregisterOpen(UUID playerUuid) {
        openMenus.remove(playerUuid);
    }

    public AbstractMenu getOpenMenu(UUID playerUuid) {
        return openMenus.get(playerUuid);
    }

    public boolean hasMenuOpen(UUID playerUuid) {
        return openMenus.containsKey(playerUuid);
    }

    public void closeAll() {
        for (AbstractMenu menu : openMenus.values()) {
            try {
                if (menu.getPlayer().isOnline()) {
                    // Closing may fire the close event, which unregisters the menu while the loop
                    // is still running. Iterating a ConcurrentHashMap tolerates that removal.
                    menu.getPlayer().closeInventory();
                }
            } catch (Exception ignored) {}
        }
        // Clearing afterwards also drops the entries of offline players and of any close that did
        // not unregister.
        openMenus.clear();
    }

    public int getOpenCount() {
        return openMenus.size();
    }
}
