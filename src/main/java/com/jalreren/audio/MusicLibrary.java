package com.jalreren.audio;

import com.jalreren.JalreRenPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The songs in the data folder's music/ directory.
 */
public final class MusicLibrary {

    /**
     * The display name is the file name without its extension.
     */
    public record SongEntry(String displayName, File file) {}

    private static final Set<String> FORMATS = Set.of("mp3", "ogg", "wav");

    private final File musicFolder;
    private volatile List<SongEntry> songs = List.of();

    public MusicLibrary(JalreRenPlugin plugin) {
        this.musicFolder = new File(plugin.getDataFolder(), "music");
        refresh();
    }

    /**
     * Rescans music/, creating it if missing. Songs are sorted by name, ignoring case.
     */
    public void refresh() {
        if (!musicFolder.exists()) musicFolder.mkdirs();
        List<SongEntry> found = new ArrayList<>();
        File[] files = musicFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                int dot = name.lastIndexOf('.');
                if (file.isFile() && dot > 0 && FORMATS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT))) {
                    found.add(new SongEntry(name.substring(0, dot), file));
                }
            }
        }
        found.sort(Comparator.comparing(SongEntry::displayName, String.CASE_INSENSITIVE_ORDER));
        songs = List.copyOf(found);
    }

    public List<SongEntry> getAllSongs() {
        return songs;
    }

    public List<String> getSongNames() {
        return songs.stream().map(SongEntry::displayName).toList();
    }

    public int getSongCount() {
        return songs.size();
    }

    /**
     * One colour-coded line a song: its number, name and format.
     */
    public List<String> getFormattedList() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < songs.size(); i++) {
            SongEntry song = songs.get(i);
            String name = song.file().getName();
            String format = name.substring(name.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT);
            lines.add("&e" + (i + 1) + ". &f" + song.displayName() + " &8[" + format + "]");
        }
        return lines;
    }

    /**
     * The exact name ignoring case, else the first name containing the query ignoring case, else null.
     */
    public SongEntry findSong(String query) {
        String lower = query.toLowerCase(Locale.ROOT);
        for (SongEntry song : songs) {
            if (song.displayName().equalsIgnoreCase(query)) return song;
        }
        for (SongEntry song : songs) {
            if (song.displayName().toLowerCase(Locale.ROOT).contains(lower)) return song;
        }
        return null;
    }
}
