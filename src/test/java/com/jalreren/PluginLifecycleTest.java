/*
 * Checks the plugin across its life on the console server. Enabling writes config.yml, both
 * language files and the music folder into the data folder. Stopping the console disables the
 * plugin, which must end sessions, close menus and stop both sound and note particles. The tests
 * also cover the admin-only reload and menu-disc commands, and per-player volume and language kept
 * across a stop and a fresh start.
 */
package com.jalreren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalreren.gui.MenuManager;
import com.jalreren.gui.items.MusicDiscItem;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * Enable, disable, reload, the menu disc and what is kept across restarts.
 */
class PluginLifecycleTest extends ConsoleTest {

    @Test
    void enableWritesTheDataFolderAndDisableEndsEverything() throws Exception {
        wav("tone", 30, 8000);
        start();
        for (String name : new String[] {"config.yml", "lang/en.yml", "lang/fa.yml", "music"}) {
            assertTrue(new File(dataFolder(), name).exists(), name);
        }
        joinGroup("band", "alice");
        type("alice", "/music play tone");
        type("alice", "/music menu");
        run("wait 0.5");
        // MenuManager counts the one open menu until the plugin is disabled.
        assertEquals(1, MenuManager.getInstance().getOpenCount());

        // Stopping the console disables the plugin.
        console.stop();
        run("wait 0.5");
        assertEquals(0, JalreRenPlugin.getInstance().getAudioManager().getActiveCount());
        assertEquals(0, MenuManager.getInstance().getOpenCount());
        assertNull(player("alice").getOpenInventory());
        // The note-particle count and the heard bytes are sampled here, and neither may grow over
        // a further second once the plugin is disabled.
        int particles = Bukkit.getServer().getWorld("world").getParticleCounts().get(Particle.NOTE);
        int heard = heard("alice").length;
        run("wait 1");
        assertEquals(particles, Bukkit.getServer().getWorld("world").getParticleCounts().get(Particle.NOTE));
        assertEquals(heard, heard("alice").length);
    }

    @Test
    void reloadAndTheMenuDiscAreForAdmins() throws Exception {
        start();
        run("join alice op", "join bob");
        type("bob", "/music reload");
        assertEquals("JalreRen » You don't have permission to do that.", lastChat("bob"));
        type("bob", "/music item");
        assertEquals("JalreRen » You don't have permission to do that.", lastChat("bob"));
        wav("tone", 1, 8000);
        // Reload counts the song written after start.
        type("alice", "/music reload");
        assertEquals("JalreRen » Reloaded. 1 songs in the library.", lastChat("alice"));

        type("alice", "/music disc");
        assertEquals("JalreRen » ♪ You received the Music Disc !", lastChat("alice"));
        // The disc lands in the first free slot, 0.
        assertTrue(MusicDiscItem.isMusicDisc(player("alice").getInventory().getItem(0)));
        run("alice use");
        assertEquals("♪ JalreRen ♪", strip(player("alice").getOpenInventory().getTitle()));

        // A plain item is not the disc, and a full inventory drops the disc instead.
        run("alice close");
        // An ordinary music disc in the hand is not taken as the menu disc, so using it opens
        // nothing.
        player("alice").getInventory().setItem(0, new ItemStack(Material.MUSIC_DISC_PIGSTEP));
        run("alice use");
        assertNull(player("alice").getOpenInventory());
        // Paper in slots 1 to 35, plus the record in slot 0, fills all 36 main slots, so the disc
        // is dropped in the world.
        for (int i = 1; i < 36; i++) player("alice").getInventory().setItem(i, new ItemStack(Material.PAPER));
        type("alice", "/music item");
        assertEquals("JalreRen » ⚠ Inventory full! Disc dropped at your feet.", lastChat("alice"));
        assertTrue(MusicDiscItem.isMusicDisc(Bukkit.getServer().getWorld("world").getDroppedItems().get(0)));
    }

    @Test
    void volumeAndLanguageSurviveARestart() throws Exception {
        start();
        run("join alice");
        type("alice", "/music volume 30");
        type("alice", "/music lang fa");
        // Stopping and starting again keeps each player's saved settings: alice's reply comes in
        // Persian and shows 30%.
        console.stop();

        start();
        run("join alice");
        type("alice", "/music volume");
        assertEquals("JalreRen » میزان صدا: 30%", lastChat("alice"));
    }
}
