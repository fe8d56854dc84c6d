/*
 * Wraps config.yml. reload() has the plugin re-read the file and caches the resulting
 * FileConfiguration, and each getter reads one key from that cache with a fixed default for a
 * missing key. Getters read on every call, so new values apply right after reload().
 */
package com.jalreren.config;

import com.jalreren.JalreRenPlugin;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Typed access to config.yml.
 */
public final class ConfigManager {

    private final JalreRenPlugin plugin;
    private FileConfiguration config;

    public ConfigManager(JalreRenPlugin plugin) {
        this.plugin = plugin;
        // Loading here guarantees config is non-null before any getter runs.
        reload();
    }

    public void reload() {
        plugin.reloadConfig();
        config = plugin.getConfig();
    }

    public String getLanguage() { return config.getString("language", "en"); }

    public boolean isRequireGroup() { return config.getBoolean("require-group", true); }

    public boolean isAllowSoloMode() { return config.getBoolean("allow-solo-mode", true); }

    public boolean isAllowRateControl() { return config.getBoolean("allow-rate-control", true); }

    /**
     * A missing key gives an empty list, so isRateAllowed then rejects every rate.
     */
    public List<Double> getAllowedRates() { return config.getDoubleList("allowed-rates"); }

    /**
     * Example: with rates 0.5, 1.0 and 2.0, a rate of 1.995 passes (off by 0.005), but 1.98 fails
     * (off by 0.02).
     */
    public boolean isRateAllowed(double rate) {
        // Same tolerance as the menu's rate steps.
        return getAllowedRates().stream().anyMatch(r -> Math.abs(r - rate) < 0.01);
    }

    public boolean isAllowSeek() { return config.getBoolean("allow-seek", true); }

    public int getDefaultVolume() { return config.getInt("default-volume", 50); }

    // ─── DJ Particles ───────────────────────────────────────────────────

    public boolean isDjParticleEnabled() { return config.getBoolean("dj-particle.enabled", true); }

    public int getDjParticleInterval() { return config.getInt("dj-particle.interval", 10); }

    public int getDjParticleCount() { return config.getInt("dj-particle.count", 3); }

    public double getDjParticleRadius() { return config.getDouble("dj-particle.radius", 1.5); }

    public double getDjParticleHeight() { return config.getDouble("dj-particle.height", 2.5); }

    public boolean isDebug() { return config.getBoolean("debug", false); }
}
