// Stand-in server console (stubs/): does the server's part and no more. It loads the plugin named by plugin.yml
// with plugins/<name> as its data folder, enables it, starts the stand-in voice chat, then reads lines from
// standard input and acts them out as players, one line a tick, the scheduler ticking twenty times a second.
package console;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class ServerConsole {

    static {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
    }

    private final File folder;
    private final Server server = new Server();
    private final VoiceChatServer voiceChat;
    private JavaPlugin plugin;
    private boolean running;

    private final CommandSender consoleSender = new CommandSender() {
        @Override
        public void sendMessage(String message) { System.out.println("[console] " + strip(message)); }

        @Override
        public boolean hasPermission(String permission) { return true; }

        @Override
        public String getName() { return "console"; }
    };

    public ServerConsole(File folder) {
        this.folder = folder;
        this.voiceChat = new VoiceChatServer(new File(folder, "voicechat"));
    }

    public static void main(String[] args) throws Exception {
        ServerConsole console = new ServerConsole(new File(args.length > 0 ? args[0] : "server"));
        console.start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {}
            lines.add("stop");
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();
        while (console.running) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line != null) console.execute(line);
            else console.server.getScheduler().tick();
        }
        System.exit(0);
    }

    /** Loads and enables the plugin, then starts voice chat. */
    public void start() throws Exception {
        Bukkit.setServer(server);
        server.getServicesManager().register(BukkitVoicechatService.class, voiceChat, null, ServicePriority.Normal);
        YamlConfiguration description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        plugin = (JavaPlugin) Class.forName(description.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(server, new File(folder, "plugins/" + description.getString("name")), description);
        plugin.onEnable();
        voiceChat.start();
        running = true;
        System.out.println("* " + plugin.getName() + " enabled; server folder " + folder.getPath());
    }

    /** Acts out one console line, then runs one tick. */
    public void execute(String line) {
        try {
            handle(line.stripLeading());
        } catch (RuntimeException e) {
            System.out.println("* error: " + e);
        }
        server.getScheduler().tick();
    }

    public Player player(String name) { return server.getPlayerExact(name); }

    private void handle(String line) throws RuntimeException {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] words = line.split(" ");
        switch (words[0]) {
            case "join" -> {
                Player player = new Player(words[1], words.length > 2 && words[2].equals("op"), server.getWorld("world"));
                server.addPlayer(player);
                System.out.println("* " + player.getName() + " joined" + (player.isOp() ? " as op" : ""));
            }
            case "quit" -> {
                Player player = need(words[1]);
                player.closeInventory();
                player.setOnline(false);
                voiceChat.disconnect(player);
                server.removePlayer(player);
                System.out.println("* " + player.getName() + " left");
            }
            case "vc" -> voice(need(words[1]), Arrays.copyOfRange(words, 2, words.length));
            case "particles" -> System.out.println("* particles: " + server.getWorld("world").getParticleCounts());
            case "wait" -> waitSeconds(Double.parseDouble(words[1]));
            case "stop" -> stop();
            default -> act(words[0].equals("console") ? consoleSender : need(words[0]),
                    line.substring(words[0].length()).stripLeading());
        }
    }

    private Player need(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " (join first)");
        return player;
    }

    private void voice(Player player, String[] args) {
        switch (args[0]) {
            case "connect" -> voiceChat.connect(player);
            case "disconnect" -> voiceChat.disconnect(player);
            case "group" -> {
                if (!voiceChat.setGroup(player, args[1].equals("none") ? null : args[1])) {
                    System.out.println("* " + player.getName() + " is not connected to voice chat");
                    return;
                }
            }
            default -> throw new IllegalArgumentException("vc <player> connect|disconnect|group <name>|none");
        }
        System.out.println("* voice chat: " + player.getName() + " " + String.join(" ", args));
    }

    private void act(CommandSender sender, String action) {
        if (action.startsWith("/")) {
            command(sender, action.substring(1), false);
            return;
        }
        if (action.startsWith("tab /")) {
            command(sender, action.substring(5), true);
            return;
        }
        Player player = (Player) sender;
        String[] words = action.split(" ");
        Inventory open = player.getOpenInventory();
        switch (words[0]) {
            case "click" -> {
                if (open == null) { System.out.println("* no menu open"); return; }
                int slot = Integer.parseInt(words[1]);
                ClickType type = ClickType.valueOf((words.length > 2 ? words[2] : "left").toUpperCase().replace('-', '_'));
                InventoryClickEvent event = new InventoryClickEvent(player, open, slot, type);
                server.getPluginManager().callEvent(event);
                // Unlike a real server, where a plain left click lifts the item onto the cursor,
                // any click type that no listener cancels moves the slot's item straight into the
                // player's inventory. A slot number at or past the menu's size clicks nothing.
                ItemStack item = slot < open.getSize() ? open.getItem(slot) : null;
                if (!event.isCancelled() && item != null) {
                    open.setItem(slot, null);
                    player.getInventory().addItem(item);
                    System.out.println("* the item in slot " + slot + " moved to the inventory");
                }
            }
            case "drag" -> {
                if (open == null) { System.out.println("* no menu open"); return; }
                InventoryDragEvent event = new InventoryDragEvent(player, open);
                server.getPluginManager().callEvent(event);
                System.out.println("* drag " + (event.isCancelled() ? "cancelled" : "allowed"));
            }
            case "close" -> player.closeInventory();
            // Always a right click in the air with the main-hand item, never one on a block.
            case "use" -> server.getPluginManager().callEvent(new PlayerInteractEvent(player,
                    Action.RIGHT_CLICK_AIR, player.getInventory().getItemInMainHand()));
            case "show" -> show(player);
            default -> throw new IllegalArgumentException("unknown line: " + action);
        }
    }

    private void command(CommandSender sender, String text, boolean tab) {
        // For tab completion, a limit of -1 keeps a trailing empty word, so "tab /music vol "
        // passes an empty last argument as a real client does. Commands drop that word.
        String[] words = text.split(" ", tab ? -1 : 0);
        PluginCommand command = plugin.getCommand(words[0].toLowerCase());
        if (command == null) {
            System.out.println("* unknown command: /" + words[0]);
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (tab) System.out.println("* suggestions: " + command.tabComplete(sender, words[0], args));
        else command.execute(sender, words[0], args);
    }

    private void show(Player player) {
        Inventory open = player.getOpenInventory();
        System.out.println(open == null ? "* no menu open" : "* menu: " + strip(open.getTitle()));
        if (open != null) printSlots(open);
        System.out.println("* inventory of " + player.getName() + ":");
        printSlots(player.getInventory());
    }

    private static void printSlots(Inventory inventory) {
        int fillers = 0;
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            String name = meta.getDisplayName() == null ? "" : strip(meta.getDisplayName());
            List<String> lore = meta.getLore() == null ? List.of() : meta.getLore();
            if (name.isBlank() && lore.isEmpty()) { fillers++; continue; }
            StringBuilder text = new StringBuilder("  " + slot + ": " + item.getType());
            if (item.getAmount() > 1) text.append(" x").append(item.getAmount());
            text.append(" \"").append(name).append('"');
            for (String line : lore) text.append(" | ").append(strip(line));
            System.out.println(text);
        }
        if (fillers > 0) System.out.println("  (" + fillers + " filler panes)");
    }

    /**
     * Ticks once per 50 ms of wall time until the time is up, without catching up, so slow ticks
     * mean fewer ticks than the seconds imply.
     */
    private void waitSeconds(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            server.getScheduler().tick();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Disables the plugin; the console then exits. */
    public void stop() {
        if (!running) return;
        running = false;
        plugin.onDisable();
        System.out.println("* " + plugin.getName() + " disabled");
    }

    private static String strip(String text) { return text.replaceAll("\u00a7.", ""); }
}
