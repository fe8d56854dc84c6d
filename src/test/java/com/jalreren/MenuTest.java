/*
 * Drives the plugin's chest menus through the console's click, drag and close lines, and checks
 * what each slot shows and what each click changes. The checks cover paging the song library and
 * playing, queueing or solo-playing from it, the main menu's pause, skip, stop, volume and speed
 * buttons, the queue and seek menus, and clicks that must never move an item. Each test writes its
 * songs, starts the server, puts players in a voice chat group and opens the menu with /music
 * menu. It then reads slots by display name or lore, or reads the shared session's state, after
 * each click. Other group members open the same menus, but the tests check that their clicks leave
 * the DJ's session as it was.
 */
package com.jalreren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalreren.audio.BotAudioPlayer;
import com.jalreren.audio.TrackInfo;

import java.util.List;

import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

/**
 * The chest menus, clicked through in the stand-in console.
 */
class MenuTest extends ConsoleTest {

    /**
     * The 28 song slots of a library page are four rows of seven: columns 1 to 7 of rows 1 to 4 of
     * the nine-wide chest, so slot 10 is row 1, column 1 and slot 43 is row 4, column 7.
     */
    static final int[] SONG_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25,
        28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};

    /**
     * Gives the names of the songs on the open page in slot order. Each song slot's display name
     * is read, empty slots (null) and names without the "♪ " prefix are dropped, and the
     * two-character prefix is cut off, so "♪ Song 01" gives "Song 01".
     */
    List<String> songsShown() {
        return java.util.Arrays.stream(SONG_SLOTS).mapToObj(s -> slot("alice", s))
                .filter(name -> name != null && name.startsWith("♪ ")).map(name -> name.substring(2)).toList();
    }

    @Test
    void libraryPagesShowOnlyTheirOwnSongs() throws Exception {
        // Writes thirty songs, two more than one page holds. %02d pads the number so the names
        // sort as Song 01 to Song 30, and page one ends at Song 28.
        for (int i = 1; i <= 30; i++) wav(String.format("Song %02d", i), 0.1, 8000);
        start();
        run("join alice");
        type("alice", "/music menu");
        // On the main menu, slot 10 opens the library.
        run("alice click 10");
        assertEquals(28, songsShown().size());
        assertEquals("Song 01", songsShown().get(0));
        assertEquals("Next Page →", slot("alice", 51));
        // The first page has no previous-page button in slot 47.
        assertNotEquals("← Previous Page", slot("alice", 47));

        run("alice click 51");
        // Page two holds the remaining 30 − 28 = 2 songs in slots 10 and 11, so slot 12 is empty
        // when it is clicked below.
        assertEquals(List.of("Song 29", "Song 30"), songsShown());
        assertEquals("← Previous Page", slot("alice", 47));
        assertNotEquals("Next Page →", slot("alice", 51));
        run("alice click 12");
        assertTrue(chat("alice").isEmpty(), "an empty song slot does nothing");

        run("alice click 47");
        assertEquals(28, songsShown().size());
        assertNotEquals("← Previous Page", slot("alice", 47));
        // Slot 45 leads back to the main menu, whose title is compared with its colour codes
        // stripped.
        run("alice click 45");
        assertEquals("♪ JalreRen ♪", strip(player("alice").getOpenInventory().getTitle()));
    }

    @Test
    void libraryClicksPlayQueueAndPlaySolo() throws Exception {
        wav("one", 10, 8000);
        wav("two", 10, 8000);
        start();
        joinGroup("band", "alice");
        type("alice", "/music menu");
        // The first click on 10 opens the library and the second plays its first song, "one".
        // Playing a song closes the menu.
        run("alice click 10", "alice click 10");
        assertEquals("JalreRen » Now playing: one", lastChat("alice"));
        assertNull(player("alice").getOpenInventory());
        assertFalse(session("alice").isForcedSolo());

        type("alice", "/music menu");
        // A right click on a song queues it behind the playing one, as #1.
        run("alice click 10", "alice click 11 right");
        assertEquals("JalreRen » Added to queue: two (#1)", lastChat("alice"));
        // A shift-left click plays the song solo, which makes alice's session a forced-solo one.
        run("alice click 11 shift-left");
        assertEquals("JalreRen » Playing solo: two (only you can hear it)", lastChat("alice"));
        assertTrue(session("alice").isForcedSolo());
    }

    @Test
    void mainMenuControlsTheSession() throws Exception {
        wav("one", 30, 8000);
        start();
        joinGroup("band", "alice", "bob");
        // Alice asks first and controls the session; bob's request for the same song goes into the
        // queue, which slot 11 then counts as 1.
        type("alice", "/music play one");
        type("bob", "/music play one");
        type("alice", "/music menu");
        BotAudioPlayer session = session("alice");
        assertEquals("📋 Queue (1)", slot("alice", 11));
        // Slot 49 is the now-playing item, and its display text ends with the track name.
        assertTrue(slot("alice", 49).endsWith("one"));

        // Slot 13 toggles between pause and play, and its label then offers the other action.
        run("alice click 13", "wait 0.5");
        assertEquals(BotAudioPlayer.State.PAUSED, session.getState());
        assertEquals("▶ Play", slot("alice", 13));
        run("alice click 13", "wait 0.5");
        assertEquals(BotAudioPlayer.State.PLAYING, session.getState());

        // The volume starts at the default 50 that /music vol reports in MusicCommandTest. Slot 35
        // adds 10 (50 → 60), and a shift-click on slot 27 takes away 25 (60 → 35), which slot 31
        // then shows.
        run("alice click 35");
        assertEquals(60, session.getVolume());
        run("alice click 27 shift-left");
        assertEquals(35, session.getVolume());
        assertEquals("🔊 Volume: 35%", slot("alice", 31));
        // Two clicks on slot 44 reach 1.5, and one click on slot 36 comes back one step to 1.25,
        // on the 0.25-apart speeds that /music rate lists.
        run("alice click 44", "alice click 44");
        assertEquals(1.5, session.getPlaybackRate());
        run("alice click 36");
        assertEquals(1.25, session.getPlaybackRate());

        // Another group member may look but not control.
        type("bob", "/music menu");
        // Bob's clicks on the pause (13) and stop (15) buttons leave the music playing.
        run("bob click 13", "bob click 15", "wait 0.5");
        assertEquals(BotAudioPlayer.State.PLAYING, session.getState());

        // Slot 14 skips: the current "one" ends and bob's queued copy of "one" starts, so the
        // title stays "one" while the queue empties.
        run("alice click 14", "wait 0.6");
        assertEquals("one", session.getCurrentTrack().title());
        assertEquals(0, session.getQueue().size());
        // Slot 15 stops: no session stays active, and the menu, still open, shows nothing playing
        // in slot 49.
        run("alice click 15", "wait 0.5");
        assertEquals(0, JalreRenPlugin.getInstance().getAudioManager().getActiveCount());
        assertEquals("▶ Nothing Playing", slot("alice", 49));
        // Slot 16 closes the menu.
        run("alice click 16");
        assertNull(player("alice").getOpenInventory());
    }

    @Test
    void queueMenuRemovesAndClearsForTheDj() throws Exception {
        wav("one", 30, 8000);
        wav("two", 30, 8000);
        wav("three", 30, 8000);
        start();
        // Each of the three members plays a song. Alice's plays and she controls the session,
        // while bob's and carol's queue as #1 two and #2 three.
        joinGroup("band", "alice", "bob", "carol");
        type("alice", "/music play one");
        type("bob", "/music play two");
        type("carol", "/music play three");
        type("bob", "/music q");
        type("bob", "/music menu");
        // Slot 11 of the main menu opens the queue menu, whose entries start at slot 10.
        run("bob click 11");
        assertTrue(lore("bob", 10).endsWith("Only DJ can remove"));
        // Bob's shift-click removes nothing, so both queued tracks remain.
        run("bob click 10 shift-left");
        assertEquals(2, session("alice").getQueue().size());

        type("alice", "/music menu");
        run("alice click 11");
        assertEquals("#1 two", slot("alice", 10));
        assertTrue(lore("alice", 10).contains("Duration: 0:30"));
        // Removing #1 moves three up to #1 in slot 10.
        run("alice click 10 shift-left");
        assertEquals("JalreRen » ✗ Removed: two", lastChat("alice"));
        assertEquals("#1 three", slot("alice", 10));

        // After the auto-refresh, a slot whose track moved on removes nothing.
        TrackInfo four = TrackInfo.builder().title("four").sourceFile(musicFolder()).requestedBy("bob").build();
        // A track added to the queue outside the menu shows only after the menu's automatic
        // refresh, which has happened within the 1.1 s wait.
        session("alice").getQueue().add(four);
        run("wait 1.1");
        assertEquals("#2 four", slot("alice", 11));
        // Clearing and re-adding moves four from #2 to #1. After the next refresh slot 11 is
        // empty, and the shift-click on it leaves the one track in place.
        session("alice").getQueue().clear();
        session("alice").getQueue().add(four);
        run("wait 1.1", "alice click 11 shift-left");
        assertEquals("#1 four", slot("alice", 10));
        assertEquals(1, session("alice").getQueue().size());

        // Slot 49 clears the whole queue.
        run("alice click 49");
        assertEquals("JalreRen » Queue cleared.", lastChat("alice"));
        assertEquals(0, session("alice").getQueue().size());
        run("alice click 45");
        assertEquals("♪ JalreRen ♪", strip(player("alice").getOpenInventory().getTitle()));
    }

    @Test
    void seekMenuJumpsForTheDj() throws Exception {
        wav("one", 90, 8000);
        start();
        joinGroup("band", "alice", "bob");
        type("alice", "/music play one");
        type("alice", "/music menu");
        // Slot 12 of the main menu opens the seek menu.
        run("wait 0.5", "alice click 12");
        assertEquals("⏩ Seek Control ⏪", strip(player("alice").getOpenInventory().getTitle()));
        // Each jump is reported in m:ss and read back from the session as whole seconds.
        run("alice click 33");
        assertEquals("JalreRen » Jumped to 0:11", lastChat("alice"));
        assertEquals(11, session("alice").getCurrentPositionSeconds());
        run("alice click 40");
        assertEquals("JalreRen » Jumped to 0:40", lastChat("alice"));
        // Two clicks on slot 27 bring the position from 0:40 back to 0.
        run("alice click 27", "alice click 27");
        assertEquals(0, session("alice").getCurrentPositionSeconds());
        // The last reported jump, from the click on slot 30, is to 0:00.
        run("alice click 35", "alice click 30");
        assertEquals("JalreRen » Jumped to 0:00", lastChat("alice"));
        // Slot 31 pauses playback from within the seek menu.
        run("alice click 31", "wait 0.2");
        assertEquals(BotAudioPlayer.State.PAUSED, session("alice").getState());

        type("bob", "/music menu");
        run("bob click 12");
        // Bob sees the seek buttons marked DJ-only in their lore, and his clicks on 44 and 35
        // leave the position at 0.
        assertTrue(lore("bob", 44).endsWith("Only DJ can seek"));
        run("bob click 44", "bob click 35");
        assertEquals(0, session("alice").getCurrentPositionSeconds());
    }

    @Test
    void clicksAndDragsNeverMoveItemsAndClosingStopsTheRefresh() throws Exception {
        wav("one", 30, 8000);
        start();
        joinGroup("band", "alice");
        type("alice", "/music play one");
        type("alice", "/music menu");
        // Covers plain, shift and drag actions on the menu's decoration, plus a click on slot 60,
        // past the menu's end. The console moves the item of any click that is not cancelled into
        // the player's inventory, so each of these must be cancelled.
        run("alice click 3", "alice click 4 shift-left", "alice drag 5", "alice click 60");
        assertEquals("♪ JalreRen ♪", slot("alice", 3));
        assertEquals("♪ JalreRen ♪", slot("alice", 5));
        // Inventory slot 0 stays empty, so no click got through.
        assertNull(player("alice").getInventory().getItem(0));

        // The menu object is kept so that its items can still be read after it is closed.
        Inventory menu = player("alice").getOpenInventory();
        run("alice close");
        // Slot 49's lore holds the track's progress. Joined into one string, it must not change
        // over 2.1 s once the menu is closed, although the 30 s track is still playing.
        String progress = String.join("|", menu.getItem(49).getItemMeta().getLore());
        run("wait 2.1");
        assertEquals(progress, String.join("|", menu.getItem(49).getItemMeta().getLore()));
    }
}
