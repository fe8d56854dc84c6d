// Stand-in for the Simple Voice Chat API (stubs/).
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusEncoder;

public interface VoicechatApi {

    OpusEncoder createEncoder();
}
