// Stand-in for the Simple Voice Chat API (stubs/).
package de.maxhenkel.voicechat.api.opus;

public interface OpusEncoder {

    byte[] encode(short[] rawAudio);
}
