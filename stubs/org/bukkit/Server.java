// Stand-in for the Bukkit API (stubs/): the server's players, scheduler, plugin and services managers.
package org.bukkit;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final World world = new World();

    public Player getPlayer(UUID uuid) { return players.get(uuid); }

    public Player getPlayerExact(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Collection<? extends Player> getOnlinePlayers() { return players.values(); }

    public BukkitScheduler getScheduler() { return scheduler; }

    public PluginManager getPluginManager() { return pluginManager; }

    public ServicesManager getServicesManager() { return servicesManager; }

    /**
     * Any name, even an unknown one, gives the one shared world here, unlike Bukkit, which returns
     * null for a world that isn't loaded.
     */
    public World getWorld(String name) { return world; }

    /** The stand-in's own way for a player to come and go. */
    public void addPlayer(Player player) { players.put(player.getUniqueId(), player); }

    public void removePlayer(Player player) { players.remove(player.getUniqueId()); }
}
