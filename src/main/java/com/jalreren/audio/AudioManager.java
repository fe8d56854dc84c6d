/*
 * Keeps one BotAudioPlayer per UUID in a single concurrent map shared by group and solo sessions.
 * Group sessions are keyed by a session id with a separate DJ, while solo sessions use the
 * player's own UUID as both key and DJ. Removal takes a player out of the map before shutting it
 * down.
 */
package com.jalreren.audio;

import com.jalreren.JalreRenPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AudioManager {

    private final JalreRenPlugin plugin;
    private final Map<UUID, BotAudioPlayer> groupSessions = new ConcurrentHashMap<>();

    public AudioManager(JalreRenPlugin plugin) {
        this.plugin = plugin;
    }

    public BotAudioPlayer get(UUID sessionId) {
        return groupSessions.get(sessionId);
    }

    public BotAudioPlayer getOrCreate(UUID sessionId, UUID djUuid) {
        // computeIfAbsent builds at most one player per id, so a later call with a different
        // djUuid returns the existing player unchanged.
        return groupSessions.computeIfAbsent(sessionId, id -> new BotAudioPlayer(plugin, id, djUuid, false));
    }

    public BotAudioPlayer getOrCreateSolo(UUID playerUuid) {
        return groupSessions.computeIfAbsent(playerUuid, id -> new BotAudioPlayer(plugin, id, playerUuid, true));
    }

    public boolean hasSession(UUID sessionId) {
        return groupSessions.containsKey(sessionId);
    }

    public void remove(UUID sessionId) {
        // Only the caller whose remove returns the player shuts it down, and an unknown id does
        // nothing.
        BotAudioPlayer session = groupSessions.remove(sessionId);
        if (session != null) {
            session.shutdown();
        }
    }

    public BotAudioPlayer findByDj(UUID playerUuid) {
        // Linear scan that returns the first match in map iteration order, or null when no session
        // has this DJ.
        for (BotAudioPlayer session : groupSessions.values()) {
            if (session.isDj(playerUuid)) {
                return session;
            }
        }
        return null;
    }

    public void shutdownAll() {
        groupSessions.values().forEach(BotAudioPlayer::shutdown);
        groupSessions.clear();
    }

    public int getActiveCount() {
        return groupSessions.size();
    }
}
