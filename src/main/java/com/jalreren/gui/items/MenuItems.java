/*
 * Builds the inventory items shown in the music menus, each through a new ItemBuilder chain that
 * sets material, display name, lore, one of the model data constants below and hidden flags. Most
 * methods return fixed buttons. The display methods take live values such as volume, speed, queue
 * size or track progress and turn them into names, lore lines and stack amounts. renderBar and
 * formatTime are the shared text helpers: the volume, speed and now-playing items call renderBar
 * for a 20-cell bar, and nowPlaying also calls formatTime for its elapsed and total times. The
 * class holds no state, so its methods can be called in any order.
 */
package com.jalreren.gui.items;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Factory class for pre-built menu items used across all menus.
 */
public final class MenuItems {

    // Custom model data values
    public static final int CMD_MUSIC_DISC = 10001;
    public static final int CMD_TITLE = 10002;
    /**
     * nowPlaying and nothingPlaying both use this value, so the now-playing slot carries the same
     * model data whether or not a track is loaded.
     */
    public static final int CMD_NOW_PLAYING = 10003;
    public static final int CMD_PLAY = 10010;
    public static final int CMD_PAUSE = 10011;
    public static final int CMD_STOP = 10012;
    public static final int CMD_SKIP = 10013;
    public static final int CMD_RESUME = 10014;
    public static final int CMD_VOLUME_DOWN = 10020;
    public static final int CMD_VOLUME_UP = 10021;
    public static final int CMD_VOLUME_ICON = 10022;
    public static final int CMD_RATE_DOWN = 10030;
    public static final int CMD_RATE_UP = 10031;
    public static final int CMD_RATE_ICON = 10032;
    public static final int CMD_LIBRARY = 10040;
    public static final int CMD_QUEUE = 10041;
    public static final int CMD_SEARCH = 10042;
    public static final int CMD_SETTINGS = 10043;
    public static final int CMD_CLOSE = 10044;
    public static final int CMD_REFRESH = 10045;
    public static final int CMD_BACK = 10046;
    public static final int CMD_NEXT_PAGE = 10047;
    public static final int CMD_PREV_PAGE = 10048;
    public static final int CMD_SOLO = 10050;
    public static final int CMD_INFO = 10051;
    public static final int CMD_FILLER = 10060;
    public static final int CMD_FILLER_DARK = 10061;
    /**
     * songEntry gives this single value to every library entry, so entries differ only in name and
     * lore, not in model data.
     */
    public static final int CMD_SONG_ENTRY = 10100;

    /**
     * Private so the class is used only through its static methods.
     */
    private MenuItems() {
        // Utility class
    }

    /**
     * Gets a cyan glass pane filler item.
     */
    public static ItemStack filler() {
        // The name holds only the &r code and no visible text, so the pane shows no readable
        // label. Each call runs a new builder, so no stack is shared between slots.
        return new ItemBuilder(Material.CYAN_STAINED_GLASS_PANE)
                .name("&r")
                .modelData(CMD_FILLER)
                .hideAllFlags()
                .build();
    }

    /**
     * Gets a dark (black) glass pane filler for contrast.
     */
    public static ItemStack fillerDark() {
        // Same as filler except for the material and the model data value.
        return new ItemBuilder(Material.BLACK_STAINED_GLASS_PANE)
                .name("&r")
                .modelData(CMD_FILLER_DARK)
                .hideAllFlags()
                .build();
    }

    // ==================== Main Menu Items ====================

    /**
     * Gets the decorative music disc item.
     */
    public static ItemStack musicDisc() {
        // MainMenu places three copies of this item across its top row as decoration, with no
        // click action bound.
        return new ItemBuilder(Material.MUSIC_DISC_CAT)
                .name("&b&l♪ JalreRen &e&l♪")
                .lore("&7Server Music Player",
                      "",
                      "&eA custom music system",
                      "&fby &bYour Server &f.")
                .modelData(CMD_MUSIC_DISC)
                .hideAllFlags()
                .build();
    }

    /**
     * Gets a play button.
     */
    public static ItemStack playButton() {
        // The transport buttons carry no action of their own; the menu that places them binds the
        // click handler, which also decides what happens when the player may not control playback.
        return new ItemBuilder(Material.LIME_DYE)
                .name("&a&l▶ Play")
                .lore("&7Resume playback", "", "&eClick to play")
                .modelData(CMD_PLAY)
                .hideAllFlags()
                .build();
    }

    /**
     * Gets a pause button.
     */
    public static ItemStack pauseButton() {
        return new ItemBuilder(Material.YELLOW_DYE)
                .name("&e&l⏸ Pause")
                .lore("&7Pause current song", "", "&eClick to pause")
                .modelData(CMD_PAUSE)
                .hideAllFlags()
                .build();
    }

    /**
     * Gets a stop button.
     */
    public static ItemStack stopButton() {
        return new ItemBuilder(Material.RED_DYE)
                .name("&c&l⏹ Stop")
                .lore("&7Stop and clear queue", "", "&eClick to stop")
                .modelData(CMD_STOP)
                .hideAllFlags()
                .build();
    }

    /**
     * Gets a skip button.
     */
    public static ItemStack skipButton() {
        // Shares Material.ARROW with backButton, prevPage and nextPage, so only name, lore and
        // model data tell these four apart.
        return new ItemBuilder(Material.ARROW)
                .name("&b&l⏭ Skip")
                .lore("&7Skip to next song", "", "&eClick to skip")
                .modelData(CMD_SKIP)
                .hideAllFlags()
                .build();
    }

    /**
     * Gets the volume display icon.
     */
    public static ItemStack volumeIcon(int volume) {
        // The stack amount is volume / 2 clamped to 1..64: volume 100 gives 50 items, volume 1
        // gives 0 raised to 1, and 150 would give 75 capped at 64. The bar uses 100 as its
        // maximum, so 40% fills 8 of the 20 cells.
        return new ItemBuilder(Material.NOTE_BLOCK)
                .name("&b&l🔊 Volume: &e" + volume + "%")
                .lore("&7Current volume level",
                      renderBar(volume, 100),
                      "",
                      "&8Use +/- buttons to change")
                .modelData(CMD_VOLUME_ICON)
                .hideAllFlags()
                .amount(Math.max(1, Math.min(64, volume / 2)))
                .build();
    }

    /**
     * Gets the volume decrease button.
     */
    public static ItemStack volumeDown() {
        // The 10% and 25% in the lore are only text; the deltas actually applied come from the
        // caller's click handler, as in MainMenu.
        return new ItemBuilder(Material.RED_CONCRETE)
                .name("&c&l- Volume")
                .lore("&7Decrease by &e10%", "&7Shift+Click for &e25%")
                .modelData(CMD_VOLUME_DOWN)
                .hideAllFlags()
                .build();
    }

    /**
     * Gets the volume increase button.
     */
    public static ItemStack volumeUp() {
        return new ItemBuilder(Material.LIME_CONCRETE)
                .name("&a&l+ Volume")
                .lore("&7Increase by &e10%", "&7Shift+Click for &e25%")
                .modelData(CMD_VOLUME_UP)
                .hideAllFlags()
                .build();
    }

    /**
     * Gets the playback rate display icon.
     */
    public static ItemStack rateIcon(double rate) {
        // The speed is scaled by 50 against a maximum of 100, so 2.0x fills all 20 cells and 1.0x
        // fills 10, while 0.25x becomes 12 after the int cast and then 2.4, rounded to 2 cells.
        // The rate is concatenated as a double, so a speed of 1 prints as 1.0x.
        return new ItemBuilder(Material.CLOCK)
                .name("&b&l⚡ Speed: &e" + rate + "x")
                .lore("&7Current playback speed",
                      renderBar((int) (rate * 50), 100),
                      "",
                      "&8Range: &e0.25x &8to &e2.0x")
                .modelData(CMD_RATE_ICON)
                .hideAllFlags()
                .build();
    }

    /**
     * Gets the playback rate decrease button.
     */
    public static ItemStack rateDown() {
        // Display only; the step applied on click is decided by the handler of the menu that
        // places this button.
        return new ItemBuilder(Material.RED_CONCRETE)
                .name("&c&l- Speed")
                .lore("&7Decrease by &e0.25x")
                .modelData(CMD_RATE_DOWN)
                .hideAllFlags()
                .build();
    }

    /**
     * Gets the playback rate increase button.
     */
    public static ItemStack rateUp() {
        return new ItemBuilder(Material.LIME_CONCRETE)
                .name("&a&l+ Speed")
                .lore("&7Increase by &e0.25x")
                .modelData(CMD_RATE_UP)
                .hideAllFlags()
                .build();
    }

    /**
     * Gets the music library button.
     */
    public static ItemStack libraryButton() {
        return new ItemBuilder(Material.CHEST)
                .name("&e&l📁 Music Library")
                .lore("&7Browse all songs", "", "&eClick to open")
                .modelData(CMD_LIBRARY)
                .hideAllFlags()
                .build();
    }

    /**
     * Gets the queue button.
     */
    public static ItemStack queueButton(int size) {
        // The amount mirrors the queue size clamped to 1..64, so an empty queue still shows one
        // book and 100 entries show 64; the exact count stays in the name.
        return new ItemBuilder(Material.BOOK)
                .name("&e&l📋 Queue &7(&f" + size + "&7)")
                .lore("&7View song queue", "", "&eClick to open")
                .modelData(CMD_QUEUE)
                .hideAllFlags()
                .amount(Math.max(1, Math.min(64, size)))
                .build();
    }

    /**
     * Gets the close button.
     */
    public static ItemStack closeButton() {
        return new ItemBuilder(Material.BARRIER)
                .name("&c&l❌ Close")
                .lore("&7Close this menu")
                .modelData(CMD_CLOSE)
                .hideAllFlags()
                .build();
    }

    /**
     * Gets the refresh button.
     */
    public static ItemStack refreshButton() {
        return new ItemBuilder(Material.OBSERVER)
                .name("&b&l🔄 Refresh")
                .lore("&7Reload the menu")
                .modelData(CMD_REFRESH)
                .hideAllFlags()
                .build();
    }

    // ==================== Navigation ====================

    /**
     * Gets the back button to return to main menu.
     */
    public static ItemStack backButton() {
        return new ItemBuilder(Material.ARROW)
                .name("&e&l← Back")
                .lore("&7Return to main menu")
                .modelData(CMD_BACK)
                .hideAllFlags()
                .build();
    }

    /**
     * Gets the previous page button.
     */
    public static ItemStack prevPage(int page) {
        // The page number is printed exactly as given, so the caller decides which number the
        // player sees.
        return new ItemBuilder(Material.ARROW)
                .name("&e&l← Previous Page")
                .lore("&7Go to page &e" + page)
                .modelData(CMD_PREV_PAGE)
                .hideAllFlags()
                .build();
    }

    /**
     * Gets the next page button.
     */
    public static ItemStack nextPage(int page) {
        return new ItemBuilder(Material.ARROW)
                .name("&e&lNext Page →")
                .lore("&7Go to page &e" + page)
                .modelData(CMD_NEXT_PAGE)
                .hideAllFlags()
                .build();
    }

    /**
     * Gets the page info indicator.
     */
    public static ItemStack pageInfo(int current, int total) {
        // current and total are printed unchanged, with no check that current lies within total.
        return new ItemBuilder(Material.PAPER)
                .name("&b&lPage &e" + current + " &7/ &e" + total)
                .modelData(CMD_INFO)
                .hideAllFlags()
                .build();
    }

    // ==================== Now Playing ====================

    /**
     * Gets the "Now Playing" info item.
     */
    public static ItemStack nowPlaying(String title, String artist, long currentSec, long totalSec, double rate) {
        // A total of zero or less shows "No data" instead of a bar, which also keeps renderBar out
        // of its max <= 0 branch. The longs are cast to int for the bar: 90 of 180 seconds fills
        // 10 of 20 cells.
        String progress = totalSec > 0 
                ? renderBar((int) currentSec, (int) totalSec) 
                : "&7No data";

        // The artist argument is labelled as the requester; MainMenu passes TrackInfo.requestedBy
        // here.
        return new ItemBuilder(Material.JUKEBOX)
                .name("&b&l▶ &f" + title)
                .lore("&7Requested by &e" + artist,
                      "",
                      "&f" + formatTime(currentSec) + " &7/ &f" + formatTime(totalSec),
                      progress,
                      "",
                      "&7Speed: &e" + rate + "x")
                .modelData(CMD_NOW_PLAYING)
                .hideAllFlags()
                .build();
    }

    /**
     * Gets the idle "nothing playing" item.
     */
    public static ItemStack nothingPlaying() {
        return new ItemBuilder(Material.JUKEBOX)
                .name("&7&l▶ Nothing Playing")
                .lore("&7Click &eMusic Library", "&7to start playing")
                .modelData(CMD_NOW_PLAYING)
                .hideAllFlags()
                .build();
    }

    // ==================== Solo Mode ====================

    /**
     * Gets the solo mode toggle button.
     */
    public static ItemStack soloButton() {
        return new ItemBuilder(Material.PLAYER_HEAD)
                .name("&e&l🎧 Play Solo")
                .lore("&7Play just for you", "&7(others can't hear)", "", "&eClick to enable solo")
                .modelData(CMD_SOLO)
                .hideAllFlags()
                .build();
    }

    // ==================== Formatting & Song Entry ====================

    /**
     * Renders a progress bar as a string.
     */
    public static String renderBar(int current, int max) {
        // A maximum of zero or less returns 20 empty cells in the dark colour and never divides.
        if (max <= 0) return "&8░░░░░░░░░░░░░░░░░░░░";
        int totalBars = 20;
        // filled is the rounded share of 20 cells: 37 of 100 gives 7.4, rounded to 7, leaving 13
        // empty cells. The clamp keeps negative or over-maximum input within 0..20, so 150 of 100
        // gives 30, which is cut to 20.
        int filled = (int) Math.round((double) current / max * totalBars);
        filled = Math.max(0, Math.min(totalBars, filled));

        // The string starts in &b for the filled run and switches to &8 before the empty run, so
        // the result always holds exactly 20 bar characters.
        StringBuilder sb = new StringBuilder("&b");
        for (int i = 0; i < filled; i++) sb.append("▓");
        sb.append("&8");
        for (int i = filled; i < totalBars; i++) sb.append("░");
        return sb.toString();
    }

    /**
     * Formats seconds as M:SS.
     */
    public static String formatTime(long seconds) {
        // Negative input shows as 0:00. Minutes are never folded into hours: 125 gives 2:05 and
        // 3725 gives 62:05.
        if (seconds < 0) return "0:00";
        long min = seconds / 60;
        long sec = seconds % 60;
        return String.format("%d:%02d", min, sec);
    }

    /**
     * Creates a song entry display for the library.
     */
    public static ItemStack songEntry(String name, String duration, String size, String format) {
        // duration, size and format arrive as finished strings and are printed as they are. The
        // lore describes left, shift and right click actions, which are bound by the menu that
        // places the entry.
        return new ItemBuilder(Material.MUSIC_DISC_11)
                .name("&b&l♪ &f" + name)
                .lore("&7Duration: &e" + duration,
                      "&7Format: &e" + format,
                      "&7Size: &e" + size,
                      "",
                      "&eLeft-Click &7to play",
                      "&eShift+Click &7to play solo",
                      "&eRight-Click &7to add to queue")
                .modelData(CMD_SONG_ENTRY)
                .hideAllFlags()
                .build();
    }
}
