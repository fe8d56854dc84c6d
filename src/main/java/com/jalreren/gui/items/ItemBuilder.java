/*
 * Builds a menu ItemStack around one ItemMeta taken from the new stack. Each setter edits that
 * meta and returns the builder for chaining, and build() writes the meta back onto the item. Only
 * amount() changes the stack directly, so the other settings appear on the item only after
 * build().
 */
package com.jalreren.gui.items;

import com.jalreren.util.MessageUtil;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Fluent builder for menu items. Names and lore take &-codes, colorized through MessageUtil.
 */
public final class ItemBuilder {

    private final ItemStack item;
    private final ItemMeta meta;

    public ItemBuilder(Material material) {
        this.item = new ItemStack(material);
        this.meta = item.getItemMeta();
    }

    public ItemBuilder name(String name) {
        meta.setDisplayName(MessageUtil.colorize(name));
        return this;
    }

    public ItemBuilder lore(String... lines) {
        meta.setLore(Arrays.stream(lines).map(MessageUtil::colorize).toList());
        return this;
    }

    public ItemBuilder modelData(int data) {
        meta.setCustomModelData(data);
        return this;
    }

    public ItemBuilder hideAllFlags() {
        // Passing every ItemFlag value hides all attribute, enchantment and other tooltip
        // sections.
        meta.addItemFlags(ItemFlag.values());
        return this;
    }

    public ItemBuilder glow(boolean glow) {
        meta.setEnchantmentGlintOverride(glow);
        return this;
    }

    public ItemBuilder amount(int amount) {
        item.setAmount(amount);
        return this;
    }

    public ItemStack build() {
        // The same ItemStack is returned on every call, so a later build() after more setters also
        // changes any item returned earlier.
        item.setItemMeta(meta);
        return item;
    }
}
