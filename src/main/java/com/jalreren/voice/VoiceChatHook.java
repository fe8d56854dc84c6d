package com.jalreren.voice;

import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;

/**
 * Simple Voice Chat plugin hook. Keeps the server API once voice chat has started.
 */
public final class VoiceChatHook implements VoicechatPlugin {

    private volatile VoicechatServerApi api;

    @Override
    public String getPluginId() {
        return "jalreren";
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(VoicechatServerStartedEvent.class, event -> api = event.getVoicechat());
    }

    /**
     * Null until voice chat has started, and for good when it is not installed.
     */
    public VoicechatServerApi getApi() {
        return api;
    }
}
