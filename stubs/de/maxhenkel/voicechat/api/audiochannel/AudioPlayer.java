// Stand-in for the Simple Voice Chat API (stubs/).
package de.maxhenkel.voicechat.api.audiochannel;

public interface AudioPlayer {

    void startPlaying();

    void stopPlaying();

    boolean isPlaying();

    void setOnStopped(Runnable onStopped);
}
