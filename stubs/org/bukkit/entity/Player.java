// Stand-in for the Bukkit API (stubs/): a player with a name, id, op flag, location and chat printed as "[name] text".
package org.bukkit.entity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.World;

public class Player extends HumanEntity {

    private final boolean op;
    private final Location location;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile boolean online = true;

    public Player(String name, boolean op, World world) {
        super(name);
        this.op = op;
        this.location = new Location(world, 0.5, 64, 0.5);
    }

    public boolean isOp() { return op; }

    /** An op has every permission; others none. */
    @Override
    public boolean hasPermission(String permission) { return op; }

    public boolean isOnline() { return online; }

    public void setOnline(boolean online) { this.online = online; }

    public Location getLocation() { return location; }

    public World getWorld() { return location.getWorld(); }

    @Override
    public void sendMessage(String message) {
        String plain = message.replaceAll("\u00a7.", "");
        received.add(plain);
        System.out.println("[" + getName() + "] " + plain);
    }

    /** Every chat line this player received, colour codes stripped. */
    public List<String> getReceived() { return received; }
}
