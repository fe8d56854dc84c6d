// Stand-in for the Bukkit API (stubs/): a plugin with its data folder, resources, logger, commands and config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private File dataFolder;
    private String name;
    private Logger logger;
    private FileConfiguration config;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /** Called by the server before onEnable, with what plugin.yml says. */
    public final void init(Server server, File dataFolder, YamlConfiguration description) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.name = description.getString("name");
        this.logger = Logger.getLogger(name);
        Object declared = description.get("commands");
        if (declared instanceof Map<?, ?> map) {
            for (Object command : map.keySet()) commands.put(command.toString(), new PluginCommand(command.toString()));
        }
    }

    public void onEnable() {}

    public void onDisable() {}

    @Override
    public String getName() { return name; }

    public Server getServer() { return server; }

    public File getDataFolder() { return dataFolder; }

    public Logger getLogger() { return logger; }

    public PluginCommand getCommand(String name) { return commands.get(name); }

    public InputStream getResource(String filename) { return getClass().getClassLoader().getResourceAsStream(filename); }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            dataFolder.mkdirs();
            Files.write(file.toPath(), in.readAllBytes());
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // Reads only the file in the data folder, whereas Bukkit's reloadConfig also sets the
        // jar's config.yml as defaults, so that missing keys fall back to it.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }
}
