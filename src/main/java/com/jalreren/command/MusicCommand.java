/*
 * Handles the /music player command: it rejects non-players, applies a one-second per-player
 * cooldown, then sends the lowercased first argument, aliases included, to a handler. Most
 * handlers find the caller's audio session through getSessionId and the audio manager. They then
 * check the session's State and whether the player may control it, and only then act on the
 * BotAudioPlayer. Play requests turn the typed name into a TrackInfo from the music library,
 * stripping path characters first. A new session is keyed by the voice chat group UUID, or by the
 * player's own UUID when there is no group. Replies go through MessageUtil language keys, and tab
 * completion suggests subcommands, song names, languages and fixed values.
 */
package com.jalreren.command;

import com.jalreren.JalreRenPlugin;
import com.jalreren.audio.BotAudioPlayer;
import com.jalreren.audio.MusicLibrary;
import com.jalreren.audio.TrackInfo;
import com.jalreren.config.LangManager;
import com.jalreren.gui.items.MusicDiscItem;
import com.jalreren.gui.menus.MainMenu;
import com.jalreren.util.MessageUtil;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /music command handler with permission and group checking.
 *
 * Session resolution uses getSessionId() which checks THREE places
 * so results are consistent no matter how /music commands are used:
 *   1. Player UUID (solo sessions keyed by player UUID)
 *   2. Group UUID via DJ lookup (sessions where the player is DJ)
 *   3. Group UUID via live Simple Voice Chat connection (fallback)
 */
public final class MusicCommand implements CommandExecutor, TabCompleter {

    /**
     * Used only for first-argument tab completion with a prefix match. The aliases that onCommand
     * accepts, such as "solo", "vol", "q" or "gui", still work but are never suggested.
     */
    private static final List<String> SUBS = List.of(
            "play", "playsolo", "stop", "pause", "resume",
            "skip", "volume", "queue", "list", "lang", "rate", "seek", "menu", "item", "reload"
    );

    private final JalreRenPlugin plugin;
    /**
     * Last command time in epoch milliseconds per player UUID. Each new command overwrites the
     * entry, and the concurrent map keeps reads and writes safe if they happen from different
     * threads.
     */
    private final Map<UUID, Long> cooldowns
            = new ConcurrentHashMap<>();
    private static final long COOLDOWN_MS = 1000; // 1 second

    /**
     * The player is on cooldown only when a timestamp exists and fewer than COOLDOWN_MS have
     * passed. For example, last=5000 and now=5999 gives 999 < 1000, so the player is blocked; at
     * now=6000 the command is allowed again.
     */
    private boolean isOnCooldown(UUID uuid) {
        Long last = cooldowns.get(uuid);
        return last != null && System.currentTimeMillis() - last < COOLDOWN_MS;
    }

    /**
     * Records the current time. onCommand calls this before it looks at the arguments, so even a
     * help request or an unknown subcommand starts the one-second window.
     */
    private void setCooldown(UUID uuid) {
        cooldowns.put(uuid, System.currentTimeMillis());
    }

    public MusicCommand(JalreRenPlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player player)) { MessageUtil.send(sender, "cmd-players-only"); return true; }
        // The check runs before setCooldown, so a blocked attempt returns early and does not push
        // the window further out.
        if (isOnCooldown(player.getUniqueId())) { MessageUtil.send(player, "cmd-cooldown"); return true; }
        setCooldown(player.getUniqueId());
        if (args.length == 0) { sendHelp(player); return true; }
        // Lowercasing lets "PLAY" or "Vol" match. Anything not listed, including an unknown word,
        // falls through to the help text.
        switch (args[0].toLowerCase()) {
            case "play"                       -> handlePlay(player, args);
            case "playsolo","solo"            -> handlePlaySolo(player, args);
            case "stop"                       -> handleStop(player);
            case "pause"                      -> handlePause(player);
            case "resume"                     -> handleResume(player);
            case "skip"                       -> handleSkip(player);
            case "volume","vol"               -> handleVolume(player, args);
            case "queue","q"                  -> handleQueue(player);
            case "list","songs"               -> handleList(player);
            case "lang","language"            -> handleLang(player, args);
            case "rate","speed"               -> handleRate(player, args);
            case "seek"                       -> handleSeek(player, args);
            case "reload"                     -> handleReload(player);
            case "menu", "gui", "open"       -> handleMenu(player);
            case "item", "disc"              -> handleItem(player);
            default                          -> sendHelp(player);
        }
        // Always returns true, so Bukkit never prints the command's usage line, even after bad
        // input; every handler sends its own feedback.
        return true;
    }

    /**
     * Find the active session for this player using all three lookup methods,
     * so skip/stop/pause/volume find the right session however it was started.
     */
    private UUID getSessionId(Player player) {
        // The checks run in order, and the first one that matches wins. A player's own solo
        // session is therefore found before any group session they DJ or sit in.
        UUID playerUuid = player.getUniqueId();

        // Check 1: player UUID — solo sessions are keyed by the player's own UUID
        if (plugin.getAudioManager().hasSession(playerUuid)) return playerUuid;

        // Check 2: DJ lookup — sessions where the player is DJ, key is group UUID
        BotAudioPlayer session = plugin.getAudioManager().findByDj(playerUuid);
        // A group session the player DJs is returned even when the player's current voice chat
        // group is a different one.
        if (session != null) return session.getGroupId();

        // Check 3: live SVC connection — direct group UUID lookup
        VoicechatServerApi api = plugin.getVoiceChatHook().getApi();
        if (api != null) {
            VoicechatConnection conn = api.getConnectionOf(api.fromServerPlayer(player));
            if (conn != null) {
                Group group = conn.getGroup();
                // The group UUID is returned only when a session exists for it. A player in a
                // group that has no bot gets null, which each caller reports as "nothing playing".
                if (group != null && plugin.getAudioManager().hasSession(group.getId())) return group.getId();
            }
        }
        return null;
    }

    // ── play ─────────────────────────────────────────────────────────────────

    private void handlePlay(Player player, String[] args) {
        // A song name is needed after "play"; resolveTrack joins every remaining argument into one
        // name.
        if (args.length < 2) { MessageUtil.send(player, "play-usage"); MessageUtil.send(player, "play-use-list"); return; }

        VoicechatServerApi api = plugin.getVoiceChatHook().getApi();
        // A null API means the voice chat hook is not available, so there is no way to deliver
        // audio. The message shown depends on the solo-mode setting.
        if (api == null) {
            // VC not loaded — message depends on whether solo mode is allowed
            if (plugin.getConfigManager().isAllowSoloMode()) {
                MessageUtil.send(player, "play-vc-not-available");
            } else {
                MessageUtil.send(player, "play-voicechat-not-ready");
            }
            return;
        }

        VoicechatConnection conn = api.getConnectionOf(api.fromServerPlayer(player));
        // getConnectionOf returns null when the player is not connected to the voice chat client.
        if (conn == null) {
            // Player is NOT connected to VC — use solo mode hint
            if (plugin.getConfigManager().isAllowSoloMode()) {
                MessageUtil.send(player, "play-vc-not-connected-solo");
            } else {
                MessageUtil.send(player, "play-not-connected");
            }
            return;
        }

        Group group = conn.getGroup();
        boolean requireGroup = plugin.getConfigManager().isRequireGroup();

        // The player is refused only when the config requires a group. When groups are optional, a
        // player without a group falls through to a session keyed by their own UUID.
        if (requireGroup && group == null) {
            MessageUtil.send(player, "play-not-in-group");
            MessageUtil.send(player, "play-join-group-help");
            return;
        }

        // In group mode: all players in the same Simple Voice Chat group
        // share ONE session keyed by their group UUID.
        // In solo mode (requireGroup=false): each player gets their own
        // private session keyed by their own player UUID so sessions
        // don't stomp on each other.
        UUID sessionId = (group != null) ? group.getId() : player.getUniqueId();

        TrackInfo track = resolveTrack(player, args);
        if (track == null) return; // invalid name or not found — resolveTrack already sent feedback

        // get only looks a session up. Creation happens further down, and only after the DJ check
        // has passed.
        BotAudioPlayer session = plugin.getAudioManager().get(sessionId);

        if (session == null) {
            // No existing session for this group.
            // Check if the player is already driving ANY session.
            // If so, block them from spawning a second bot — they are already active somewhere.
            BotAudioPlayer existing = plugin.getAudioManager().findByDj(player.getUniqueId());
            // A player who already drives another session cannot create a second one. For example,
            // a player who is DJ of group A and now stands in group B with no bot is refused here.
            // The generic no-permission key is reused as the reply.
            if (existing != null) {
                MessageUtil.send(player, "cmd-no-permission"); // already active in another session
                return;
            }
            // getOrCreate receives the player's UUID next to the session key. The track then
            // starts at once, with no queue-permission check, because the session was just made
            // for this player.
            session = plugin.getAudioManager().getOrCreate(sessionId, player.getUniqueId());
            session.play(track);
            return;
        }

        // Existing session found — check if this player is allowed to add to it.
        if (!session.canAddToQueue(player.getUniqueId())) {
            MessageUtil.send(player, "cmd-no-permission");
            return;
        }

        // Permitted — hand the track to the session.
        session.play(track);
    }

    // ── playsolo ─────────────────────────────────────────────────────────────
    private void handlePlaySolo(Player player, String[] args) {
        // The feature gate is checked before any argument or voice chat check, so a server with
        // solo mode disabled always gets the same reply.
        if (!plugin.getConfigManager().isAllowSoloMode()) {
            MessageUtil.send(player, "play-solo-disabled");
            return;
        }
        if (args.length < 2) {
            MessageUtil.send(player, "play-solo-usage");
            MessageUtil.send(player, "play-use-list");
            return;
        }

        // Solo mode STILL requires the player to be connected to Simple Voice Chat
        // so the bot audio is actually audible to them.
        VoicechatServerApi api = plugin.getVoiceChatHook().getApi();
        // Unlike handlePlay, both the missing-API case and the not-connected case have one fixed
        // message each here, with no config branch.
        if (api == null) {
            MessageUtil.send(player, "play-solo-needs-vc");
            return;
        }
        VoicechatConnection conn = api.getConnectionOf(api.fromServerPlayer(player));
        if (conn == null) {
            MessageUtil.send(player, "play-solo-needs-vc-connect");
            return;
        }

        // Solo key is the player's own UUID — no group lookup needed
        UUID playerUuid = player.getUniqueId();

        // Resolve track before touching the session so we can bail early if name is wrong
        TrackInfo track = resolveTrack(player, args);
        // Returning before any session lookup means a bad song name leaves the current sessions
        // untouched.
        if (track == null) return;

        // Check if they already have an active solo bot
        BotAudioPlayer soloSession = plugin.getAudioManager().get(playerUuid);
        // A session is reused only when it is flagged forced-solo. A session stored under the
        // player's UUID without that flag, such as one /music play created for a player with no
        // group, is not reused here and falls through to getOrCreateSolo.
        if (soloSession != null && soloSession.isForcedSolo()) {
            // Already have a solo bot — just swap the track (or queue it)
            soloSession.play(track);
            return;
        }

        // Stop a group bot they are DJing before starting the solo one.
        BotAudioPlayer groupSession = plugin.getAudioManager().findByDj(playerUuid);
        // The group session is stopped and then removed under its group UUID, so the solo bot does
        // not play next to the group bot this player drives. The other listeners in that group
        // lose their playback.
        if (groupSession != null && !groupSession.isForcedSolo()) {
            groupSession.stop();
            plugin.getAudioManager().remove(groupSession.getGroupId());
        }

        BotAudioPlayer session = plugin.getAudioManager().getOrCreateSolo(playerUuid);
        session.play(track);
        // Only this path confirms the start with the track title; handlePlay sends no message of
        // its own after starting a track.
        MessageUtil.send(player, "play-solo-started", "song", track.title());
    }

    // ── rate ─────────────────────────────────────────────────────────────────
    private void handleRate(Player player, String[] args) {
        // Rate control is a config feature gate, checked before the session lookup.
        if (!plugin.getConfigManager().isAllowRateControl()) {
            MessageUtil.send(player, "rate-disabled");
            return;
        }
        UUID sessionId = getSessionId(player);
        // This null-safe lookup merges "no session id" and "no session under that id" into the
        // single check below.
        BotAudioPlayer sess = sessionId != null ? plugin.getAudioManager().get(sessionId) : null;
        // An IDLE session counts as nothing playing, so a rate cannot be set in advance for a
        // later track.
        if (sess == null || sess.getState() == BotAudioPlayer.State.IDLE) {
            MessageUtil.send(player, "rate-nothing"); return;
        }
        if (!sess.canControl(player.getUniqueId())) {
            MessageUtil.send(player, "cmd-no-permission");
            return;
        }
        // With no value, the allowed rates from the config are listed, each with an "x" suffix.
        // For example, allowed values 0.5 and 1.0 show as "0.5x, 1.0x".
        if (args.length < 2) {
            // Show allowed rates from config
            String rates = plugin.getConfigManager().getAllowedRates().stream()
                    .map(r -> r + "x").collect(Collectors.joining(", "));
            MessageUtil.send(player, "rate-usage", "rates", rates);
            return;
        }
        try {
            double rate = Double.parseDouble(args[1]);
            // Membership in the allowed set is decided by the config manager. A number that parses
            // but is not in the set gets the list of allowed rates again instead of the generic
            // invalid-input message.
            if (!plugin.getConfigManager().isRateAllowed(rate)) {
                String rates = plugin.getConfigManager().getAllowedRates().stream()
                        .map(r -> r + "x").collect(Collectors.joining(", "));
                MessageUtil.send(player, "rate-not-allowed", "rates", rates);
                return;
            }
            sess.setPlaybackRate(rate);
        } catch (NumberFormatException e) {
            MessageUtil.send(player, "rate-invalid");
        }
    }

    // ── seek ─────────────────────────────────────────────────────────────────
    private void handleSeek(Player player, String[] args) {
        if (!plugin.getConfigManager().isAllowSeek()) {
            MessageUtil.send(player, "seek-disabled");
            return;
        }
        UUID sessionId = getSessionId(player);
        // Unlike handleRate, a null session id is reported before any further lookup.
        if (sessionId == null) { MessageUtil.send(player, "seek-nothing"); return; }

        BotAudioPlayer sess = plugin.getAudioManager().get(sessionId);
        if (sess == null || sess.getState() == BotAudioPlayer.State.IDLE) {
            MessageUtil.send(player, "seek-nothing"); return;
        }
        if (!sess.canControl(player.getUniqueId())) {
            MessageUtil.send(player, "cmd-no-permission");
            return;
        }
        if (args.length < 2) { MessageUtil.send(player, "seek-usage"); return; }

        try {
            long seconds = parseTimeToSeconds(args[1]);
            // A duration of 0 or less skips the bound check below and leaves range handling to
            // seekTo.
            long duration = sess.getTrackDurationSeconds();
            // For example, "4:10" parses to 250 seconds; on a 240-second track this is rejected
            // and "4:00" is shown as the limit.
            if (duration > 0 && seconds > duration) {
                MessageUtil.send(player, "seek-out-of-range", "duration", formatTime(duration));
                return;
            }
            // When seekTo returns false, the player sees the same out-of-range message, with the
            // track length formatted as m:ss.
            boolean success = sess.seekTo(seconds);
            if (success) {
                MessageUtil.send(player, "seek-set", "time", formatTime(seconds));
            } else {
                MessageUtil.send(player, "seek-out-of-range", "duration", formatTime(duration));
            }
        } catch (Exception e) {
            MessageUtil.send(player, "seek-invalid");
        }
    }

    /**
     * Accepts plain seconds, m:s or h:m:s, and the parts are not range-checked. For example,
     * "1:75" gives 135 and "1:02:03" gives 3723. split drops trailing empty parts, so "1:" becomes
     * one part and throws, while ":30" throws on parsing the empty minutes part.
     */
    private long parseTimeToSeconds(String input) {
        input = input.trim();
        if (input.contains(":")) {
            String[] parts = input.split(":");
            if (parts.length == 2) {
                long min = Long.parseLong(parts[0]);
                long sec = Long.parseLong(parts[1]);
                return min * 60 + sec;
            } else if (parts.length == 3) {
                long hr = Long.parseLong(parts[0]);
                long min = Long.parseLong(parts[1]);
                long sec = Long.parseLong(parts[2]);
                return hr * 3600 + min * 60 + sec;
            }
            throw new IllegalArgumentException("Invalid time format");
        }
        return Long.parseLong(input);
    }

    /**
     * Minutes are not folded into hours: 3723 seconds formats as "62:03", and 65 seconds as
     * "1:05".
     */
    private String formatTime(long seconds) {
        long min = seconds / 60;
        long sec = seconds % 60;
        return String.format("%d:%02d", min, sec);
    }

    // ── stop ─────────────────────────────────────────────────────────────────

    private void handleStop(Player player) {
        UUID sessionId = getSessionId(player);
        if (sessionId == null) { MessageUtil.send(player, "stop-nothing"); return; }

        BotAudioPlayer sess = plugin.getAudioManager().get(sessionId);
        if (sess == null || sess.getState() == BotAudioPlayer.State.IDLE) {
            MessageUtil.send(player, "stop-nothing"); return;
        }
        if (!sess.canControl(player.getUniqueId())) {
            MessageUtil.send(player, "cmd-no-permission");
            return;
        }
        // The session is stopped before it is removed from the manager, so playback halts before
        // the key is freed for a new session.
        sess.stop();
        plugin.getAudioManager().remove(sessionId);
        MessageUtil.send(player, "stop-stopped");
    }

    // ── pause / resume ───────────────────────────────────────────────────────

    private void handlePause(Player player) {
        UUID sessionId = getSessionId(player);
        if (sessionId == null) { MessageUtil.send(player, "pause-nothing"); return; }

        BotAudioPlayer sess = plugin.getAudioManager().get(sessionId);
        // Only a PLAYING session can be paused; PAUSED and IDLE both count as nothing to pause.
        if (sess == null || sess.getState() != BotAudioPlayer.State.PLAYING) {
            MessageUtil.send(player, "pause-nothing"); return;
        }
        if (!sess.canControl(player.getUniqueId())) {
            MessageUtil.send(player, "cmd-no-permission");
            return;
        }
        sess.pause();
    }

    private void handleResume(Player player) {
        UUID sessionId = getSessionId(player);
        if (sessionId == null) { MessageUtil.send(player, "resume-nothing"); return; }

        BotAudioPlayer sess = plugin.getAudioManager().get(sessionId);
        // Only a PAUSED session can be resumed, so resuming a track that is already playing
        // reports nothing to resume.
        if (sess == null || sess.getState() != BotAudioPlayer.State.PAUSED) {
            MessageUtil.send(player, "resume-nothing"); return;
        }
        if (!sess.canControl(player.getUniqueId())) {
            MessageUtil.send(player, "cmd-no-permission");
            return;
        }
        sess.resume();
    }

    private void handleMenu(Player player) {
        // A new MainMenu is built for every call, so each call opens a fresh view for this player.
        new MainMenu(plugin, player).open();
    }

    private void handleItem(Player player) {
        // Only ops/admins can get the disc item
        if (!player.hasPermission("jalreren.admin")) {
            MessageUtil.send(player, "cmd-no-permission");
            return;
        }
        // The return value only picks the message below. These two lines are fixed color-coded
        // strings, not language keys, so they are not translated.
        boolean given = MusicDiscItem.give(player);
        if (given) {
            MessageUtil.sendDirect(player, "&b&l♪ &7You received the &eMusic Disc &7!");
        } else {
            MessageUtil.sendDirect(player, "&c&l⚠ &7Inventory full! Disc dropped at your feet.");
        }
    }

    // ── skip ─────────────────────────────────────────────────────────────────

    private void handleSkip(Player player) {
        UUID sessionId = getSessionId(player);
        if (sessionId == null) { MessageUtil.send(player, "skip-nothing"); return; }

        BotAudioPlayer sess = plugin.getAudioManager().get(sessionId);
        // Skipping is allowed while a track is playing or paused; an IDLE session is treated as
        // having nothing to skip.
        if (sess == null || (sess.getState() != BotAudioPlayer.State.PLAYING
                && sess.getState() != BotAudioPlayer.State.PAUSED)) {
            MessageUtil.send(player, "skip-nothing"); return;
        }
        if (!sess.canControl(player.getUniqueId())) {
            MessageUtil.send(player, "cmd-no-permission");
            return;
        }
        // The title is read before skip() because skipping changes the current track. "?" is shown
        // when no current track is set.
        String title = sess.getCurrentTrack() != null ? sess.getCurrentTrack().title() : "?";
        sess.skip();
        MessageUtil.send(player, "skip-skipped", "song", title);
    }

    // ── volume ────────────────────────────────────────────────────────────────

    private void handleVolume(Player player, String[] args) {
        UUID sessionId = getSessionId(player);
        BotAudioPlayer sess = (sessionId != null) ? plugin.getAudioManager().get(sessionId) : null;
        UUID playerUuid = player.getUniqueId();

        // No value given: show the session volume, or the player's default volume
        if (args.length < 2) {
            // With no argument, the value is shown without a permission check. It comes from the
            // active session, or from the player's stored default when no session was found.
            int vol = (sess != null) ? sess.getVolume() : plugin.getVolumeStore().getVolume(playerUuid);
            MessageUtil.send(player, "volume-current", "volume", String.valueOf(vol));
            return;
        }

        int v;
        try {
            v = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            MessageUtil.send(player, "volume-invalid");
            return;
        }

        // Both bounds are inclusive, so 0 and 100 are accepted and 101 or -1 are rejected.
        if (v < 0 || v > 100) {
            MessageUtil.send(player, "volume-range");
            return;
        }

        // Set volume in persistent store (works even if no session exists)
        if (sess != null && sess.getState() != BotAudioPlayer.State.IDLE) {
            // The control check applies only when an active session would change. The stored
            // default below can always be changed by the player.
            if (!sess.canControl(playerUuid)) {
                MessageUtil.send(player, "cmd-no-permission");
                return;
            }
            sess.setVolume(v);
            // A successful session change also becomes the player's saved default.
            plugin.getVolumeStore().setVolume(playerUuid, v);
            MessageUtil.send(player, "volume-set", "volume", String.valueOf(v));
        } else {
            // When the session is missing or IDLE, only the stored value changes, and the reply
            // uses the "default set" wording.
            plugin.getVolumeStore().setVolume(playerUuid, v);
            MessageUtil.send(player, "volume-default-set", "volume", String.valueOf(v));
        }
    }

    private void handleQueue(Player player) {
        UUID sessionId = getSessionId(player);
        if (sessionId == null) { MessageUtil.send(player, "queue-no-session"); return; }
        BotAudioPlayer sess = plugin.getAudioManager().get(sessionId);
        // Unlike the playback handlers, an IDLE session still shows its queue here.
        if (sess == null) { MessageUtil.send(player, "queue-no-session"); return; }
        MessageUtil.sendQueue(player, sess.getCurrentTrack(), sess.getQueue().asList());
    }

    // ── list ─────────────────────────────────────────────────────────────────

    private void handleList(Player player) {
        // Refresh the library so newly added files show up
        plugin.getMusicLibrary().refresh();

        // The list is read after refresh(), so song files added since the last load show up and
        // are counted.
        List<String> songs = plugin.getMusicLibrary().getFormattedList();
        MessageUtil.sendRawDirect(player, "");
        MessageUtil.sendRaw(player, "list-title");

        if (songs.isEmpty()) {
            MessageUtil.sendRaw(player, "list-empty");
            MessageUtil.sendRaw(player, "list-add-songs");
        } else {
            for (String line : songs) MessageUtil.sendRawDirect(player, " " + line);
            MessageUtil.sendRawDirect(player, "");
            // The total comes from the number of formatted lines, so it matches exactly what was
            // just listed.
            MessageUtil.sendRaw(player, "list-total", "count", String.valueOf(songs.size()));
            MessageUtil.sendRaw(player, "list-usage");
        }
        MessageUtil.sendRaw(player, "list-footer");
    }

    // ── lang ──────────────────────────────────────────────────────────────────

    private void handleLang(Player player, String[] args) {
        LangManager lang = plugin.getLang();
        if (args.length < 2) {
            String current = lang.getPlayerLang(player.getUniqueId());
            String name = lang.getLangDisplayName(current);
            // The flag is read from the player's current language strings under the "lang-flag"
            // key.
            String flag = lang.get(player.getUniqueId(), "lang-flag");
            MessageUtil.send(player, "lang-current", "lang", name, "flag", flag);
            // Show all available languages
            MessageUtil.sendRawDirect(player, "");
            MessageUtil.sendRaw(player, "lang-list-title");
            for (String code : lang.getAvailableLanguages()) {
                String langName = lang.getLangDisplayName(code);
                // Flags in the list come from this fixed switch; any code other than "en" or "fa"
                // shows the globe.
                String langFlag = switch (code) {
                    case "en" -> "🇬🇧";
                    case "fa" -> "🇮🇷";
                    default   -> "🌐";
                };
                // A check mark marks the entry equal to the player's current language code.
                String marker = code.equals(current) ? " &a✓" : "";
                MessageUtil.sendRawDirect(player,
                    MessageUtil.colorize(" &e" + code + " &7- &f" + langName + " " + langFlag + marker));
            }
            MessageUtil.sendRaw(player, "lang-list-footer");
            return;
        }
        // The input is normalized before validation, so " FA " is treated as "fa".
        String newLang = args[1].toLowerCase().trim();
        if (!lang.isValidLang(newLang)) {
            String available = String.join(", ", lang.getAvailableLanguages());
            MessageUtil.send(player, "lang-invalid", "languages", available);
            return;
        }
        lang.setPlayerLang(player.getUniqueId(), newLang);
        String name = lang.getLangDisplayName(newLang);
        // The flag is read after setPlayerLang, so the confirmation uses the flag of the newly
        // chosen language.
        String flag = lang.get(player.getUniqueId(), "lang-flag");
        MessageUtil.send(player, "lang-changed", "lang", name, "flag", flag);
    }

    // ── reload ────────────────────────────────────────────────────────────────

    private void handleReload(Player player) {
        // Reload needs the same admin permission node as the disc item.
        if (!player.hasPermission("jalreren.admin")) {
            MessageUtil.send(player, "cmd-no-permission");
            return;
        }
        // The config reloads first, then language strings, then the song library. The count is
        // read after refresh() so the reply reflects the reloaded library.
        plugin.getConfigManager().reload();
        plugin.getLang().reload();
        plugin.getMusicLibrary().refresh();
        MessageUtil.send(player, "reload-done", "count", String.valueOf(plugin.getMusicLibrary().getSongCount()));
    }

    // ── help ─────────────────────────────────────────────────────────────────

    private void sendHelp(Player player) {
        MessageUtil.sendRawDirect(player, "");
        MessageUtil.sendRaw(player, "help-title");
        MessageUtil.sendRawDirect(player, "");
        MessageUtil.sendRaw(player, "help-play");
        MessageUtil.sendRaw(player, "help-playsolo");
        MessageUtil.sendRaw(player, "help-list");
        MessageUtil.sendRaw(player, "help-stop");
        MessageUtil.sendRaw(player, "help-pause");
        MessageUtil.sendRaw(player, "help-resume");
        MessageUtil.sendRaw(player, "help-skip");
        MessageUtil.sendRaw(player, "help-volume");
        MessageUtil.sendRaw(player, "help-rate");
        MessageUtil.sendRaw(player, "help-seek");
        MessageUtil.sendRaw(player, "help-queue");
        MessageUtil.sendRaw(player, "help-lang");
        MessageUtil.sendRaw(player, "help-reload");
        MessageUtil.sendRawDirect(player, "");
        // The group warning is shown only when the config requires a voice chat group for /music
        // play.
        if (plugin.getConfigManager().isRequireGroup()) MessageUtil.sendRaw(player, "help-warning");
        MessageUtil.sendRaw(player, "help-footer");
    }

    // ── resolve track from args ───────────────────────────────────────────────

    private TrackInfo resolveTrack(Player player, String[] args) {
        // Build query from all args joined by space
        String query = String.join(" ", Arrays.copyOfRange(args, 1, args.length));

        // Server path protection: strip slashes and dots
        // used in path traversal attempts
        query = query.replace("..", "")
                     .replace("/",  "")
                     .replace("\\", "")
                     .trim();

        // Reject if empty after sanitisation or too long
        if (query.isEmpty() || query.length() > 200) {
            // Length is measured after stripping. For example, "../songs/a" loses ".." and "/" and
            // becomes "songsa"; a name that strips down to only spaces or nothing is rejected.
            MessageUtil.send(player, "play-invalid-name");
            return null;
        }

        // The cleaned query is reported back as typed when nothing matches, so the player sees
        // what was actually searched.
        MusicLibrary.SongEntry song = plugin.getMusicLibrary().findSong(query);
        if (song == null) {
            MessageUtil.send(player, "play-not-found", "song", query);
            MessageUtil.send(player, "play-use-list");
            return null;
        }

        // The requester is recorded by display name, not UUID, together with the library's display
        // title and source file.
        return TrackInfo.builder()
                .title(song.displayName())
                .sourceFile(song.file())
                .requestedBy(player.getName())
                .build();
    }

    // ── tab completion ────────────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // The prefix match uses the lowercased argument, so "PL" suggests play, playsolo and
        // pause... only those starting with "pl": play and playsolo.
        if (args.length == 1) {
            return SUBS.stream()
                       .filter(s -> s.startsWith(args[0].toLowerCase()))
                       .collect(Collectors.toList());
        }
        // Completion for later arguments is chosen from the lowercased first argument, so aliases
        // like "solo" and "vol" are handled here too.
        String sub = args[0].toLowerCase();
        // Song name tab-completion for play / playsolo
        if (args.length >= 2 && (sub.equals("play") || sub.equals("playsolo") || sub.equals("solo"))) {
            // Join ALL typed args so a multi-word partial name still matches
            String typed = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).toLowerCase();
            // Song names match by case-insensitive substring of all typed words. An empty second
            // argument, typed as a trailing space, lists every song. The client replaces only the
            // last word, so a multi-word name is offered from the word being typed onwards.
            String done = typed.substring(0, typed.lastIndexOf(' ') + 1);
            // Trace: args ["play","lofi","be"] give typed "lofi be" and done "lofi ". A song named
            // "Chill Lofi Beats" contains "lofi be" at index 6, so the suggestion is
            // substring(6+5), which is "Beats". For args ["play",""], typed and done are both
            // empty, so every full name is returned.
            return plugin.getMusicLibrary().getSongNames().stream()
                         .filter(n -> typed.isEmpty() || n.toLowerCase().contains(typed))
                         .map(n -> done.isEmpty() ? n : n.substring(n.toLowerCase().indexOf(typed) + done.length()))
                         .collect(Collectors.toList());
        }
        // Language tab-completion
        if (args.length == 2 && (sub.equals("lang") || sub.equals("language"))) {
            // Language codes are matched by prefix, so "f" suggests "fa".
            return plugin.getLang().getAvailableLanguages().stream()
                         .filter(l -> l.startsWith(args[1].toLowerCase()))
                         .collect(Collectors.toList());
        }
        // These fixed suggestions are returned as-is, not filtered by what the player has typed so
        // far.
        if (args.length == 2 && (sub.equals("volume") || sub.equals("vol")))
            return List.of("10", "25", "50", "75", "100");
        // Rate tab-completion: suggest common values
        if (args.length == 2 && (sub.equals("rate") || sub.equals("speed")))
            return List.of("0.5", "0.75", "1.0", "1.25", "1.5", "2.0");
        // Seek tab-completion: suggest common timestamps
        if (args.length == 2 && sub.equals("seek"))
            return List.of("0", "30", "60", "1:00", "2:00");
        // An empty list shows no suggestions; Bukkit would fall back to online player names only
        // if null were returned.
        return new ArrayList<>();
    }
}
