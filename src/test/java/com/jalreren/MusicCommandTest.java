/*
 * Types each /music subcommand as a player, or once as the console, and checks the plugin's chat
 * replies, the session it keeps for a voice chat group and how much audio each listener receives.
 * The tests cover the refusals before playing (voice chat connection, group, song name), one
 * session shared by a group whose first player controls it, personal and solo play, and the
 * controller-only transport commands. They also cover volume, speed and seek with their limits and
 * on/off settings, the song list, per-player language and tab completion. A setting is changed
 * with config(...) from its first text to its second before the command that depends on it.
 */
package com.jalreren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalreren.audio.BotAudioPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The /music subcommands, typed by players in the stand-in console.
 */
class MusicCommandTest extends ConsoleTest {

    /**
     * Start of the plugin's replies; the help, list and queue lines checked here start with a
     * space instead.
     */
    static final String PREFIX = "JalreRen » ";

    @Test
    void helpCooldownAndConsole() throws Exception {
        start();
        // joinGroup with null puts alice online without a voice chat group. Groups are required
        // until the config change below, so help opens with the warning.
        joinGroup(null, "alice");
        type("alice", "/music");
        assertTrue(chat("alice").contains("⚠ You must be in a Simple Voice Chat group to play music."));
        // A second command straight after the first is refused by the cooldown.
        run("alice /music list");
        assertEquals(PREFIX + "Please wait a moment before using this command again.", lastChat("alice"));

        config("require-group: true", "require-group: false");
        chat("alice").clear();
        type("alice", "/music");
        assertTrue(chat("alice").contains(" /music play <song> - Play a song for your voice chat group"));
        assertFalse(chat("alice").stream().anyMatch(line -> line.contains("⚠")));

        // The console sender prints its replies to standard output, prefixed with [console] and
        // with colour codes stripped. System.out is therefore captured in UTF-8 for the » sign,
        // and it is restored in finally even if the line fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            run("console /music");
        } finally {
            System.setOut(out);
        }
        assertEquals("[console] " + PREFIX + "Only players can use this command.", printed.toString("UTF-8").trim());
    }

    @Test
    void playRefusals() throws Exception {
        wav("one", 3, 22050);
        start();
        run("join alice op");
        // With neither a voice chat connection nor a group, the missing connection is what gets
        // reported.
        type("alice", "/music play one");
        assertEquals(PREFIX + "You are not connected to Simple Voice Chat. Connect, then use /music play or /music playsolo.",
                lastChat("alice"));
        run("vc alice connect");
        type("alice", "/music play one");
        assertTrue(chat("alice").contains(PREFIX + "You are not in a voice chat group."));
        run("vc alice group a");
        // A name such as ../ is rejected as invalid rather than reported as not found.
        type("alice", "/music play ../");
        assertEquals(PREFIX + "Invalid song name.", lastChat("alice"));
        type("alice", "/music play nope");
        assertTrue(chat("alice").contains(PREFIX + "Song not found: nope"));
        // None of the refused requests started a session.
        assertEquals(0, JalreRenPlugin.getInstance().getAudioManager().getActiveCount());

        // Already the DJ of group a's session: no second bot in group b.
        type("alice", "/music play one");
        run("vc alice group b");
        type("alice", "/music play one");
        // Even as an op, alice is refused, and no session is made for group b.
        assertEquals(PREFIX + "You don't have permission to do that.", lastChat("alice"));
        assertEquals(1, JalreRenPlugin.getInstance().getAudioManager().getActiveCount());
    }

    @Test
    void playSharesTheGroupSessionAndQueues() throws Exception {
        wav("one", 3, 22050);
        wav("two", 1, 44100);
        start();
        joinGroup("band", "alice", "bob");
        type("alice", "/music play one");
        type("bob", "/music play two");
        BotAudioPlayer session = session("alice");
        assertEquals("one", session.getCurrentTrack().title());
        assertEquals("two", session.getQueue().asList().get(0).title());
        type("bob", "/music queue");
        assertTrue(chat("bob").containsAll(List.of(" ▶ Now playing: one", " 1. two")));
        // Bob shares the session, but only alice, who started it, may control it.
        type("bob", "/music pause");
        assertEquals(PREFIX + "You don't have permission to do that.", lastChat("bob"));

        // By 3.3 s both queued tracks have played. The session goes idle and is removed, so
        // session("alice") is null.
        run("wait 3.3");
        assertEquals(BotAudioPlayer.State.IDLE, session.getState());
        assertNull(session("alice"));
        type("bob", "/music queue");
        assertEquals(PREFIX + "There is no music session.", lastChat("bob"));
        // Both members heard the same amount. At the 48000 per second that the one-second check
        // below relies on, the four seconds of "one" and "two" give 192000, and the window allows
        // 2000 more.
        for (String listener : List.of("alice", "bob")) {
            int heard = heard(listener).length;
            assertTrue(heard >= 192000 && heard <= 194000, listener + " heard " + heard);
        }

        // The ended session no longer holds its DJ: alice starts music in another group.
        run("vc alice group other");
        type("alice", "/music play two");
        run("wait 1.2");
        // At least one more second of audio, 48000, reaches alice, while bob's count stays within
        // the first window.
        assertTrue(heard("alice").length >= 192000 + 48000);
        assertTrue(heard("bob").length <= 194000);
    }

    @Test
    void playWithoutGroupIsPersonalWhenGroupsAreNotRequired() throws Exception {
        wav("one", 1, 22050);
        start();
        joinGroup(null, "alice", "bob");
        // With groups not required, a player outside any group gets a session keyed by their own
        // id, and only they hear it.
        config("require-group: true", "require-group: false");
        type("alice", "/music play one");
        assertTrue(JalreRenPlugin.getInstance().getAudioManager().hasSession(player("alice").getUniqueId()));
        run("wait 1.5");
        assertTrue(heard("alice").length >= 48000);
        assertEquals(0, heard("bob").length);
    }

    @Test
    void playSoloIsPrivateAndReplacesTheGroupSession() throws Exception {
        wav("long", 10, 22050);
        wav("one", 1, 22050);
        start();
        joinGroup("band", "alice", "bob");
        type("alice", "/music play long");
        BotAudioPlayer group = session("alice");
        // solo is taken as playsolo. It ends the group session, whose group id no longer has a
        // session, and starts a forced-solo one for alice.
        type("alice", "/music solo one");
        assertEquals(PREFIX + "Playing solo: one (only you can hear it)", lastChat("alice"));
        assertFalse(JalreRenPlugin.getInstance().getAudioManager().hasSession(group.getGroupId()));
        assertTrue(session("alice").isForcedSolo());
        // From here bob's count must not grow, while alice's one-second solo track adds more than
        // 40000.
        int bobHeard = heard("bob").length;
        run("wait 1.5");
        assertEquals(bobHeard, heard("bob").length);
        assertTrue(heard("alice").length > bobHeard + 40000);

        // With solo mode switched off, playsolo is refused.
        config("allow-solo-mode: true", "allow-solo-mode: false");
        type("alice", "/music playsolo one");
        assertEquals(PREFIX + "Solo mode is disabled on this server.", lastChat("alice"));
    }

    @Test
    void transportIsForTheDjAlone() throws Exception {
        wav("one", 10, 22050);
        wav("two", 10, 22050);
        start();
        joinGroup("band", "alice", "bob");
        // With no session, each control answers with its own nothing-to-do message.
        type("alice", "/music stop");
        assertEquals(PREFIX + "Nothing is playing.", lastChat("alice"));
        type("alice", "/music pause");
        assertEquals(PREFIX + "Nothing is playing to pause.", lastChat("alice"));
        type("alice", "/music skip");
        assertEquals(PREFIX + "Nothing is playing to skip.", lastChat("alice"));

        type("alice", "/music play one");
        type("alice", "/music play two");
        // Resume while already playing is refused as nothing paused.
        type("alice", "/music resume");
        assertEquals(PREFIX + "Nothing is paused.", lastChat("alice"));
        type("alice", "/music pause");
        BotAudioPlayer session = session("alice");
        assertEquals(BotAudioPlayer.State.PAUSED, session.getState());
        type("bob", "/music resume");
        assertEquals(PREFIX + "You don't have permission to do that.", lastChat("bob"));
        type("alice", "/music resume");
        assertEquals(BotAudioPlayer.State.PLAYING, session.getState());
        type("bob", "/music skip");
        assertEquals(PREFIX + "You don't have permission to do that.", lastChat("bob"));
        type("alice", "/music skip");
        // Skip names the track it ended and starts the queued one.
        assertEquals(PREFIX + "Skipped: one", lastChat("alice"));
        assertEquals("two", session.getCurrentTrack().title());
        type("bob", "/music stop");
        assertEquals(PREFIX + "You don't have permission to do that.", lastChat("bob"));
        type("alice", "/music stop");
        // Stop also clears the queue, and no session stays active.
        assertEquals(PREFIX + "Music stopped and queue cleared.", lastChat("alice"));
        assertEquals(0, JalreRenPlugin.getInstance().getAudioManager().getActiveCount());
    }

    @Test
    void volumeShowsSetsAndChecks() throws Exception {
        wav("one", 10, 22050);
        start();
        joinGroup("band", "alice", "bob");
        // vol is taken as volume; without a session it shows the player's own default, 50%.
        type("alice", "/music vol");
        assertEquals(PREFIX + "Volume: 50%", lastChat("alice"));
        // The value must be a whole number from 0 to 100; 101 is one past the top.
        type("alice", "/music volume loud");
        assertEquals(PREFIX + "Please enter a whole number.", lastChat("alice"));
        type("alice", "/music volume 101");
        assertEquals(PREFIX + "Volume must be between 0 and 100.", lastChat("alice"));
        // With no session, a valid number sets the player's default, and the next session starts
        // with it: 20.
        type("alice", "/music volume 20");
        assertEquals(PREFIX + "Your default volume is now 20%", lastChat("alice"));

        type("alice", "/music play one");
        BotAudioPlayer session = session("alice");
        assertEquals(20, session.getVolume());
        // With a session, the controller sets that session's volume, and bob's attempt leaves it
        // at 80.
        type("alice", "/music volume 80");
        assertEquals(PREFIX + "Volume set to 80%", lastChat("alice"));
        assertEquals(80, session.getVolume());
        type("bob", "/music volume 10");
        assertEquals(PREFIX + "You don't have permission to do that.", lastChat("bob"));
        assertEquals(80, session.getVolume());
    }

    @Test
    void rateListsChecksAndSets() throws Exception {
        wav("one", 10, 22050);
        start();
        joinGroup("band", "alice");
        // rate needs a playing session before it checks its argument.
        type("alice", "/music rate 2");
        assertEquals(PREFIX + "Nothing is playing.", lastChat("alice"));
        type("alice", "/music play one");
        // speed is taken as rate; with no value the reply lists the allowed speeds, 0.25x to 2.0x
        // in steps of 0.25.
        type("alice", "/music speed");
        assertEquals(PREFIX + "Usage: /music rate <speed> - allowed: 0.25x, 0.5x, 0.75x, 1.0x, 1.25x, 1.5x, 1.75x, 2.0x",
                lastChat("alice"));
        // 3 is a valid number but is not in the allowed list.
        type("alice", "/music rate 3");
        assertTrue(lastChat("alice").startsWith(PREFIX + "That speed is not allowed."));
        type("alice", "/music rate fast");
        assertEquals(PREFIX + "Please enter a number, such as 1.5.", lastChat("alice"));
        type("alice", "/music rate 1.5");
        assertEquals(1.5, session("alice").getPlaybackRate());

        config("allow-rate-control: true", "allow-rate-control: false");
        type("alice", "/music rate 2");
        assertEquals(PREFIX + "Speed control is disabled on this server.", lastChat("alice"));
    }

    @Test
    void seekParsesTimesAndChecksTheRange() throws Exception {
        // A 100 s track, whose length is shown as 1:40.
        wav("one", 100, 8000);
        start();
        joinGroup("band", "alice");
        type("alice", "/music seek 10");
        assertEquals(PREFIX + "Nothing is playing.", lastChat("alice"));
        type("alice", "/music play one");
        run("wait 0.3");
        type("alice", "/music seek");
        assertEquals(PREFIX + "Usage: /music seek <seconds | m:s | h:m:s>", lastChat("alice"));
        // Four colon-separated parts are not a valid time.
        type("alice", "/music seek 1:2:3:4");
        assertEquals(PREFIX + "Invalid time. Use seconds, m:s or h:m:s.", lastChat("alice"));
        // 0:01:41 reads as h:m:s, which is 101 s, past the end of the 100 s track.
        type("alice", "/music seek 0:01:41");
        assertEquals(PREFIX + "That time is outside the track (length 1:40).", lastChat("alice"));
        // 1:30 reads as m:s, which is 90 s.
        type("alice", "/music seek 1:30");
        assertEquals(PREFIX + "Jumped to 1:30", lastChat("alice"));
        assertEquals(90, session("alice").getCurrentPositionSeconds());

        config("allow-seek: true", "allow-seek: false");
        type("alice", "/music seek 10");
        assertEquals(PREFIX + "Seeking is disabled on this server.", lastChat("alice"));
    }

    @Test
    void listRescansAndQueueShowsTheSession() throws Exception {
        start();
        joinGroup("band", "alice");
        // With an empty music folder.
        type("alice", "/music list");
        assertTrue(chat("alice").contains(" No songs found."));
        // Songs written after start show up in the next list without a reload.
        wav("Song", 1, 8000);
        wav("Remix of Song", 1, 8000);
        type("alice", "/music songs");
        // Songs are listed in alphabetical order with their format in brackets, followed by a
        // total.
        assertTrue(chat("alice").containsAll(List.of(" 1. Remix of Song [WAV]", " 2. Song [WAV]", "Total: 2 songs")));
        type("alice", "/music q");
        assertEquals(PREFIX + "There is no music session.", lastChat("alice"));

        // The exact name wins over an earlier name that only contains it.
        type("alice", "/music play song");
        // Matching ignores case, so "song" picks "Song".
        assertEquals("Song", session("alice").getCurrentTrack().title());
    }

    @Test
    void languageIsListedAndSwitchedPerPlayer() throws Exception {
        start();
        joinGroup(null, "alice", "bob");
        // Lists each language, with a tick on the player's current one.
        type("alice", "/music language");
        assertTrue(chat("alice").containsAll(List.of(PREFIX + "Your language: English 🇬🇧", " en - English 🇬🇧 ✓", " fa - فارسی 🇮🇷")));
        type("alice", "/music lang de");
        assertEquals(PREFIX + "Unknown language. Available: en, fa", lastChat("alice"));
        // Codes match in any case. From here alice's replies come in Persian, while bob's stay
        // English.
        type("alice", "/music lang FA");
        assertEquals(PREFIX + "زبان به فارسی 🇮🇷 تغییر کرد", lastChat("alice"));
        type("alice", "/music stop");
        assertEquals(PREFIX + "چیزی در حال پخش نیست.", lastChat("alice"));
        type("bob", "/music stop");
        assertEquals(PREFIX + "Nothing is playing.", lastChat("bob"));
    }

    @Test
    void menuOpensTheMainMenu() throws Exception {
        start();
        run("join alice");
        // gui is taken as menu.
        type("alice", "/music gui");
        assertEquals("♪ JalreRen ♪", strip(player("alice").getOpenInventory().getTitle()));
    }

    @Test
    void tabCompletion() throws Exception {
        wav("Morning Light", 1, 8000);
        wav("Night Drive", 1, 8000);
        start();
        run("join alice");
        org.bukkit.command.PluginCommand music = JalreRenPlugin.getInstance().getCommand("music");
        // The three subcommands starting with p are sorted first, so the test does not depend on
        // their order.
        assertEquals(List.of("pause", "play", "playsolo"), music.tabComplete(player("alice"), "music", new String[] {"p"}).stream().sorted().toList());
        // The client replaces only the word being typed.
        assertEquals(List.of("Drive"), music.tabComplete(player("alice"), "music", new String[] {"play", "night", "d"}));
        // An empty last word offers every song name in full, in list order.
        assertEquals(List.of("Morning Light", "Night Drive"), music.tabComplete(player("alice"), "music", new String[] {"solo", ""}));
        // Language codes match regardless of case.
        assertEquals(List.of("fa"), music.tabComplete(player("alice"), "music", new String[] {"lang", "F"}));
        // The volume argument offers fixed presets.
        assertEquals(List.of("10", "25", "50", "75", "100"), music.tabComplete(player("alice"), "music", new String[] {"vol", ""}));
        // Subcommands that take no argument suggest nothing.
        assertEquals(List.of(), music.tabComplete(player("alice"), "music", new String[] {"stop", ""}));
    }
}
