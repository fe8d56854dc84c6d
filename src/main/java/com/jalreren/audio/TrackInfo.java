package com.jalreren.audio;

import com.jalreren.gui.items.MenuItems;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * One track to play: its title, file, who asked for it and its length as M:SS ("?" when unknown).
 */
public record TrackInfo(String title, File sourceFile, String requestedBy, String duration) {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String title;
        private File sourceFile;
        private String requestedBy;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder sourceFile(File sourceFile) {
            this.sourceFile = sourceFile;
            return this;
        }

        public Builder requestedBy(String requestedBy) {
            this.requestedBy = requestedBy;
            return this;
        }

        public TrackInfo build() {
            return new TrackInfo(title, sourceFile, requestedBy, readDuration(sourceFile));
        }
    }

    /**
     * MP3 and OGG readers give the length as a "duration" property in microseconds; WAV gives it
     * as frames.
     */
    private static String readDuration(File file) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            long seconds = format.properties().get("duration") instanceof Long micros
                    ? micros / 1_000_000
                    : (long) (format.getFrameLength() / format.getFormat().getFrameRate());
            return seconds >= 0 ? MenuItems.formatTime(seconds) : "?";
        } catch (Exception e) {
            return "?";
        }
    }
}
