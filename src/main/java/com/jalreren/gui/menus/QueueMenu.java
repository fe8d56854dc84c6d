/*
 * Shows the viewing player's music session as a paged chest menu: the current track, up to 28
 * queued tracks per page, and buttons to page, clear, refresh and go back. build() finds the
 * session through findPlayerSession(), draws the now-playing item, then either the queue page or a
 * no-session notice, then the navigation row, and starts a periodic refresh on the first build
 * only. currentPage is the only state kept between renders; the paging buttons change it and then
 * call refresh(). getTitle() and renderNavigation() both work out the page count from the live
 * queue size, and shift-clicking a track removes it when the player can control the session.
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

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * Visual queue manager showing tracks as clickable items.
 *
 * Layout (54 slots):
 * - Slot 4:  Now playing info
 * - Slots 10-16, 19-25, 28-34, 37-43: Track queue items (28 per page)
 * - Slot 45: Back button
 * - Slot 47: Previous page
 * - Slot 49: Clear queue
 * - Slot 51: Next page
 * - Slot 53: Refresh
 */
public final class QueueMenu extends AbstractMenu {

    /**
     * Must equal TRACK_SLOTS.length (28) so that a full page fills every track slot.
     */
    private static final int TRACKS_PER_PAGE = 28;
    /**
     * Four rows of seven slots, leaving columns 0 and 8 of rows 1 to 4 free as a border.
     */
    private static final int[] TRACK_SLOTS = {
        10, 11, 12, 13, 14, 15, 16,
        19, 20, 21, 22, 23, 24, 25,
        28, 29, 30, 31, 32, 33, 34,
        37, 38, 39, 40, 41, 42, 43
    };
    private static final int SLOT_NOW_PLAYING = 4;
    private static final int SLOT_BACK = 45;
    private static final int SLOT_PREV = 47;
    private static final int SLOT_CLEAR = 49;
    private static final int SLOT_NEXT = 51;
    private static final int SLOT_REFRESH = 53;

    /**
     * Zero-based page index; the player sees it as currentPage + 1.
     */
    private int currentPage = 0;

    public QueueMenu(JalreRenPlugin plugin, Player player) {
        super(plugin, player);
    }

    @Override
    public String getTitle() {
        // Uses the same getTotalPages() as the navigation row, so an empty queue or a missing
        // session reads "(1/1)".
        BotAudioPlayer session = findPlayerSession();
        int size = session != null ? session.getQueue().size() : 0;
        int totalPages = getTotalPages(size);
        return "&b&l\u266a &e&lQueue &b&l\u266a &7(" + (currentPage + 1) + "/" + totalPages + ")";
    }

    @Override
    public int getSize() { return 54; }

    @Override
    public void build() {
        BotAudioPlayer session = findPlayerSession();
        
        renderNowPlaying(session);
        if (session == null) {
            renderNoSession();
        } else {
            renderQueue(session);
        }
        renderNavigation(session);
        fillEmpty();

        // Only the first build() starts the periodic refresh; later builds find refreshTask set
        // and skip this, so no second task is added.
        if (refreshTask == null) {
            startAutoRefresh(20L);
        }
    }

    @Override
    protected void onAutoRefresh() {
        // refresh() clears the items and the click handlers before rebuilding, because the
        // prev/next buttons and track slots are only set when they apply.
        refresh();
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

    private void renderQueue(BotAudioPlayer session) {
        List<TrackInfo> queue = session.getQueue().asList();
        if (queue.isEmpty()) {
            renderEmptyQueue();
            return;
        }

        // Example: page index 1 with 40 queued tracks gives startIdx 28 and endIdx min(56, 40) =
        // 40, so tracks 29 to 40 fill the first 12 slots.
        int startIdx = currentPage * TRACKS_PER_PAGE;
        int endIdx = Math.min(startIdx + TRACKS_PER_PAGE, queue.size());

        for (int i = startIdx; i < endIdx; i++) {
            int slotIdx = i - startIdx;
            // endIdx - startIdx never exceeds TRACKS_PER_PAGE, so this only stops the loop if the
            // constant and the slot array stop matching in size.
            if (slotIdx >= TRACK_SLOTS.length) break;
            
            int slot = TRACK_SLOTS[slotIdx];
            TrackInfo track = queue.get(i);
            // One-based position in the whole queue, not within the page: index 30 shows as #31.
            int position = i + 1;

            // The handler keeps the session and track from this render, so a click acts on them
            // even if the queue has changed since the last redraw.
            setItem(slot,
                buildQueueItem(track, position),
                event -> handleTrackClick(session, track, event.getClick())
            );
        }
    }

    private void renderEmptyQueue() {
        int centerSlot = 22;
        setItem(centerSlot, new ItemBuilder(Material.PAPER)
            .name("&7&lQueue is Empty")
            .lore("&7No tracks in queue", "", "&eUse the Library", "&eto add songs")
            .hideAllFlags()
            .build()
        );
    }

    private void renderNoSession() {
        int centerSlot = 22;
        setItem(centerSlot, new ItemBuilder(Material.BARRIER)
            .name("&c&lNo Active Session")
            .lore("&7No music is playing", "", "&eOpen Library to", "&estart playing")
            .hideAllFlags()
            .build()
        );
    }

    private void renderNavigation(BotAudioPlayer session) {
        int queueSize = session != null ? session.getQueue().size() : 0;
        int totalPages = getTotalPages(queueSize);

        setItem(SLOT_BACK, MenuItems.backButton(), e -> {
            close();
            new MainMenu(plugin, player).open();
        });

        // Shown from the second page on; prevPage gets the zero-based index, which is the same
        // number as the one-based label of the page before.
        if (currentPage > 0) {
            setItem(SLOT_PREV, MenuItems.prevPage(currentPage), e -> {
                currentPage--;
                refresh();
            });
        }

        // Clearing is offered only for a live, non-empty queue and a player with control rights;
        // otherwise slot 49 shows the page info item instead.
        if (session != null && queueSize > 0 && session.canControl(playerUuid)) {
            setItem(SLOT_CLEAR, new ItemBuilder(Material.LAVA_BUCKET)
                .name("&c&l\ud83d\uddd1 Clear Queue")
                .lore("&7Remove all tracks", "", "&eClick to clear")
                .hideAllFlags()
                .build(),
                e -> {
                    session.getQueue().clear();
                    MessageUtil.send(player, "queue-finished");
                    refresh();
                }
            );
        } else {
            setItem(SLOT_CLEAR, MenuItems.pageInfo(currentPage + 1, totalPages));
        }

        // Shown while a later page exists: with 29 tracks totalPages is 2, so only page index 0
        // shows it.
        if (currentPage < totalPages - 1) {
            // nextPage gets the one-based number of the page it leads to; from index 0 that is
            // page 2.
            setItem(SLOT_NEXT, MenuItems.nextPage(currentPage + 2), e -> {
                currentPage++;
                refresh();
            });
        }

        setItem(SLOT_REFRESH, MenuItems.refreshButton(), e -> refresh());
    }

    private ItemStack buildQueueItem(TrackInfo track, int position) {
        // Looks the session up again for each item, so a full page does 28 extra lookups; the
        // result only picks the last lore line.
        BotAudioPlayer session = findPlayerSession();
        boolean canControl = session != null && session.canControl(playerUuid);

        return new ItemBuilder(Material.MUSIC_DISC_13)
            .name("&b&l#" + position + " &f" + track.title())
            .lore(
                "&7Requested by &e" + track.requestedBy(),
                "&7Duration: &e" + track.duration(),
                "",
                canControl ? "&cShift+Click &7to remove" : "&8Only DJ can remove"
            )
            .modelData(MenuItems.CMD_SONG_ENTRY)
            .hideAllFlags()
            .build();
    }

    private void handleTrackClick(BotAudioPlayer session, TrackInfo track, ClickType clickType) {
        if (session == null) return;

        // Plain clicks do nothing; only shift-left or shift-right removes a track, and only for a
        // player who can control the session.
        if (clickType == ClickType.SHIFT_LEFT || clickType == ClickType.SHIFT_RIGHT) {
            if (!session.canControl(playerUuid)) {
                MessageUtil.send(player, "cmd-no-permission");
                return;
            }

            boolean removed = removeTrackFromQueue(session, track);
            // When no entry matches, for example because the track already left the queue, no
            // message is sent and no refresh happens.
            if (removed) {
                MessageUtil.sendDirect(player, "&c&l\u2717 &7Removed: &f" + track.title());
                refresh();
            }
        }
    }

    private int getTotalPages(int size) {
        // Never returns less than 1, so an empty queue still reads as page 1 of 1 and the next
        // button stays hidden.
        if (size <= 0) return 1;
        // Example: 29 tracks give ceil(29 / 28.0) = 2.
        return (int) Math.ceil(size / (double) TRACKS_PER_PAGE);
    }

    private boolean removeTrackFromQueue(BotAudioPlayer session, TrackInfo target) {
        List<TrackInfo> current = session.getQueue().asList();
        boolean found = false;
        List<TrackInfo> newList = new ArrayList<>();
        
        for (TrackInfo t : current) {
            // Matches by title and requester, not by object, and drops only the first match. With
            // the queue [A by X, B, A by X], clicking the third entry removes the first one,
            // because both have the same title and requester.
            if (!found && t.title().equals(target.title()) && t.requestedBy().equals(target.requestedBy())) {
                found = true;
                continue;
            }
            newList.add(t);
        }

        if (found) {
            // The queue is rebuilt by clearing it and re-adding the kept tracks in their original
            // order; when nothing matched it is left untouched.
            session.getQueue().clear();
            for (TrackInfo t : newList) {
                session.getQueue().add(t);
            }
        }

        return found;
    }

    /**
     * Lookup order: first a session keyed by the player's own id, then one where the player is DJ,
     * then one keyed by the id of the player's voice chat group. Returns null if none of these
     * apply or the voice chat API is unavailable.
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
