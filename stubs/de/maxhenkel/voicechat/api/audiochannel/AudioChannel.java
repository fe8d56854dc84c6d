// Stand-in for the Simple Voice Chat API (stubs/).
package de.maxhenkel.voicechat.api.audiochannel;

public interface AudioChannel {

    /** Sends one encoded frame to the channel's listeners. */
    void send(byte[] opusData);
}
