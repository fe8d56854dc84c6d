/*
 * Gives the player a chest menu to move through the current track of their music session. It has
 * relative skip buttons, restart, play/pause, and a nine-slot timeline whose slots each jump to a
 * fixed fraction of the track. build() draws every section once, fills the empty slots and starts
 * a periodic refresh; onAutoRefresh() then redraws the now-playing item, the buttons and the
 * timeline against a session looked up again each time. Each handler checks a control flag worked
 * out when its section was drawn, so players without control still see the buttons, but their
 * clicks change nothing.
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

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Visual timeline seek control with progress bar and time buttons.
 *
 * Layout (54 slots):
 * - Slot 13: Now playing info
 * - Slots 27-35: Time skip buttons (-30s, -10s, -5s, Restart, Play/Pause, +5s, +10s, +30s, +60s)
 * - Slots 36-44: Interactive progress bar (clickable to jump)
 * - Slot 45: Back button
 * - Slot 53: Refresh
 */
public final class SeekMenu extends AbstractMenu {

    private static final int SLOT_NOW_PLAYING = 13;

    // Time skip buttons
    private static final int SLOT_MINUS_30 = 27;
    private static final int SLOT_MINUS_10 = 28;
    private static final int SLOT_MINUS_5 = 29;
    private static final int SLOT_RESTART = 30;
    private static final int SLOT_PLAY_PAUSE = 31;
    private static final int SLOT_PLUS_5 = 32;
    private static final int SLOT_PLUS_10 = 33;
    private static final int SLOT_PLUS_30 = 34;
    private static final int SLOT_PLUS_60 = 35;

    // Progress bar
    private static final int[] PROGRESS_SLOTS = {36, 37, 38, 39, 40, 41, 42, 43, 44};

    private static final int SLOT_BACK = 45;
    private static final int SLOT_REFRESH = 53;

    public SeekMenu(JalreRenPlugin plugin, Player player) {
        super(plugin, player);
    }

    @Override
    public String getTitle() {
        return "&b&l\u23e9 &e&lSeek Control &b&l\u23ea";
    }

    @Override
    public int getSize() { return 54; }

    @Override
    public void build() {
        BotAudioPlayer session = findPlayerSession();
        
        renderNowPlaying(session);
        renderTimeButtons(session);
        renderProgressBar(session);
        renderNavigation();
        fillEmpty();

        // Only the first build() starts the periodic refresh; the refreshTask check keeps later
        // builds from adding another task.
        if (refreshTask == null) {
            startAutoRefresh(20L);
        }
    }

    private void renderNowPlaying(BotAudioPlayer session) {
        if (session != null && session.getCurrentTrack() != null) {
            TrackInfo track = session.getCurrentTrack();
            setItem(SLOT_NOW_PLAYING,
                MenuItems.nowPlaying(
                    track.title(),
                    track.requestedBy(),
                    session.getCurrentPositionSeconds(),
                    session.getTrackDurationSeconds(),
                    session.getPlaybackRate()
                )
            );
        } else {
            setItem(SLOT_NOW_PLAYING, MenuItems.nothingPlaying());
        }
    }

    private void renderTimeButtons(BotAudioPlayer session) {
        // This is captured once per render, so every button handler uses the permission and track
        // state from the last render, at most one auto-refresh old.
        boolean canControl = session != null && session.getCurrentTrack() != null && session.canControl(playerUuid);

        // Backward skips (red/back)
        setItem(SLOT_MINUS_30, buildSkipButton("-30s", Material.RED_CONCRETE, "&c&l\u23ea -30 seconds"), e -> {
            // Clicks made without control, or with no current track, are dropped without any
            // message.
            if (canControl) seekRelative(session, -30);
        });

        setItem(SLOT_MINUS_10, buildSkipButton("-10s", Material.RED_CONCRETE, "&c&l\u23ea -10 seconds"), e -> {
            if (canControl) seekRelative(session, -10);
        });

        setItem(SLOT_MINUS_5, buildSkipButton("-5s", Material.RED_CONCRETE, "&c&l\u23ea -5 seconds"), e -> {
            if (canControl) seekRelative(session, -5);
        });

        // Restart button
        setItem(SLOT_RESTART, new ItemBuilder(Material.RECOVERY_COMPASS)
            .name("&b&l\u23ee Restart Track")
            .lore("&7Go back to start", "", "&eClick to restart")
            .hideAllFlags()
            .build(),
            e -> {
                if (canControl) {
                    // Unlike seekRelative, this does not check what seekTo returns, so the "0:00"
                    // message is sent whenever the player has control.
                    session.seekTo(0L);
                    MessageUtil.send(player, "seek-set", "time", "0:00");
                }
            }
        );

        // Play/Pause toggle
        if (session != null && session.getState() == BotAudioPlayer.State.PLAYING) {
            // The button shown is chosen from the state at render time; any state other than
            // PLAYING, or no session at all, shows the play button.
            setItem(SLOT_PLAY_PAUSE, MenuItems.pauseButton(), e -> {
                if (canControl) {
                    session.pause();
                    // Redraws at once so the toggle swaps without waiting for the next auto
                    // refresh.
                    refresh();
                }
            });
        } else {
            setItem(SLOT_PLAY_PAUSE, MenuItems.playButton(), e -> {
                if (canControl && session != null) {
                    session.resume();
                    refresh();
                }
            });
        }

        // Forward skips (lime/forward)
        setItem(SLOT_PLUS_5, buildSkipButton("+5s", Material.LIME_CONCRETE, "&a&l+5 seconds \u23e9"), e -> {
            if (canControl) seekRelative(session, 5);
        });

        setItem(SLOT_PLUS_10, buildSkipButton("+10s", Material.LIME_CONCRETE, "&a&l+10 seconds \u23e9"), e -> {
            if (canControl) seekRelative(session, 10);
        });

        setItem(SLOT_PLUS_30, buildSkipButton("+30s", Material.LIME_CONCRETE, "&a&l+30 seconds \u23e9"), e -> {
            if (canControl) seekRelative(session, 30);
        });

        setItem(SLOT_PLUS_60, buildSkipButton("+60s", Material.LIME_CONCRETE, "&a&l+60 seconds \u23e9"), e -> {
            if (canControl) seekRelative(session, 60);
        });
    }

    private void renderProgressBar(BotAudioPlayer session) {
        // Without a session both values are 0, which takes the zero-duration path below.
        long duration = session != null ? session.getTrackDurationSeconds() : 0;
        long current = session != null ? session.getCurrentPositionSeconds() : 0;

        // Calculate which slot is "current position"
        int filledSlots = 0;
        // With a zero or unknown duration filledSlots stays 0, so the first slot is yellow and all
        // the others are gray.
        if (duration > 0) {
            // Example: 60 s into a 180 s track gives round(60 / 180 * 9) = 3, so slots 0 to 2 are
            // cyan, slot 3 is yellow and slots 4 to 8 are gray.
            filledSlots = (int) Math.round((double) current / duration * PROGRESS_SLOTS.length);
            // Keeps the count within 0 to 9 if the position passes the duration; at 9 every slot
            // is cyan and none is yellow.
            filledSlots = Math.max(0, Math.min(PROGRESS_SLOTS.length, filledSlots));
        }

        // Worked out once per render, apart from the one in renderTimeButtons, and shared by all
        // nine slot handlers; it also picks each slot's last lore line.
        boolean canControl = session != null && session.getCurrentTrack() != null && session.canControl(playerUuid);

        for (int i = 0; i < PROGRESS_SLOTS.length; i++) {
            final int slot = PROGRESS_SLOTS[i];
            
            // Slot i jumps to floor(duration * i / 9), so slot 0 always restarts the track and no
            // slot reaches the end. For a 180 s track, slot 3 is 60 s and slot 8 is 160 s.
            final long targetSec = duration > 0 ? (duration * i / PROGRESS_SLOTS.length) : 0;
            // Integer percent of the jump target: 60 of 180 seconds shows 33%.
            final int percent = duration > 0 ? (int) ((targetSec * 100) / duration) : 0;

            Material mat;
            String prefix;
            if (i < filledSlots) {
                mat = Material.CYAN_STAINED_GLASS_PANE;
                prefix = "&b\u2593";
            } else if (i == filledSlots) {
                mat = Material.YELLOW_STAINED_GLASS_PANE;
                prefix = "&e\u25cf";
            } else {
                mat = Material.GRAY_STAINED_GLASS_PANE;
                prefix = "&8\u2591";
            }

            setItem(slot,
                new ItemBuilder(mat)
                    .name(prefix + " &f" + percent + "%")
                    .lore(
                        "&7Jump to: &e" + formatTime(targetSec),
                        "",
                        canControl ? "&eClick to jump" : "&8Only DJ can seek"
                    )
                    .hideAllFlags()
                    .build(),
                e -> {
                    if (canControl && session != null) {
                        session.seekTo(targetSec);
                        MessageUtil.send(player, "seek-set", "time", formatTime(targetSec));
                    }
                }
            );
        }
    }

    private void renderNavigation() {
        setItem(SLOT_BACK, MenuItems.backButton(), e -> {
            close();
            new MainMenu(plugin, player).open();
        });

        setItem(SLOT_REFRESH, MenuItems.refreshButton(), e -> refresh());
    }

    @Override
    protected void onAutoRefresh() {
        // The now-playing item, the buttons and the progress bar are redrawn each tick, so the
        // buttons follow the current session and the player's rights.
        if (inventory == null) return;
        
        // Back, refresh and the filler from build() stay as they were; only the parts that depend
        // on the session are redrawn, against a fresh lookup.
        BotAudioPlayer session = findPlayerSession();
        renderNowPlaying(session);
        renderTimeButtons(session);
        renderProgressBar(session);
    }

    /**
     * Gives the eight relative skip buttons a shared look; only the material, the name and the
     * label in the lore differ.
     */
    private ItemStack buildSkipButton(String label, Material material, String displayName) {
        return new ItemBuilder(material)
            .name(displayName)
            .lore(
                "&7Skip &e" + label,
                "",
                "&eClick to seek"
            )
            .hideAllFlags()
            .build();
    }

    private void seekRelative(BotAudioPlayer session, long deltaSec) {
        if (session == null) return;
        
        long current = session.getCurrentPositionSeconds();
        long newPos = current + deltaSec;
        // Stops at the start: 10 s into a track with -30 seeks to 0.
        if (newPos < 0) newPos = 0;
        
        long duration = session.getTrackDurationSeconds();
        // Stops at the end only when the duration is known: 170 s into a 180 s track with +30
        // seeks to 180, and with duration 0 there is no upper limit.
        if (duration > 0 && newPos > duration) newPos = duration;
        
        boolean success = session.seekTo(newPos);
        // The chat confirmation follows only a seek that seekTo reports as successful.
        if (success) {
            MessageUtil.send(player, "seek-set", "time", formatTime(newPos));
        }
    }

    private String formatTime(long seconds) {
        // Minutes are not carried into hours: 125 s gives "2:05" and 3725 s gives "62:05".
        long min = seconds / 60;
        long sec = seconds % 60;
        return String.format("%d:%02d", min, sec);
    }

    /**
     * Same lookup order as in QueueMenu: the player's own session, then a session the player is DJ
     * of, then the session of the player's voice chat group. Returns null when none match.
     */
    private BotAudioPlayer findPlayerSession() {
        BotAudioPlayer solo = plugin.getAudioManager().get(playerUuid);
        if (solo != null) return solo;

        BotAudioPlayer dj = plugin.getAudioManager().findByDj(playerUuid);
        if (dj != null) return dj;

        VoicechatServerApi api = plugin.getVoiceChatHook().getApi();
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
