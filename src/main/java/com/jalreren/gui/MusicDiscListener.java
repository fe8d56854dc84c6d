package com.jalreren.gui;

import com.jalreren.JalreRenPlugin;
import com.jalreren.gui.items.MusicDiscItem;
import com.jalreren.gui.menus.MainMenu;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Opens the main menu when a player right-clicks with the JalreRen disc.
 */
public final class MusicDiscListener implements Listener {

    private final JalreRenPlugin plugin;

    public MusicDiscListener(JalreRenPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;
        if (!MusicDiscItem.isMusicDisc(event.getItem())) return;

        // Cancelled so the disc is never put into a jukebox.
        event.setCancelled(true);
        new MainMenu(plugin, event.getPlayer()).open();
    }
}
