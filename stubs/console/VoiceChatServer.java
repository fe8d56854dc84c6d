// Stand-in for the Simple Voice Chat server (stubs/): connections, named groups, static channels and audio players.
// Instead of Opus over the network, every frame a channel sends is appended as raw 48 kHz mono signed 16-bit
// little-endian PCM to voicechat/<player>.pcm, so what each listener hears can be checked.
package console;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.Supplier;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import org.bukkit.entity.Player;

public final class VoiceChatServer implements BukkitVoicechatService, VoicechatServerApi, EventRegistration {

    private static final long FRAME_NANOS = 20_000_000L;

    private record NamedGroup(UUID getId, String getName) implements Group {}

    private record Listener(UUID getUuid, String name) implements ServerPlayer {}

    private static final class Connection implements VoicechatConnection {
        private final String name;
        private volatile Group group;

        Connection(String name) { this.name = name; }

        @Override
        public Group getGroup() { return group; }
    }

    private final File folder;
    private final Map<UUID, Connection> connections = new ConcurrentHashMap<>();
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final List<Consumer<VoicechatServerStartedEvent>> startListeners = new CopyOnWriteArrayList<>();

    public VoiceChatServer(File folder) { this.folder = folder; }

    // ── what the console does ────────────────────────────────────────────

    public void start() {
        for (Consumer<VoicechatServerStartedEvent> listener : startListeners) listener.accept(() -> this);
    }

    public void connect(Player player) { connections.putIfAbsent(player.getUniqueId(), new Connection(player.getName())); }

    public void disconnect(Player player) { connections.remove(player.getUniqueId()); }

    /** Puts a connected player into the named group (made on first use), or into none for null. */
    public boolean setGroup(Player player, String groupName) {
        Connection connection = connections.get(player.getUniqueId());
        if (connection == null) return false;
        connection.group = groupName == null ? null
                : groups.computeIfAbsent(groupName, n -> new NamedGroup(UUID.randomUUID(), n));
        return true;
    }

    // ── the API the plugin calls ─────────────────────────────────────────

    @Override
    public void registerPlugin(VoicechatPlugin plugin) {
        plugin.initialize(this);
        plugin.registerEvents(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
        // Only the server-started event is kept here; a listener for any other event class is
        // dropped without error, unlike the real voice chat API, which fires many event types.
        if (eventClass == VoicechatServerStartedEvent.class) startListeners.add((Consumer<VoicechatServerStartedEvent>) onEvent);
    }

    @Override
    public ServerPlayer fromServerPlayer(Object player) {
        Player p = (Player) player;
        return new Listener(p.getUniqueId(), p.getName());
    }

    @Override
    public VoicechatConnection getConnectionOf(ServerPlayer player) { return connections.get(player.getUuid()); }

    @Override
    public OpusEncoder createEncoder() {
        // The real encoder gives compressed Opus, but this one writes each sample low byte first,
        // so a 960-sample frame becomes 1920 bytes and the sample 0x1234 becomes 0x34, 0x12.
        return raw -> {
            byte[] bytes = new byte[raw.length * 2];
            for (int i = 0; i < raw.length; i++) {
                bytes[2 * i] = (byte) raw[i];
                bytes[2 * i + 1] = (byte) (raw[i] >> 8);
            }
            return bytes;
        };
    }

    @Override
    public StaticAudioChannel createStaticAudioChannel(UUID channelId) {
        List<Connection> targets = new CopyOnWriteArrayList<>();
        return new StaticAudioChannel() {
            @Override
            public void addTarget(VoicechatConnection connection) { targets.add((Connection) connection); }

            @Override
            public void send(byte[] data) {
                folder.mkdirs();
                for (Connection target : targets) {
                    File file = new File(folder, target.name + ".pcm");
                    try (FileOutputStream out = new FileOutputStream(file, true)) {
                        out.write(data);
                    } catch (IOException e) {
                        System.err.println("voicechat: " + e.getMessage());
                    }
                }
            }
        };
    }

    /** Pulls one frame every 20 ms on its own thread until the supplier gives null or it is stopped. */
    @Override
    public AudioPlayer createAudioPlayer(AudioChannel channel, OpusEncoder encoder, Supplier<short[]> supplier) {
        return new AudioPlayer() {
            private volatile boolean playing;
            private volatile Runnable onStopped;

            @Override
            public void startPlaying() {
                if (playing) return;
                playing = true;
                Thread thread = new Thread(this::run, "voicechat-audio-player");
                thread.setDaemon(true);
                thread.start();
            }

            private void run() {
                long next = System.nanoTime();
                while (playing) {
                    short[] frame = supplier.get();
                    if (frame == null || !playing) break;
                    channel.send(encoder.encode(frame));
                    next += FRAME_NANOS;
                    LockSupport.parkNanos(next - System.nanoTime());
                }
                playing = false;
                if (onStopped != null) onStopped.run();
            }

            @Override
            public void stopPlaying() { playing = false; }

            @Override
            public boolean isPlaying() { return playing; }

            @Override
            public void setOnStopped(Runnable onStopped) { this.onStopped = onStopped; }
        };
    }
}
