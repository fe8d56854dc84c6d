// Stand-in for the Simple Voice Chat API (stubs/).
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public interface VoicechatServerStartedEvent {

    VoicechatServerApi getVoicechat();
}
