/*
 * Draws note particles around a player through a repeating Bukkit scheduler task, with one task
 * per player UUID tracked in a concurrent map. start reads the config, replaces any earlier task
 * for that player and schedules spawnParticles from tick 0 at the configured interval. stop and
 * stopAll cancel tasks, and a running task also stops itself once its player is missing or
 * offline.
 */
package com.jalreren.audio;

import com.jalreren.JalreRenPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class DjParticleEffect {

    private final JalreRenPlugin plugin;
    private final Map<UUID, BukkitTask> activeTasks = new ConcurrentHashMap<>();

    public DjParticleEffect(JalreRenPlugin plugin) {
        this.plugin = plugin;
    }

    public void start(UUID djUuid) {
        // When disabled, start returns before stop, so a task already running for this player
        // keeps running.
        if (!plugin.getConfigManager().isDjParticleEnabled()) return;

        // Without this, put would overwrite the map entry and the old task would keep spawning
        // particles with no handle left to cancel it.
        stop(djUuid);

        // Config values are captured once here, so changes only apply on the next start.
        int intervalTicks = plugin.getConfigManager().getDjParticleInterval();
        int count = plugin.getConfigManager().getDjParticleCount();
        double radius = plugin.getConfigManager().getDjParticleRadius();
        double height = plugin.getConfigManager().getDjParticleHeight();

        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            spawnParticles(djUuid, count, radius, height);
        }, 0L, intervalTicks);

        activeTasks.put(djUuid, task);
    }

    public void stop(UUID djUuid) {
        BukkitTask task = activeTasks.remove(djUuid);
        if (task != null) {
            task.cancel();
        }
    }

    public void stopAll() {
        for (BukkitTask task : activeTasks.values()) {
            task.cancel();
        }
        activeTasks.clear();
    }

    private void spawnParticles(UUID djUuid, int count, double radius, double height) {
        Player player = plugin.getServer().getPlayer(djUuid);
        if (player == null || !player.isOnline()) {
            // Cancels this very task and drops its map entry, so an absent player is not polled
            // again.
            stop(djUuid);
            return;
        }

        Location loc = player.getLocation();
        ThreadLocalRandom random = ThreadLocalRandom.current();

        for (int i = 0; i < count; i++) {
            // A random angle and distance give a point in a disc of the configured radius around
            // the player, for example angle 0 and distance 1.5 put the particle 1.5 blocks along
            // +x with z unchanged.
            double angle = random.nextDouble() * 2 * Math.PI;
            double distance = random.nextDouble() * radius;
            double x = loc.getX() + Math.cos(angle) * distance;
            double z = loc.getZ() + Math.sin(angle) * distance;
            // Height is spread uniformly from the player's feet up to just under the configured
            // height.
            double y = loc.getY() + random.nextDouble() * height;

            Location particleLoc = new Location(loc.getWorld(), x, y, z);

            // Drawn fresh for each particle, so notes within one burst get differing colours.
            float note = random.nextFloat();
            loc.getWorld().spawnParticle(
                Particle.NOTE,
                particleLoc,
                0,      // count = 0: o offsetX passa a definir a cor da nota
                note,   // offsetX = cor da nota
                0.0,
                0.0,
                1.0
            );
        }
    }
}
