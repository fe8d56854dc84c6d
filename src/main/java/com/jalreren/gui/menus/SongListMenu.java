/*
 * Shows the music library as a 54-slot chest menu with 28 songs per page, and turns clicks on
 * songs into playback requests. Each build reloads the song list, clamps the current page into
 * range, then places song items, the bottom navigation row and filler. A click on a song builds a
 * TrackInfo and routes it: right-click queues, shift-left-click or solo mode plays solo, and any
 * other click plays in the player's group session or personal session. The paging and refresh
 * buttons change currentPage or reload the library, then call refresh.
 */
package com.jalreren.gui.menus;

import com.jalreren.JalreRenPlugin;
import com.jalreren.audio.BotAudioPlayer;
import com.jalreren.audio.MusicLibrary;
import com.jalreren.audio.TrackInfo;
import com.jalreren.gui.AbstractMenu;
import com.jalreren.gui.items.ItemBuilder;
import com.jalreren.gui.items.MenuItems;
import com.jalreren.util.MessageUtil;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * Paginated list of songs available in the music library.
 */
public final class SongListMenu extends AbstractMenu {

    /**
     * Equals the length of SONG_SLOTS (four rows of seven), so a full page fills every content
     * slot exactly.
     */
    private static final int SONGS_PER_PAGE = 28;

    // item slots: 10,11,12,13,14,15,16 row0(content), 19-25 row1, 28-34 row2, 37-43 row3
    private static final int[] SONG_SLOTS = {
        10, 11, 12, 13, 14, 15, 16,
        19, 20, 21, 22, 23, 24, 25,
        28, 29, 30, 31, 32, 33, 34,
        37, 38, 39, 40, 41, 42, 43
    };

    /**
     * Control buttons sit on the bottom row of the 54-slot inventory, slots 45 to 53.
     */
    private static final int SLOT_BACK = 45;
    private static final int SLOT_PREV = 47;
    private static final int SLOT_INFO = 49;
    private static final int SLOT_NEXT = 51;
    private static final int SLOT_REFRESH = 53;

    /**
     * Zero-based page index; the title and the page-info item show it plus one.
     */
    private int currentPage;
    /**
     * When true, a plain left-click also plays solo; it must be set before build for the title and
     * lore to show it.
     */
    private boolean soloMode = false;
    /**
     * Null until build runs; getTotalPages treats null as one page.
     */
    private List<MusicLibrary.SongEntry> allSongs;

    public SongListMenu(JalreRenPlugin plugin, Player player, int page) {
        super(plugin, player);
        // Only negative pages are clamped here; the upper bound is checked in build once the song
        // count is known.
        this.currentPage = Math.max(0, page);
    }

    public void setSoloMode(boolean solo) {
        this.soloMode = solo;
    }

    @Override
    public String getTitle() {
        // With no songs getTotalPages returns 1, so the title reads "(1/1)" rather than "(1/0)".
        int totalPages = getTotalPages();
        String modeIndicator = soloMode ? " &7[SOLO]" : "";
        return "&b&l♪ &e&lLibrary &b&l♪ &7(" + (currentPage + 1) + "/" + totalPages + ")" + modeIndicator;
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public void build() {
        // Reloading on every build lets the refresh button and paging pick up library changes.
        loadSongs();

        int totalPages = getTotalPages();
        // Handles a library that shrank: on page 2 (index 1) with the list down to 20 songs,
        // totalPages is 1 and the page drops to index 0.
        if (currentPage >= totalPages) {
            currentPage = Math.max(0, totalPages - 1);
        }

        renderSongs();
        renderNavigation(totalPages);
        fillEmpty();
    }

    private void loadSongs() {
        allSongs = plugin.getMusicLibrary().getAllSongs();
    }

    private void renderSongs() {
        if (allSongs.isEmpty()) {
            renderEmptyState();
            return;
        }

        // Example: 30 songs on index 1 gives startIdx 28 and endIdx 30, so two songs land in slots
        // 10 and 11.
        int startIdx = currentPage * SONGS_PER_PAGE;
        int endIdx = Math.min(startIdx + SONGS_PER_PAGE, allSongs.size());

        for (int i = startIdx; i < endIdx; i++) {
            int slotIdx = i - startIdx;
            // Guards against SONGS_PER_PAGE ever exceeding the slot array.
            if (slotIdx >= SONG_SLOTS.length) break;
            int slot = SONG_SLOTS[slotIdx];
            MusicLibrary.SongEntry song = allSongs.get(i);
            // Each lambda captures its own song, so a click plays the entry shown in that slot.
            setItem(slot, buildSongItem(song), e -> handleSongClick(song, e.getClick()));
        }
    }

    private void renderNavigation(int totalPages) {
        setItem(SLOT_BACK, MenuItems.backButton(), e -> {
            close();
            new MainMenu(plugin, player).open();
        });

        // On the first page no previous button is set, so fillEmpty covers that slot.
        if (currentPage > 0) {
            setItem(SLOT_PREV, MenuItems.prevPage(currentPage), e -> {
                currentPage--;
                refresh();
            });
        }

        setItem(SLOT_INFO, MenuItems.pageInfo(currentPage + 1, totalPages));

        if (currentPage < totalPages - 1) {
            // currentPage + 2 is the one-based number of the page the button leads to.
            setItem(SLOT_NEXT, MenuItems.nextPage(currentPage + 2), e -> {
                currentPage++;
                refresh();
            });
        }

        setItem(SLOT_REFRESH, MenuItems.refreshButton(), e -> {
            // Reloads the library first, so the rebuild sees new or removed files.
            plugin.getMusicLibrary().refresh();
            refresh();
        });
    }

    private void renderEmptyState() {
        // Slot 22 is the middle of the third row, the centre of the song area.
        int centerSlot = 22;
        setItem(centerSlot, new ItemBuilder(Material.BARRIER)
                .name("&c&lNo Songs Found")
                .lore("&7No music files in library",
                      "",
                      "&7Add MP3/OGG files to:",
                      "&e/plugins/JalreRen/music/")
                .hideAllFlags()
                .build());
    }

    private ItemStack buildSongItem(MusicLibrary.SongEntry song) {
        File file = song.file();
        // A name with no usable dot gives an empty format string.
        String format = getFileExtension(file.getName()).toUpperCase();
        String size = formatSize(file.length());

        String clickHint = soloMode ? "&eLeft-Click &7to play &e(SOLO)" : "&eLeft-Click &7to play";

        return new ItemBuilder(Material.MUSIC_DISC_11)
                .name("&b&l♪ &f" + song.displayName())
                .lore("&7Format: &e" + format,
                      "&7Size: &e" + size,
                      "",
                      clickHint,
                      "&eShift-Click &7to play solo",
                      "&eRight-Click &7to add to queue")
                .modelData(MenuItems.CMD_SONG_ENTRY)
                .hideAllFlags()
                .build();
    }

    private String getFileExtension(String name) {
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 means a name like ".ogg" has no extension, and "a.b.mp3" yields "mp3".
        return dot > 0 ? name.substring(dot + 1) : "";
    }

    private String formatSize(long bytes) {
        // Integer division truncates: 1536 bytes shows "1 KB", while 3,145,728 bytes shows "3.0
        // MB".
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return (bytes / 1024) + " KB";
        double mb = bytes / (1024.0 * 1024.0);
        return String.format("%.1f MB", mb);
    }

    private void handleSongClick(MusicLibrary.SongEntry song, ClickType clickType) {
        // The track records the clicking player's name as requester.
        TrackInfo track = TrackInfo.builder()
                .title(song.displayName())
                .sourceFile(song.file())
                .requestedBy(player.getName())
                .build();

        // Determine play mode based on click type and global setting
        if (clickType == ClickType.RIGHT) {
            // Right-click always adds to queue
            handleAddToQueue(track);
        } else if (soloMode || clickType == ClickType.SHIFT_LEFT) {
            // Solo mode (toggle on) or shift-click forces solo
            handlePlaySolo(track);
        } else {
            // Normal left-click: group play
            handlePlayNormal(track);
        }
    }

    /**
     * Normal play - uses the player's voice chat group session, or a personal one when no group is required.
     */
    private void handlePlayNormal(TrackInfo track) {
        // Checks run in order: voice chat API, the player's connection, group rules, then session
        // permission; each failure sends its own message and stops.
        VoicechatServerApi api = plugin.getVoiceChatHook().getApi();
        if (api == null) {
            MessageUtil.send(player, "play-vc-not-available");
            return;
        }

        VoicechatConnection conn = api.getConnectionOf(api.fromServerPlayer(player));
        if (conn == null) {
            MessageUtil.send(player, "play-vc-not-connected-solo");
            return;
        }

        Group group = conn.getGroup();

        boolean requireGroup = plugin.getConfigManager().isRequireGroup();
        if (requireGroup && group == null) {
            MessageUtil.send(player, "play-not-in-group");
            close();
            return;
        }

        // Without a group the session is keyed by the player's UUID, the same key solo play and
        // findPlayerSession use.
        UUID sessionId = group != null ? group.getId() : playerUuid;
        BotAudioPlayer session = plugin.getAudioManager().get(sessionId);

        if (session == null) {
            // A player who is already DJ of another session may not start a second one.
            BotAudioPlayer existing = plugin.getAudioManager().findByDj(playerUuid);
            if (existing != null) {
                MessageUtil.send(player, "cmd-no-permission");
                return;
            }
            session = plugin.getAudioManager().getOrCreate(sessionId, playerUuid);
            session.play(track);
        } else {
            // Joining a session that already exists needs its queue permission.
            if (!session.canAddToQueue(playerUuid)) {
                MessageUtil.send(player, "cmd-no-permission");
                return;
            }
            session.play(track);
        }
        // Sent on both branches, whether the session is new or existing.
        MessageUtil.send(player, "play-now-playing", "song", track.title());
        close();
    }

    /**
     * Solo play - creates a private audio session that only the player hears.
     */
    private void handlePlaySolo(TrackInfo track) {
        // Check if solo mode is allowed in config
        if (!plugin.getConfigManager().isAllowSoloMode()) {
            // Solo play is refused before any voice chat check when the config disables it.
            MessageUtil.send(player, "play-solo-disabled");
            return;
        }

        // Check if player has voice chat connection (can hear the bot)
        VoicechatServerApi api = plugin.getVoiceChatHook().getApi();
        if (api == null) {
            MessageUtil.send(player, "play-solo-needs-vc");
            return;
        }

        VoicechatConnection conn = api.getConnectionOf(api.fromServerPlayer(player));
        if (conn == null) {
            MessageUtil.send(player, "play-solo-needs-vc-connect");
            return;
        }

        // Use player UUID as the session ID for solo play
        // Check if there's already a solo session for this player
        BotAudioPlayer soloSession = plugin.getAudioManager().get(playerUuid);
        // An existing forced-solo session under the player's UUID just receives the track; the
        // reported position is the queue size after play.
        if (soloSession != null && soloSession.isForcedSolo()) {
            // Queue to existing solo session
            soloSession.play(track);
            MessageUtil.send(player, "play-queued", "song", track.title(), "position", String.valueOf(soloSession.getQueue().size()));
            close();
            return;
        }

        // Check if player has a regular (non-solo) session and stop it
        BotAudioPlayer existing = plugin.getAudioManager().findByDj(playerUuid);
        // A non-solo session the player DJs is stopped and removed by its group id so a solo
        // session can take its place.
        if (existing != null && !existing.isForcedSolo()) {
            // Stop the existing session to create a proper solo session
            existing.stop();
            plugin.getAudioManager().remove(existing.getGroupId());
        }

        // Create new solo session
        BotAudioPlayer session = plugin.getAudioManager().getOrCreateSolo(playerUuid);
        // Creates the solo session or reuses the one under the player's UUID, then plays the
        // track.
        session.play(track);
        
        MessageUtil.send(player, "play-solo-started", "song", track.title());
        close();
    }

    private void handleAddToQueue(TrackInfo track) {
        // With no session found, right-click falls back to normal play, which sends "now playing"
        // and closes the menu.
        BotAudioPlayer session = findPlayerSession();
        if (session == null) {
            // No active session - start a new one
            handlePlayNormal(track);
            return;
        }

        // Queueing into someone else's session needs its permission.
        if (!session.canAddToQueue(playerUuid)) {
            MessageUtil.send(player, "cmd-no-permission");
            return;
        }

        session.play(track);
        // Unlike the play paths, queueing leaves the menu open so several songs can be added.
        MessageUtil.send(player, "play-queued", "song", track.title(), "position", String.valueOf(session.getQueue().size()));
    }

    private int getTotalPages() {
        if (allSongs == null || allSongs.isEmpty()) return 1;
        // Rounds up: 56 songs give 2 pages, 57 give 3.
        return (int) Math.ceil((double) allSongs.size() / SONGS_PER_PAGE);
    }

    /**
     * Find the player's active audio session.
     * Checks solo session first, then sessions the player is DJ of, then group session.
     */
    private BotAudioPlayer findPlayerSession() {
        // First check if player has a solo session
        BotAudioPlayer solo = plugin.getAudioManager().get(playerUuid);
        // The UUID key also matches a personal non-group session from handlePlayNormal, so that
        // session is returned here as well.
        if (solo != null) return solo;

        // Check if player is DJ of any session
        BotAudioPlayer dj = plugin.getAudioManager().findByDj(playerUuid);
        // Finds a group session the player controls even when that group is not the player's
        // current one.
        if (dj != null) return dj;

        // Check group session
        VoicechatServerApi api = plugin.getVoiceChatHook().getApi();
        if (api != null) {
            VoicechatConnection conn = api.getConnectionOf(api.fromServerPlayer(player));
            if (conn != null) {
                Group group = conn.getGroup();
                if (group != null) {
                    // May still be null when the group has no session.
                    return plugin.getAudioManager().get(group.getId());
                }
            }
        }

        return null;
    }
}
