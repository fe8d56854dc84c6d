// Stand-in for the Bukkit API (stubs/): only the particle the plugin spawns.
package org.bukkit;

public enum Particle { NOTE }
