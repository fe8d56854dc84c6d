package com.jalreren.gui.items;

import com.jalreren.JalreRenPlugin;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Creates the special "JalreRen" disc item that opens the main menu when right-clicked.
 */
public final class MusicDiscItem {

    private static final String KEY_NAME = "jalreren_menu_disc";
    /**
     * Null until init() runs. Before then create() returns an untagged disc and isMusicDisc() is
     * always false.
     */
    private static NamespacedKey ITEM_KEY;

    private MusicDiscItem() {
        // Utility class
    }

    /**
     * Initialize the PDC key. Must be called once during plugin enable.
     */
    public static void init(JalreRenPlugin plugin) {
        // The key is namespaced by this plugin, so the tag cannot collide with another plugin's
        // key of the same name.
        ITEM_KEY = new NamespacedKey(plugin, KEY_NAME);
    }

    /**
     * Creates the JalreRen disc item for players.
     */
    public static ItemStack create() {
        ItemStack item = new ItemBuilder(Material.MUSIC_DISC_PIGSTEP)
                .name("&b&l♪ &e&lJalreRen Menu &b&l♪")
                .lore("&7Your personal music",
                      "&7control interface",
                      "",
                      "&eRight-Click &7to open menu",
                      "",
                      "&8Featured in Server Music System")
                .modelData(MenuItems.CMD_MUSIC_DISC)
                .hideAllFlags()
                .glow(true)
                .build();

        ItemMeta meta = item.getItemMeta();
        // The tag is written after build() so it is added on top of the meta ItemBuilder produced.
        // The stored value 1 is never read.
        if (meta != null && ITEM_KEY != null) {
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            pdc.set(ITEM_KEY, PersistentDataType.INTEGER, 1);
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Checks if an item is the JalreRen disc.
     */
    public static boolean isMusicDisc(ItemStack item) {
        if (item == null || ITEM_KEY == null) return false;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Only the tag's presence counts; name, lore and model data are ignored when recognising
        // the disc.
        return pdc.has(ITEM_KEY, PersistentDataType.INTEGER);
    }

    /**
     * Gives the JalreRen disc to a player.
     */
    public static boolean give(Player player) {
        ItemStack disc = create();
        
        // -1 means no free slot. The disc is then dropped at the player's feet and the method
        // still returns false.
        if (player.getInventory().firstEmpty() == -1) {
            player.getWorld().dropItemNaturally(player.getLocation(), disc);
            return false;
        }
        
        player.getInventory().addItem(disc);
        return true;
    }
}
