// Stand-in for the Bukkit API (stubs/): a world that counts spawned particles and keeps dropped items.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.inventory.ItemStack;

public class World {

    private final Map<Particle, Integer> particles = new ConcurrentHashMap<>();
    private final List<ItemStack> droppedItems = new CopyOnWriteArrayList<>();

    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        // This counts one per call and ignores count, location and offsets, while Bukkit spawns
        // count particles at the location.
        particles.merge(particle, 1, Integer::sum);
    }

    public void dropItemNaturally(Location location, ItemStack item) { droppedItems.add(item); }

    public Map<Particle, Integer> getParticleCounts() { return particles; }

    public List<ItemStack> getDroppedItems() { return droppedItems; }
}
