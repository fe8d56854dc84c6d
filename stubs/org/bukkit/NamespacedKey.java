// Stand-in for the Bukkit API (stubs/): a key named by its plugin.
package org.bukkit;

import org.bukkit.plugin.Plugin;

public record NamespacedKey(String namespace, String key) {

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(), key.toLowerCase());
    }

    @Override
    public String toString() { return namespace + ":" + key; }
}
