/*
 * Keeps each player's volume in volumes.yml, keyed by UUID string. The file is read once on
 * construction, reads fall back to the configured default, and every setVolume rewrites the whole
 * file.
 */
package com.jalreren.config;

import com.jalreren.JalreRenPlugin;

import java.io.File;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Each player's preferred volume, kept in volumes.yml so it survives a restart.
 */
public final class VolumeStore {

    private final JalreRenPlugin plugin;
    private final File file;
    private final YamlConfiguration volumes;

    public VolumeStore(JalreRenPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "volumes.yml");
        // A missing file loads as an empty configuration, so every player starts on the default.
        this.volumes = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Players who never set a volume get default-volume.
     */
    public int getVolume(UUID playerUuid) {
        // The default is read on each call, so a config reload changes it for players with no
        // saved value.
        return volumes.getInt(playerUuid.toString(), plugin.getConfigManager().getDefaultVolume());
    }

    public void setVolume(UUID playerUuid, int volume) {
        volumes.set(playerUuid.toString(), volume);
        try {
            // If saving fails, the new value stays in memory and is lost on restart.
            volumes.save(file);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to save volumes: " + e.getMessage());
        }
    }
}
