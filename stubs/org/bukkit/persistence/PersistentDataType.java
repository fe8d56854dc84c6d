// Stand-in for the Bukkit API (stubs/): only the type the plugin stores.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>() {};
}
