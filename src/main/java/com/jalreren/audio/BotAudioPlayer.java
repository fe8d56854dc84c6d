package com.jalreren.audio;

import com.jalreren.JalreRenPlugin;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * One music session: a DJ, a queue and the track playing through a Simple Voice Chat static
 * channel to the session's listeners.
 */
public final class BotAudioPlayer {

    public enum State { IDLE, PLAYING, PAUSED }

    /**
     * Simple Voice Chat takes 20 ms frames of 48 kHz mono audio.
     */
    private static final int FRAME_SIZE = 960;
    private static final float OUTPUT_RATE = 48000f;

    /**
     * A decoded track: 16-bit mono samples at the file's own sample rate.
     */
    private record Pcm(short[] samples, float sampleRate) {}

    /**
     * The tracks waiting after the current one, in order.
     */
    public static final class TrackQueue {

        private final List<TrackInfo> tracks = new ArrayList<>();

        public synchronized void add(TrackInfo track) { tracks.add(track); }
        public synchronized void clear() { tracks.clear(); }
        public synchronized int size() { return tracks.size(); }
        public synchronized List<TrackInfo> asList() { return new ArrayList<>(tracks); }

        private synchronized TrackInfo poll() {
            return tracks.isEmpty() ? null : tracks.remove(0);
        }
    }

    private final JalreRenPlugin plugin;
    private final UUID groupId;
    private final UUID djUuid;
    private final boolean forcedSolo;
    private final TrackQueue queue = new TrackQueue();

    private volatile State state = State.IDLE;
    private volatile TrackInfo currentTrack;
    private volatile Pcm pcm;
    /**
     * Read position in source samples; fractional because the rate steps are.
     */
    private volatile double position;
    private volatile int volume;
    private volatile double playbackRate = 1.0;
    private AudioPlayer audioPlayer;

    public BotAudioPlayer(JalreRenPlugin plugin, UUID groupId, UUID djUuid, boolean forcedSolo) {
        this.plugin = plugin;
        this.groupId = groupId;
        this.djUuid = djUuid;
        this.forcedSolo = forcedSolo;
        this.volume = plugin.getVolumeStore().getVolume(djUuid);
    }

    // ─── Transport ──────────────────────────────────────────────────────

    /**
     * Starts the track when idle; otherwise it joins the queue.
     */
    public void play(TrackInfo track) {
        if (state == State.IDLE) {
            startTrack(track);
        } else {
            queue.add(track);
        }
    }

    public void pause() {
        if (state == State.PLAYING) state = State.PAUSED;
    }

    public void resume() {
        if (state == State.PAUSED) state = State.PLAYING;
    }

    public void skip() {
        stopAudio();
        playNext();
    }

    public void stop() {
        stopAudio();
        queue.clear();
        goIdle();
    }

    /**
     * Ends playback; the channel goes with the stopped audio player.
     */
    public void shutdown() {
        stop();
    }

    /**
     * False when nothing is loaded or the time is negative or past the end.
     */
    public synchronized boolean seekTo(long seconds) {
        Pcm current = pcm;
        if (currentTrack == null || current == null || seconds < 0 || seconds > getTrackDurationSeconds()) {
            return false;
        }
        position = seconds * (double) current.sampleRate();
        return true;
    }

    // ─── Playback ───────────────────────────────────────────────────────

    private void startTrack(TrackInfo track) {
        currentTrack = track;
        state = State.PLAYING;
        pcm = null;
        plugin.getDjParticleEffect().start(djUuid);

        // Decoding a whole file takes a moment, so it runs off the main thread; playback then
        // starts back on the main thread, unless the track was skipped or stopped meanwhile.
        Thread decoder = new Thread(() -> {
            Pcm decoded = null;
            try {
                decoded = decode(track.sourceFile());
            } catch (Exception e) {
                plugin.getLogger().warning("Cannot play " + track.sourceFile().getName() + ": " + e.getMessage());
            }
            Pcm result = decoded;
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (currentTrack == track) begin(result);
            });
        }, "JalreRen-decoder");
        decoder.setDaemon(true);
        decoder.start();
    }

    private void begin(Pcm decoded) {
        VoicechatServerApi api = plugin.getVoiceChatHook().getApi();
        if (decoded == null || api == null) {
            playNext();
            return;
        }
        synchronized (this) {
            pcm = decoded;
            position = 0;
        }
        StaticAudioChannel channel = api.createStaticAudioChannel(UUID.randomUUID());
        addListeners(api, channel);

        AudioPlayer player = api.createAudioPlayer(channel, api.createEncoder(), this::nextFrame);
        // Only the player still in use moves the queue on; one stopped by skip or stop does not.
        player.setOnStopped(() -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (audioPlayer == player) {
                audioPlayer = null;
                playNext();
            }
        }));
        audioPlayer = player;
        player.startPlaying();
    }

    /**
     * A forced-solo session, or one keyed by the DJ's own UUID, is heard by the DJ alone; a group
     * session by everyone in that voice chat group.
     */
    private void addListeners(VoicechatServerApi api, StaticAudioChannel target) {
        boolean personal = forcedSolo || groupId.equals(djUuid);
        for (Player player : Bukkit.getOnlinePlayers()) {
            VoicechatConnection conn = api.getConnectionOf(api.fromServerPlayer(player));
            if (conn == null) continue;
            boolean listens = personal
                    ? player.getUniqueId().equals(djUuid)
                    : conn.getGroup() != null && conn.getGroup().getId().equals(groupId);
            if (listens) target.addTarget(conn);
        }
    }

    /**
     * Called by the voice chat audio thread every 20 ms. Steps through the source at
     * (source rate / 48000) x playback rate; silent while paused, null at the track's end.
     */
    private synchronized short[] nextFrame() {
        Pcm current = pcm;
        if (current == null) return null;
        short[] frame = new short[FRAME_SIZE];
        if (state == State.PAUSED) return frame;

        short[] samples = current.samples();
        if (position >= samples.length - 1) return null;
        double step = current.sampleRate() / OUTPUT_RATE * playbackRate;
        double gain = volume / 100.0;
        for (int i = 0; i < FRAME_SIZE && position < samples.length - 1; i++, position += step) {
            int index = (int) position;
            double sample = samples[index] + (samples[index + 1] - samples[index]) * (position - index);
            frame[i] = (short) (sample * gain);
        }
        return frame;
    }

    private void playNext() {
        TrackInfo next = queue.poll();
        if (next != null) {
            startTrack(next);
        } else {
            // Out of tracks: the session ends as /music stop ends it, so the next play starts afresh.
            plugin.getAudioManager().remove(groupId);
        }
    }

    private void goIdle() {
        state = State.IDLE;
        currentTrack = null;
        pcm = null;
        plugin.getDjParticleEffect().stop(djUuid);
    }

    private void stopAudio() {
        AudioPlayer player = audioPlayer;
        audioPlayer = null;
        if (player != null) player.stopPlaying();
    }

    /**
     * Reads the whole file as 16-bit mono: MP3 and OGG through the decoders in the plugin jar,
     * WAV natively.
     */
    private static Pcm decode(File file) throws Exception {
        try (AudioInputStream source = AudioSystem.getAudioInputStream(file)) {
            AudioFormat base = source.getFormat();
            int channels = base.getChannels();
            AudioFormat target = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, base.getSampleRate(), 16,
                    channels, channels * 2, base.getSampleRate(), false);
            try (AudioInputStream decoded = AudioSystem.getAudioInputStream(target, source)) {
                byte[] bytes = decoded.readAllBytes();
                short[] mono = new short[bytes.length / (2 * channels)];
                for (int i = 0; i < mono.length; i++) {
                    int sum = 0;
                    for (int c = 0; c < channels; c++) {
                        int at = (i * channels + c) * 2;
                        sum += (short) ((bytes[at] & 0xff) | (bytes[at + 1] << 8));
                    }
                    mono[i] = (short) (sum / channels);
                }
                return new Pcm(mono, base.getSampleRate());
            }
        }
    }

    // ─── State ──────────────────────────────────────────────────────────

    public State getState() { return state; }
    public UUID getGroupId() { return groupId; }
    public boolean isDj(UUID uuid) { return djUuid.equals(uuid); }
    public boolean isForcedSolo() { return forcedSolo; }
    public TrackInfo getCurrentTrack() { return currentTrack; }
    public TrackQueue getQueue() { return queue; }

    /**
     * Only the DJ controls the session.
     */
    public boolean canControl(UUID uuid) { return isDj(uuid); }

    /**
     * Anyone may add to a shared session; only the DJ to a forced-solo one.
     */
    public boolean canAddToQueue(UUID uuid) { return isDj(uuid) || !forcedSolo; }

    public int getVolume() { return volume; }
    public void setVolume(int volume) { this.volume = volume; }
    public double getPlaybackRate() { return playbackRate; }
    public void setPlaybackRate(double rate) { this.playbackRate = rate; }

    public long getCurrentPositionSeconds() {
        Pcm current = pcm;
        return current == null ? 0 : (long) (position / current.sampleRate());
    }

    public long getTrackDurationSeconds() {
        Pcm current = pcm;
        return current == null ? 0 : (long) (current.samples().length / current.sampleRate());
    }
}
