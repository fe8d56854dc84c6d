package com.jalreren;

import com.jalreren.audio.BotAudioPlayer;

import console.ServerConsole;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the stand-in server console in-process, line by line, as a user types into it.
 */
abstract class ConsoleTest {

    @TempDir
    Path folder;

    ServerConsole console;
    private final Map<String, Long> lastCommand = new HashMap<>();

    File dataFolder() { return folder.resolve("plugins/JalreRen").toFile(); }

    File musicFolder() { return new File(dataFolder(), "music"); }

    void start() throws Exception {
        console = new ServerConsole(folder.toFile());
        console.start();
    }

    @AfterEach
    void stopServer() {
        if (console != null) console.stop();
    }

    void run(String... lines) {
        for (String line : lines) console.execute(line);
    }

    /** A player's command, typed once the one-second command cooldown has passed. */
    void type(String player, String command) {
        Long last = lastCommand.get(player);
        long left = last == null ? 0 : last + 1050 - System.currentTimeMillis();
        if (left > 0) run("wait " + left / 1000.0);
        run(player + " " + command);
        lastCommand.put(player, System.currentTimeMillis());
    }

    /** Joins players connected to voice chat, in the named group unless it is null. */
    void joinGroup(String group, String... players) {
        for (String player : players) {
            run("join " + player + (player.equals("alice") ? " op" : ""), "vc " + player + " connect");
            if (group != null) run("vc " + player + " group " + group);
        }
    }

    /** Changes a line of config.yml and reloads it as alice, an op. */
    void config(String line, String replacement) throws IOException {
        Path config = dataFolder().toPath().resolve("config.yml");
        Files.writeString(config, Files.readString(config).replace(line, replacement));
        type("alice", "/music reload");
    }

    Player player(String name) { return console.player(name); }

    /** The session the player is DJ of, or null. */
    BotAudioPlayer session(String name) {
        return JalreRenPlugin.getInstance().getAudioManager().findByDj(player(name).getUniqueId());
    }

    List<String> chat(String name) { return player(name).getReceived(); }

    String lastChat(String name) {
        List<String> received = chat(name);
        return received.isEmpty() ? "" : received.get(received.size() - 1);
    }

    /** The display name of a slot of the player's open menu, colour codes stripped. */
    String slot(String name, int slot) {
        Inventory open = player(name).getOpenInventory();
        ItemStack item = open == null ? null : open.getItem(slot);
        return item == null ? null : strip(item.getItemMeta().getDisplayName());
    }

    String lore(String name, int slot) {
        return strip(String.join("|", player(name).getOpenInventory().getItem(slot).getItemMeta().getLore()));
    }

    static String strip(String text) { return text == null ? null : text.replaceAll("\u00a7.", ""); }

    /** What a listener has heard so far: 48 kHz mono samples. */
    short[] heard(String name) throws IOException {
        Path file = folder.resolve("voicechat/" + name + ".pcm");
        if (!Files.exists(file)) return new short[0];
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
        short[] samples = new short[bytes.remaining() / 2];
        bytes.asShortBuffer().get(samples);
        return samples;
    }

    static int peak(short[] samples) {
        int peak = 0;
        for (short s : samples) peak = Math.max(peak, Math.abs(s));
        return peak;
    }

    /** Writes a mono 16-bit sine WAV at half of full scale. */
    void wav(String songName, double seconds, int sampleRate) throws IOException {
        musicFolder().mkdirs();
        int count = (int) (seconds * sampleRate);
        ByteBuffer pcm = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) pcm.putShort((short) (16383 * Math.sin(2 * Math.PI * 440 * i / sampleRate)));
        AudioFormat format = new AudioFormat(sampleRate, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), format, count),
                AudioFileFormat.Type.WAVE, new File(musicFolder(), songName + ".wav"));
    }

    void copyResource(String resource, String fileName) throws IOException {
        musicFolder().mkdirs();
        Files.copy(getClass().getResourceAsStream(resource), musicFolder().toPath().resolve(fileName));
    }
}
