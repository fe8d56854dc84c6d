/*
 * Builds the main music control menu for one player: a 54-slot inventory with decorative discs,
 * buttons to the library, queue and seek menus, transport buttons, volume and speed controls, and
 * a now-playing display. build finds the player's session through findPlayerSession and captures
 * it in every click handler. Each playback handler returns early when there is no session or
 * canControl refuses the player, acts on the session, then refreshes at once or schedules a
 * refresh a few ticks later. build starts a single 20-tick auto-refresh, whose callback
 * onAutoRefresh rewrites only the now-playing slot.
 */
package com.jalreren.gui.menus;

import com.jalreren.JalreRenPlugin;
import com.jalreren.audio.BotAudioPlayer;
import com.jalreren.audio.TrackInfo;
import com.jalreren.gui.AbstractMenu;
import com.jalreren.gui.items.ItemBuilder;
import com.jalreren.gui.items.MenuItems;
import com.jalreren.util.MessageUtil;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The main menu — the central hub for all playback controls.
 * Shows now-playing info, transport controls, volume, and navigation buttons.
 */
public final class MainMenu extends AbstractMenu {

    // Slot layout - 54 slots (6 rows x 9 columns)
    private static final int SLOT_DISC_1 = 3;
    private static final int SLOT_DISC_2 = 4;
    private static final int SLOT_DISC_3 = 5;
    private static final int SLOT_LIBRARY = 10;
    private static final int SLOT_QUEUE = 11;
    private static final int SLOT_SEEK = 12;
    private static final int SLOT_PLAY_PAUSE = 13;
    private static final int SLOT_SKIP = 14;
    private static final int SLOT_STOP = 15;
    private static final int SLOT_CLOSE = 16;
    /**
     * Slots are numbered row by row from 0, so slot = row * 9 + column: 27, 31 and 35 are the
     * left, middle and right of row 3, and 36, 40 and 44 are the same positions in row 4.
     */
    private static final int SLOT_VOLUME_DOWN = 27;
    private static final int SLOT_VOLUME_ICON = 31;
    private static final int SLOT_VOLUME_UP = 35;
    private static final int SLOT_RATE_DOWN = 36;
    private static final int SLOT_RATE_ICON = 40;
    private static final int SLOT_RATE_UP = 44;
    /**
     * 49 is the middle of the bottom row and 53 is its last slot.
     */
    private static final int SLOT_NOW_PLAYING = 49;
    private static final int SLOT_REFRESH = 53;

    public MainMenu(JalreRenPlugin plugin, Player player) {
        super(plugin, player);
    }

    @Override
    public String getTitle() {
        return "&b&l♪ &e&lJalreRen &b&l♪";
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public void build() {
        // Looked up once per build; every handler below captures this reference, so clicks act on
        // the session found at the last build until the menu is rebuilt.
        BotAudioPlayer session = findPlayerSession();

        // --- Row 0: Decorative music discs ---
        setItem(SLOT_DISC_1, MenuItems.musicDisc());
        setItem(SLOT_DISC_2, MenuItems.musicDisc());
        setItem(SLOT_DISC_3, MenuItems.musicDisc());

        // --- Row 1: Navigation & Seek ---
        setItem(SLOT_LIBRARY, MenuItems.libraryButton(), e -> {
            // Each navigation handler closes this menu before opening the next one.
            close();
            new SongListMenu(plugin, player, 0).open();
        });

        // No session counts as an empty queue; queueButton still shows one item for it.
        int queueSize = session != null ? session.getQueue().size() : 0;
        setItem(SLOT_QUEUE, MenuItems.queueButton(queueSize), e -> {
            close();
            new QueueMenu(plugin, player).open();
        });

        // Seek button
        setItem(SLOT_SEEK, new ItemBuilder(Material.RECOVERY_COMPASS)
                .name("&b&l⏩ Seek")
                .lore("&7Jump to specific time", "&7in the current track", 
                        "", "&eClick to open")
                .hideAllFlags()
                .build(), e -> {
            close();
            new SeekMenu(plugin, player).open();
        });

        // --- Row 1: Transport Controls ---
        if (session != null && session.getState() == BotAudioPlayer.State.PLAYING) {
            // Only PLAYING shows pause; paused, idle or no session shows play, whose handler
            // resumes playback or opens the library.
            setItem(SLOT_PLAY_PAUSE, MenuItems.pauseButton(), e -> handlePauseClick(session));
        } else {
            setItem(SLOT_PLAY_PAUSE, MenuItems.playButton(), e -> handlePlayClick(session));
        }

        setItem(SLOT_SKIP, MenuItems.skipButton(), e -> handleSkipClick(session));
        setItem(SLOT_STOP, MenuItems.stopButton(), e -> handleStopClick(session));
        setItem(SLOT_CLOSE, MenuItems.closeButton(), e -> close());

        // --- Row 3: Volume Control ---
        int volume = session != null ? session.getVolume() 
                : plugin.getConfigManager().getDefaultVolume();
        // Shift-click steps volume by 25 and a plain click by 10, in either direction.
        setItem(SLOT_VOLUME_DOWN, MenuItems.volumeDown(), e -> 
                handleVolumeChange(session, e.isShiftClick() ? -25 : -10));
        setItem(SLOT_VOLUME_ICON, MenuItems.volumeIcon(volume));
        setItem(SLOT_VOLUME_UP, MenuItems.volumeUp(), e -> 
                handleVolumeChange(session, e.isShiftClick() ? 25 : 10));

        // --- Row 4: Speed Control ---
        double rate = session != null ? session.getPlaybackRate() : 1.0;
        // The ±0.25 only sets the direction; handleRateChange moves one position through the
        // configured allowed rates.
        setItem(SLOT_RATE_DOWN, MenuItems.rateDown(), e -> handleRateChange(session, -0.25));
        setItem(SLOT_RATE_ICON, MenuItems.rateIcon(rate));
        setItem(SLOT_RATE_UP, MenuItems.rateUp(), e -> handleRateChange(session, 0.25));

        // --- Row 5: Now Playing Info ---
        if (session != null && session.getCurrentTrack() != null) {
            // The rate passed on is the value read above, so the speed icon and the now-playing
            // lore show the same speed.
            TrackInfo track = session.getCurrentTrack();
            setItem(SLOT_NOW_PLAYING, MenuItems.nowPlaying(
                    track.title(),
                    track.requestedBy(),
                    session.getCurrentPositionSeconds(),
                    session.getTrackDurationSeconds(),
                    rate));
        } else {
            setItem(SLOT_NOW_PLAYING, MenuItems.nothingPlaying());
        }

        // Refresh button
        setItem(SLOT_REFRESH, MenuItems.refreshButton(), e -> refresh());

        // Fill empty slots
        fillEmpty();

        // Auto-refresh every second for progress bar
        if (refreshTask == null) {
            // The null check keeps repeated build calls from starting a second task; 20 ticks is
            // one second at the normal server tick rate.
            startAutoRefresh(20L);
        }
    }

    private void handlePlayClick(BotAudioPlayer session) {
        // Without a session there is nothing to resume, so the click opens the library to start
        // one.
        if (session == null) {
            // No session exists, open library to select a song
            close();
            new SongListMenu(plugin, player, 0).open();
            return;
        }

        // Only a PAUSED session that the player may control is resumed; any other state changes
        // nothing, but the refresh below still runs.
        if (session.getState() == BotAudioPlayer.State.PAUSED) {
            if (session.canControl(playerUuid))
                session.resume();
        }

        // Refresh menu after a small delay to update button state
        plugin.getServer().getScheduler().runTaskLater(plugin, this::refresh, 5L);
    }

    private void handlePauseClick(BotAudioPlayer session) {
        if (session == null) return;
        if (!session.canControl(playerUuid)) return;

        session.pause();
        plugin.getServer().getScheduler().runTaskLater(plugin, this::refresh, 5L);
    }

    private void handleStopClick(BotAudioPlayer session) {
        if (session == null) return;
        if (!session.canControl(playerUuid)) return;

        session.stop();
        // Removing the session by its group id means the next findPlayerSession no longer returns
        // it, so the delayed refresh shows the idle items.
        plugin.getAudioManager().remove(session.getGroupId());
        plugin.getServer().getScheduler().runTaskLater(plugin, this::refresh, 5L);
    }

    private void handleSkipClick(BotAudioPlayer session) {
        if (session == null) return;
        if (!session.canControl(playerUuid)) return;

        session.skip();
        plugin.getServer().getScheduler().runTaskLater(plugin, this::refresh, 10L);
    }

    private void handleVolumeChange(BotAudioPlayer session, int delta) {
        if (session == null) return;
        if (!session.canControl(playerUuid)) return;

        // The new level is clamped to 0..100: 95 + 10 gives 100, and 5 - 25 gives 0.
        int newVol = session.getVolume() + delta;
        newVol = Math.max(0, Math.min(100, newVol));
        session.setVolume(newVol);

        // Rebuild this menu immediately to show new volume
        refresh();
    }

    /**
     * Auto-refresh updates only the now-playing display.
     */
    @Override
    protected void onAutoRefresh() {
        // Looks the session up again on each run, so a session started or removed since build
        // shows up. Only slot 49 is written straight into the inventory, with no click handler;
        // every other slot keeps its last built state.
        BotAudioPlayer session = findPlayerSession();
        if (session != null && session.getCurrentTrack() != null) {
            TrackInfo track = session.getCurrentTrack();
            inventory.setItem(SLOT_NOW_PLAYING, MenuItems.nowPlaying(
                    track.title(),
                    track.requestedBy(),
                    session.getCurrentPositionSeconds(),
                    session.getTrackDurationSeconds(),
                    session.getPlaybackRate()));
        } else {
            inventory.setItem(SLOT_NOW_PLAYING, MenuItems.nothingPlaying());
        }
    }

    private void handleRateChange(BotAudioPlayer session, double delta) {
        // A missing or idle session sends the rate-nothing message; the control and config checks
        // after it return without any message.
        if (session == null || session.getState() == BotAudioPlayer.State.IDLE) {
            MessageUtil.send(player, "rate-nothing");
            return;
        }
        if (!session.canControl(playerUuid)) return;
        if (!plugin.getConfigManager().isAllowRateControl()) return;

        // Step through the allowed rates
        List<Double> allowed = plugin.getConfigManager().getAllowedRates();
        double current = session.getPlaybackRate();

        // Find current index in allowed rates (with tolerance)
        int currentIdx = -1;
        // Matches the current rate within 0.01. With allowed rates [0.5, 1.0, 1.5] and a current
        // rate of 1.0 the index is 1, so up selects 1.5; at 1.5, up gives min(3, 2) = 2, the same
        // index, and nothing changes.
        for (int i = 0; i < allowed.size(); i++) {
            if (Math.abs(allowed.get(i) - current) < 0.01) {
                currentIdx = i;
                break;
            }
        }

        // Step up or down
        int newIdx;
        // When the current rate is not in the list the index stays -1, and both directions then
        // resolve to index 0, the first allowed rate.
        if (delta > 0) {
            newIdx = Math.min(currentIdx + 1, allowed.size() - 1);
        } else {
            newIdx = Math.max(currentIdx - 1, 0);
        }

        if (newIdx == currentIdx) return; // Already at limit

        double newRate = allowed.get(newIdx);
        session.setPlaybackRate(newRate);

        plugin.getServer().getScheduler().runTaskLater(plugin, this::refresh, 20L);
    }

    // ==================== Helpers ====================

    /**
     * Find the BotAudioPlayer session that this player is associated with.
     * Priority: solo session > DJ session > voice chat group session > null
     */
    private BotAudioPlayer findPlayerSession() {
        // Direct solo session
        BotAudioPlayer solo = plugin.getAudioManager().get(playerUuid);
        // The audio manager is queried by the player's UUID, then by DJ, then by voice chat group
        // id, and the first non-null result wins.
        if (solo != null) return solo;

        // DJ session
        BotAudioPlayer djSession = plugin.getAudioManager().findByDj(playerUuid);
        if (djSession != null) return djSession;

        // Voice chat group session
        VoicechatServerApi api = plugin.getVoiceChatHook().getApi();
        // The API is null when the voice chat hook has none. A player without a connection or a
        // group, or a group with no session stored, leads to null.
        if (api != null) {
            VoicechatConnection conn = api.getConnectionOf(api.fromServerPlayer(player));
            if (conn != null) {
                Group group = conn.getGroup();
                if (group != null) {
                    return plugin.getAudioManager().get(group.getId());
                }
            }
        }

        return null;
    }
}
