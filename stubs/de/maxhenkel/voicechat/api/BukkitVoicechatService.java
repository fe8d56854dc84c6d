// Stand-in for the Simple Voice Chat API (stubs/).
package de.maxhenkel.voicechat.api;

public interface BukkitVoicechatService {

    void registerPlugin(VoicechatPlugin plugin);
}
