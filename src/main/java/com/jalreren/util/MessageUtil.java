package com.jalreren.util;

import com.jalreren.JalreRenPlugin;
import com.jalreren.audio.TrackInfo;
import com.jalreren.config.LangManager;

import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Centralized message sending utility.
 *
 * Messages are looked up by key through the language manager, per sender.
 *
 * Usage:
 *   MessageUtil.send(player, "cmd-no-permission");              // with prefix
 *   MessageUtil.send(player, "play-now-playing", "song", val);  // with prefix + replacements
 *   MessageUtil.sendRaw(player, "queue-footer");                // without prefix
 */
public final class MessageUtil {

    private MessageUtil() {}

    /**
     * Only exactly six hex digits after "&#" match. Anything shorter is left to the '&' pass
     * below.
     */
    private static final Pattern HEX = Pattern.compile("&#([A-Fa-f0-9]{6})");

    /**
     * Translate & color codes and &#RRGGBB hex colors to Bukkit-compatible section-sign format.
     */
    public static String colorize(String msg) {
        Matcher m = HEX.matcher(msg);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // The replacement holds only section signs and hex characters. It needs no escaping
            // for appendReplacement's '$' and '\' handling.
            m.appendReplacement(sb, ChatColor.of("#" + m.group(1)).toString());
        }
        m.appendTail(sb);
        // Only '&' followed by a valid colour or format character is converted. Other ampersands
        // stay literal.
        return ChatColor.translateAlternateColorCodes('&', sb.toString());
    }

    private static LangManager lang() {
        return JalreRenPlugin.getInstance().getLang();
    }

    private static UUID getUuid(CommandSender s) {
        // Non-player senders such as the console get a null UUID for the language lookup.
        return s instanceof Player p ? p.getUniqueId() : null;
    }

    /** Send a message with prefix. */
    public static void send(CommandSender s, String key, String... replacements) {
        UUID uuid = getUuid(s);
        // Replacements are alternating placeholder/value pairs, e.g. "song", title.
        String msg = lang().get(uuid, key, replacements);
        String prefix = lang().getPrefix(uuid);
        // The prefix is colorized together with the message, so a colour left open at the end of
        // the prefix carries into the message.
        s.sendMessage(colorize(prefix + msg));
    }

    /** Send a message without prefix. */
    public static void sendRaw(CommandSender s, String key, String... replacements) {
        UUID uuid = getUuid(s);
        String msg = lang().get(uuid, key, replacements);
        s.sendMessage(colorize(msg));
    }

    /** Send a pre-built message with prefix (no key lookup). */
    public static void sendDirect(CommandSender s, String msg) {
        UUID uuid = getUuid(s);
        String prefix = lang().getPrefix(uuid);
        s.sendMessage(colorize(prefix + msg));
    }

    /** Send a pre-built message without prefix (no key lookup). */
    public static void sendRawDirect(CommandSender s, String msg) {
        s.sendMessage(colorize(msg));
    }

    /** Render queue display using the queue-* message keys. */
    public static void sendQueue(CommandSender s, TrackInfo current, List<TrackInfo> queue) {
        // An empty line separates the listing from earlier chat.
        sendRawDirect(s, "");
        sendRaw(s, "queue-title");
        if (current != null) {
            sendRaw(s, "queue-now-playing", "song", current.title());
        } else {
            sendRaw(s, "queue-nothing");
        }
        if (queue.isEmpty()) {
            sendRaw(s, "queue-empty");
        } else {
            sendRawDirect(s, "");
            // Each queue entry is its own line
            for (int i = 0; i < queue.size(); i++) {
                // Entries are numbered from 1.
                sendRaw(s, "queue-entry", "number", String.valueOf(i + 1), "song", queue.get(i).title());
            }
        }
        sendRaw(s, "queue-footer");
    }
}
