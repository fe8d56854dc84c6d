// Stand-in for the Simple Voice Chat API (stubs/).
package de.maxhenkel.voicechat.api;

import java.util.UUID;
import java.util.function.Supplier;

import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

/**
 * Unlike the real voice chat interface, this declares only four methods.
 */
public interface VoicechatServerApi extends VoicechatApi {

    ServerPlayer fromServerPlayer(Object player);

    VoicechatConnection getConnectionOf(ServerPlayer player);

    StaticAudioChannel createStaticAudioChannel(UUID channelId);

    AudioPlayer createAudioPlayer(AudioChannel audioChannel, OpusEncoder encoder, Supplier<short[]> audioSupplier);
}
