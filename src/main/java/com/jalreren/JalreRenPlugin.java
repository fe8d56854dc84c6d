/*
 * Boots the music plugin. onEnable builds the config, language, volume, library, audio and
 * particle managers in dependency order. It then wires the /music command and two listeners, and
 * registers the voice chat hook only when Simple Voice Chat's service is present. Other classes
 * reach the managers through the static instance and the getters at the end. onDisable ends audio
 * sessions and particles and closes open menus, and debugLog prints only when the debug flag is
 * set.
 */
package com.jalreren;

import com.jalreren.audio.AudioManager;
import com.jalreren.audio.DjParticleEffect;
import com.jalreren.audio.MusicLibrary;
import com.jalreren.command.MusicCommand;
import com.jalreren.config.ConfigManager;
import com.jalreren.config.LangManager;
import com.jalreren.config.VolumeStore;
import com.jalreren.gui.MenuListener;
import com.jalreren.gui.MenuManager;
import com.jalreren.gui.MusicDiscListener;
import com.jalreren.gui.items.MusicDiscItem;
import com.jalreren.voice.VoiceChatHook;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point. Builds every manager, registers the command, listeners and the voice chat hook.
 */
public final class JalreRenPlugin extends JavaPlugin {

    private static JalreRenPlugin instance;

    private ConfigManager configManager;
    private LangManager lang;
    private VolumeStore volumeStore;
    private MusicLibrary musicLibrary;
    private AudioManager audioManager;
    private DjParticleEffect djParticleEffect;
    private VoiceChatHook voiceChatHook;

    public static JalreRenPlugin getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        // Assigned before any manager is built, so getInstance() already returns this plugin while
        // the constructors below run.
        instance = this;

        // The config manager must exist before LangManager, whose constructor reads it.
        saveDefaultConfig();
        configManager = new ConfigManager(this);
        lang = new LangManager(this);
        volumeStore = new VolumeStore(this);
        // The constructor scans music/ at once, so the song count logged at the end of onEnable
        // reflects this scan.
        musicLibrary = new MusicLibrary(this);
        audioManager = new AudioManager(this);
        djParticleEffect = new DjParticleEffect(this);
        MusicDiscItem.init(this);

        MusicCommand command = new MusicCommand(this);
        // getCommand returns null unless plugin.yml declares a music command, so that entry is a
        // precondition for the two calls below.
        PluginCommand music = getCommand("music");
        music.setExecutor(command);
        music.setTabCompleter(command);

        getServer().getPluginManager().registerEvents(new MenuListener(), this);
        getServer().getPluginManager().registerEvents(new MusicDiscListener(this), this);

        // Without Simple Voice Chat getApi() stays null, which every play path already answers.
        voiceChatHook = new VoiceChatHook();
        BukkitVoicechatService service = getServer().getServicesManager().load(BukkitVoicechatService.class);
        if (service != null) {
            // Registering only arranges the hook's events; the API is set later, when the voice
            // chat server-started event fires.
            service.registerPlugin(voiceChatHook);
        } else {
            getLogger().warning("Simple Voice Chat not found - music cannot be played.");
        }

        getLogger().info("JalreRen enabled with " + musicLibrary.getSongCount() + " songs.");
    }

    @Override
    public void onDisable() {
        // These fields stay null if onEnable stopped before building them, hence the checks.
        if (audioManager != null) audioManager.shutdownAll();
        if (djParticleEffect != null) djParticleEffect.stopAll();
        MenuManager.getInstance().closeAll();
    }

    /**
     * Logs only when config.yml has debug: true.
     */
    public void debugLog(String message) {
        // The null check lets debugLog be called before onEnable builds the config manager, in
        // which case nothing is logged.
        if (configManager != null && configManager.isDebug()) {
            getLogger().info("[Debug] " + message);
        }
    }

    public ConfigManager getConfigManager() { return configManager; }
    public LangManager getLang() { return lang; }
    public VolumeStore getVolumeStore() { return volumeStore; }
    public MusicLibrary getMusicLibrary() { return musicLibrary; }
    public AudioManager getAudioManager() { return audioManager; }
    public DjParticleEffect getDjParticleEffect() { return djParticleEffect; }
    public VoiceChatHook getVoiceChatHook() { return voiceChatHook; }
}
