/*
 * Each test writes or copies audio into music/ and starts the console server. It then joins
 * players to voice chat, types /music commands and checks the 48 kHz samples each listener
 * received. wav() writes 440 Hz sines at 16383, so a gain of one half gives peaks near 8192.
 */
package com.jalreren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalreren.audio.TrackInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.junit.jupiter.api.Test;

/**
 * Decoding and playback through the stand-in voice chat, checked by what listeners hear.
 */
class AudioTest extends ConsoleTest {

    @Test
    void mp3OggAndWavAreDecodedAndPlayedInTurn() throws Exception {
        copyResource("/audio/tone.mp3", "a-mp3.mp3");
        copyResource("/audio/tone.ogg", "b-ogg.ogg");
        wav("c-wav", 1, 44100);
        start();
        joinGroup("band", "alice", "bob", "carol");
        type("alice", "/music play a-mp3");
        type("bob", "/music play b-ogg");
        type("carol", "/music play c-wav");
        // Bob and carol share alice's group, so their plays join her queue rather than starting
        // sessions, leaving two one-second tracks queued.
        assertEquals(List.of("0:01", "0:01"), session("alice").getQueue().asList().stream().map(TrackInfo::duration).toList());
        run("wait 4");
        // Once the queue runs out the session is removed, so no session is found for alice.
        assertNull(session("alice"));
        short[] heard = heard("alice");
        // Three one-second tracks (MP3 adds a few milliseconds of padding).
        assertTrue(heard.length >= 144000 && heard.length < 152000, "heard " + heard.length);
        for (int second = 0; second < 3; second++) {
            // Each window runs from 100 ms to 500 ms into its second (samples 4800 to 24000), away
            // from the track boundaries.
            int peak = peak(Arrays.copyOfRange(heard, second * 48000 + 4800, second * 48000 + 24000));
            assertTrue(peak > 7000 && peak < 9500, "track " + second + " peak " + peak);
        }
    }

    @Test
    void rateAndVolumeChangeWhatIsHeard() throws Exception {
        // At 8000 Hz, 1x playback steps 8000 / 48000 = 1/6 of a source sample per output sample.
        wav("tone", 4, 8000);
        start();
        joinGroup(null, "alice");
        type("alice", "/music volume 100");
        type("alice", "/music playsolo tone");
        type("alice", "/music rate 2.0");
        type("alice", "/music volume 25");
        run("wait 1.5");
        short[] heard = heard("alice");
        // One second at 1x, then the remaining three at 2x take a second and a half.
        assertTrue(Math.abs(heard.length - 120000) < 6000, "heard " + heard.length);
        // The first 9600 samples, 200 ms, play at volume 100.
        int loud = peak(Arrays.copyOfRange(heard, 0, 9600));
        int quiet = peak(Arrays.copyOfRange(heard, heard.length - 10000, heard.length - 1000));
        assertTrue(loud > 15500, "volume 100 peak " + loud);
        // Volume 25 is a quarter of 100, so four times the quiet peak should match the loud one
        // within 600.
        assertTrue(Math.abs(quiet * 4 - loud) < 600, "volume 25 peak " + quiet);
    }

    @Test
    void pauseIsSilentAndSeekMovesThePosition() throws Exception {
        // A 30-second track cannot end during the pause or the waits.
        wav("tone", 30, 8000);
        start();
        joinGroup(null, "alice");
        type("alice", "/music playsolo tone");
        type("alice", "/music pause");
        long position = session("alice").getCurrentPositionSeconds();
        int before = heard("alice").length;
        run("wait 0.5");
        short[] heard = heard("alice");
        // Silent frames keep arriving while paused, so 0.5 s (24000 samples) adds well over ten
        // frames.
        assertTrue(heard.length > before + 9600);
        // The first 960 samples after the pause are skipped, since that frame may have been
        // produced before the pause took effect.
        assertEquals(0, peak(Arrays.copyOfRange(heard, before + 960, heard.length)));
        assertEquals(position, session("alice").getCurrentPositionSeconds());

        type("alice", "/music resume");
        // Seeking to 28 s leaves 2 s of audio, which ends within the 2.5 s wait.
        type("alice", "/music seek 0:28");
        run("wait 2.5");
        assertNull(session("alice"));
        assertTrue(heard("alice").length < 48000 * 7, "seek skipped most of the track");
    }

    @Test
    void unreadableFileIsSkippedForTheNextTrack() throws Exception {
        musicFolder().mkdirs();
        // The file is listed by its extension, but its contents cannot be decoded.
        Files.writeString(new File(musicFolder(), "broken.mp3").toPath(), "not audio at all");
        wav("tone", 1, 8000);
        start();
        joinGroup(null, "alice");
        // readDuration catches the read failure and returns "?".
        assertEquals("?", TrackInfo.builder().title("broken").sourceFile(new File(musicFolder(), "broken.mp3"))
                .requestedBy("alice").build().duration());
        // Decoding fails, so playback moves straight to the queued tone.
        type("alice", "/music playsolo broken");
        type("alice", "/music playsolo tone");
        run("wait 1.5");
        // At least one second, 48000 samples, of the tone was heard.
        assertTrue(heard("alice").length >= 48000);
    }

    @Test
    void djParticlesOnlyWhilePlaying() throws Exception {
        wav("tone", 30, 8000);
        start();
        joinGroup("band", "alice");
        type("alice", "/music play tone");
        run("wait 1");
        int playing = Bukkit.getServer().getWorld("world").getParticleCounts().getOrDefault(Particle.NOTE, 0);
        assertTrue(playing >= 3, "particles " + playing);
        type("alice", "/music stop");
        int stopped = Bukkit.getServer().getWorld("world").getParticleCounts().get(Particle.NOTE);
        run("wait 1");
        // The count is unchanged a second after stop, so no more particles were spawned once
        // playback ended.
        assertEquals(stopped, Bukkit.getServer().getWorld("world").getParticleCounts().get(Particle.NOTE));
    }
}
