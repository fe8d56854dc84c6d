// Stand-in for the Simple Voice Chat API (stubs/).
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {

    /** The player's group, or null for none. */
    Group getGroup();
}
