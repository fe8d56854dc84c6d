/*
 * Loads per-language message tables from YAML files in the plugin's data folder, remembers each
 * player's chosen language, and turns message keys into text. reload() copies the bundled en and
 * fa files out of the plugin resources only when they are absent, parses both, and then reloads
 * saved player choices, keeping only those whose language loaded. A lookup tries the player's
 * language, then the configured default, then English, and finally returns the key itself. Player
 * choices live in a concurrent map that is written in full to playerdata.yml on every change.
 */
package com.jalreren.config;

import com.jalreren.JalreRenPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Language manager supporting English and Persian.
 */
public final class LangManager {

    private final JalreRenPlugin plugin;
    /**
     * Maps a language code to a flat map of dotted key paths and their strings. Only loadLanguage
     * fills it, so a language whose file is missing or fails to parse is absent and counts as
     * invalid everywhere.
     */
    private final Map<String, Map<String, String>> languages = new HashMap<>();
    private final Map<UUID, String> playerLanguages = new ConcurrentHashMap<>();
    /**
     * Read from config on each reload and never checked against the loaded languages, so if it
     * names one that did not load, lookups fall through to English.
     */
    private String defaultLang;

    // Player language preference file
    private File playerDataFile;

    public LangManager(JalreRenPlugin plugin) {
        this.plugin = plugin;
        this.playerDataFile = new File(plugin.getDataFolder(), "playerdata.yml");
        // The constructor does the full load, so the plugin's config manager must already exist
        // when this object is built.
        reload();
    }

    public void reload() {
        // Cleared first so that a language file removed since the last reload no longer counts as
        // loaded.
        languages.clear();
        defaultLang = plugin.getConfigManager().getLanguage();

        // Files are copied before they are loaded so a first run reads the bundled copies, and
        // player data comes last because it is filtered against the languages that just loaded.
        saveLangFile("en");
        saveLangFile("fa");
        loadLanguage("en");
        loadLanguage("fa");
        loadPlayerData();

        plugin.getLogger().info("Languages loaded: " + String.join(", ", languages.keySet())
                + " | Default: " + defaultLang);
    }

    // ─── Get Message ────────────────────────────────────────────────────

    public String get(UUID playerUuid, String key) {
        // A null UUID resolves to the default language.
        String lang = getPlayerLang(playerUuid);
        Map<String, String> msgs = languages.get(lang);
        if (msgs != null && msgs.containsKey(key)) {
            return msgs.get(key);
        }
        // Fallback to default
        Map<String, String> defMsgs = languages.get(defaultLang);
        if (defMsgs != null && defMsgs.containsKey(key)) {
            return defMsgs.get(key);
        }
        // Fallback to English
        Map<String, String> enMsgs = languages.get("en");
        if (enMsgs != null && enMsgs.containsKey(key)) {
            return enMsgs.get(key);
        }
        // With no match anywhere the caller gets the key text itself, for example "menu.title",
        // rather than null.
        return key;
    }

    public String get(UUID playerUuid, String key, String... replacements) {
        String msg = get(playerUuid, key);
        // With an odd number of arguments the last key would have no value, so the message comes
        // back with no substitution at all.
        if (replacements.length % 2 != 0) return msg;
        for (int i = 0; i < replacements.length; i += 2) {
            // Arguments are name/value pairs, so ("count", "3") turns every "{count}" into "3".
            // Pairs apply in order, so a value that contains a later placeholder is replaced as
            // well.
            msg = msg.replace("{" + replacements[i] + "}", replacements[i + 1]);
        }
        return msg;
    }

    public String getPrefix(UUID playerUuid) {
        return get(playerUuid, "prefix");
    }

    // ─── Player Language Preferences ────────────────────────────────────

    public String getPlayerLang(UUID playerUuid) {
        if (playerUuid == null) return defaultLang;
        return playerLanguages.getOrDefault(playerUuid, defaultLang);
    }

    public void setPlayerLang(UUID playerUuid, String lang) {
        // An unknown code is silently ignored, so callers can check isValidLang first to report an
        // error.
        if (!languages.containsKey(lang)) return;
        playerLanguages.put(playerUuid, lang);
        // The whole preference file is rewritten synchronously on every change.
        savePlayerData();
    }

    public boolean isValidLang(String lang) {
        return languages.containsKey(lang);
    }

    public Set<String> getAvailableLanguages() {
        // The view is read-only but backed by the live map, so it reflects later reloads.
        return Collections.unmodifiableSet(languages.keySet());
    }

    public String getLangDisplayName(String lang) {
        Map<String, String> msgs = languages.get(lang);
        // Each language file can carry its own display name under "lang-name"; without it the bare
        // code is shown.
        if (msgs != null && msgs.containsKey("lang-name")) {
            return msgs.get("lang-name");
        }
        return lang;
    }

    // ─── Loading ────────────────────────────────────────────────────────

    private void loadLanguage(String lang) {
        File langFile = new File(plugin.getDataFolder(), "lang/" + lang + ".yml");
        if (!langFile.exists()) {
            plugin.debugLog("Lang file not found: " + lang + ".yml");
            return;
        }

        Map<String, String> msgs = new HashMap<>();
        // The file is decoded explicitly as UTF-8 so Persian text reads correctly whatever the
        // platform's default charset is.
        try (InputStreamReader reader = new InputStreamReader(
                new FileInputStream(langFile), StandardCharsets.UTF_8)) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(reader);
            // Deep key listing walks nested sections and yields dotted paths. Section nodes and
            // non-string values such as lists or numbers are skipped.
            for (String key : yaml.getKeys(true)) {
                if (yaml.isString(key)) {
                    msgs.put(key, yaml.getString(key));
                }
            }
            // The table is stored only after the whole file parsed, so a failure leaves the
            // language absent rather than partly filled.
            languages.put(lang, msgs);
            plugin.debugLog("Loaded " + lang + ": " + msgs.size() + " messages");
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load " + lang + ".yml: " + e.getMessage());
        }
    }

    private void saveLangFile(String lang) {
        File langDir = new File(plugin.getDataFolder(), "lang");
        if (!langDir.exists()) langDir.mkdirs();

        File langFile = new File(langDir, lang + ".yml");
        // An existing file is never overwritten, so edits made on the server survive a reload.
        if (!langFile.exists()) {
            try (InputStream is = plugin.getResource("lang/" + lang + ".yml")) {
                // With no bundled resource nothing is written, and loadLanguage then logs the file
                // as not found.
                if (is != null) {
                    try (FileOutputStream fos = new FileOutputStream(langFile)) {
                        fos.write(is.readAllBytes());
                    }
                }
            } catch (Exception e) {
                plugin.debugLog("Could not save lang: " + e.getMessage());
            }
        }
    }

    private void loadPlayerData() {
        playerLanguages.clear();
        if (!playerDataFile.exists()) return;

        try {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(playerDataFile);
            // Only top-level keys are read, and each one is expected to be a UUID string.
            for (String key : yaml.getKeys(false)) {
                try {
                    // A malformed key throws here and the inner catch skips it, so one bad entry
                    // does not drop the others.
                    UUID uuid = UUID.fromString(key);
                    String lang = yaml.getString(key);
                    // A preference for a language that did not load is dropped, and the next save
                    // removes it from the file too.
                    if (lang != null && languages.containsKey(lang)) {
                        playerLanguages.put(uuid, lang);
                    }
                } catch (Exception ignored) {}
            }
            plugin.debugLog("Loaded " + playerLanguages.size() + " player language preferences");
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load player data: " + e.getMessage());
        }
    }

    private void savePlayerData() {
        try {
            // A fresh configuration is built from the map, so the saved file mirrors memory
            // exactly.
            YamlConfiguration yaml = new YamlConfiguration();
            for (Map.Entry<UUID, String> entry : playerLanguages.entrySet()) {
                yaml.set(entry.getKey().toString(), entry.getValue());
            }
            yaml.save(playerDataFile);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to save player data: " + e.getMessage());
        }
    }
}
