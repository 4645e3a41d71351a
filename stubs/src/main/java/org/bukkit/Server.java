// Stand-in for the Spigot API and a Minecraft server: loads one plug-in, runs its scheduled tasks tick by tick,
// and takes console lines that type commands or stand for the players' game clients and the world.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityToggleSwimEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private static final class Task {
        final BukkitRunnable runnable;
        final long period;
        long nextTick;

        Task(BukkitRunnable runnable, long period, long nextTick) {
            this.runnable = runnable;
            this.period = period;
            this.nextTick = nextTick;
        }
    }

    private final PrintStream out;
    private final ClassLoader loader;
    private final Map<String, Object> description;
    private final PluginManager pluginManager = new PluginManager();
    private final World world = new World();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private JavaPlugin plugin;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    /**
     * Reads plugin.yml through the loader that holds the plug-in.
     */
    public Server(PrintStream out, ClassLoader loader) throws IOException {
        this.out = out;
        this.loader = loader;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("plugin.yml not found");
            description = new Yaml().load(in);
        }
    }

    /**
     * Usage: java -jar stubs/target/server.jar target/MoreActions-1.0.jar
     */
    public static void main(String[] args) throws Exception {
        File jar = new File(args[0]).getAbsoluteFile();
        Server server = new Server(System.out,
                new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        server.enable(new File(jar.getParentFile(), (String) server.description.get("name")));
        server.run(new BufferedReader(new InputStreamReader(System.in)));
    }

    /**
     * Creates the plug-in's main class, hands it its data folder and calls onEnable.
     */
    public JavaPlugin enable(File dataFolder) throws ReflectiveOperationException {
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, (String) description.get("name"), dataFolder);
        plugin.onEnable();
        return plugin;
    }

    /**
     * Takes lines until "stop" or the end of input, then disables the plug-in.
     */
    public void run(BufferedReader in) throws IOException, InterruptedException {
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                handle(line);
            } catch (RuntimeException e) {
                print("Cannot run '" + line + "': " + e);
            }
        }
        plugin.onDisable();
    }

    public void handle(String line) throws InterruptedException {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty()) return;
        if (words.length > 1 && words[1].startsWith("/")) {
            command(player(words[0]), Arrays.copyOfRange(words, 1, words.length));
            return;
        }
        switch (words[0]) {
            case "join" -> players.put(words[1], new Player(this, words[1], new Location(world, 0.5, 64, 0.5)));
            case "op" -> player(words[1]).setOp(true);
            case "perm" -> player(words[1]).setPermission(words[2], Boolean.parseBoolean(words[3]));
            case "gamemode" -> player(words[1]).setGameMode(GameMode.valueOf(words[2].toUpperCase()));
            case "fly" -> player(words[1]).setFlying(words[2].equals("on"));
            case "block" -> world.getBlockAt(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                    Integer.parseInt(words[3])).setType(Material.valueOf(words[4].toUpperCase()));
            case "move" -> move(player(words[1]), new Location(world, Double.parseDouble(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4]), Float.parseFloat(words[5]), 0),
                    words[6].equals("ground"));
            case "sneak" -> {
                Player player = player(words[1]);
                boolean sneaking = words[2].equals("on");
                if (!pluginManager.callEvent(new PlayerToggleSneakEvent(player, sneaking)).isCancelled()) {
                    player.setSneaking(sneaking);
                }
            }
            case "sprint" -> player(words[1]).setSprinting(words[2].equals("on"));
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "status" -> status(player(words[1]));
            case "quit" -> {
                pluginManager.callEvent(new PlayerQuitEvent(player(words[1])));
                players.remove(words[1]);
            }
            default -> command(console, words);
        }
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " is online");
        return player;
    }

    private void move(Player player, Location to, boolean onGround) {
        Location from = player.getLocation();
        player.teleport(to);
        player.setOnGround(onGround);
        if (pluginManager.callEvent(new PlayerMoveEvent(player, from, to.clone())).isCancelled()) {
            player.teleport(from);
        }
    }

    @SuppressWarnings("unchecked")
    private void command(CommandSender sender, String[] words) {
        String label = words[0].replaceFirst("^/", "");
        Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) description.get("commands");
        Map<String, Object> command = commands.get(label.toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command");
        } else if (!plugin.onCommand(sender, new Command(label.toLowerCase()), label,
                Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(String.valueOf(command.get("usage")).replace("<command>", label));
        }
    }

    /**
     * Runs n ticks 50 ms apart: each runs the tasks that are due, then ends each player's swim, as the
     * game does out of water.
     */
    private void tick(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            Thread.sleep(50);
            currentTick++;
            tasks.removeIf(task -> task.runnable.isCancelled());
            for (Task task : new ArrayList<>(tasks)) {
                if (!task.runnable.isCancelled() && task.nextTick <= currentTick) {
                    task.nextTick += task.period;
                    task.runnable.run();
                }
            }
            for (Player player : new ArrayList<>(players.values())) {
                if (player.isSwimming()
                        && !pluginManager.callEvent(new EntityToggleSwimEvent(player, false)).isCancelled()) {
                    player.setSwimming(false);
                }
            }
        }
    }

    private void status(Player player) {
        Location location = player.getLocation();
        print(String.format("[%s] at %.2f %.2f %.2f yaw %.1f, on ground %b, sneaking %b, sprinting %b, flying %b,"
                        + " swimming %b, walk speed %.3f, gravity %b, velocity %s, fall distance %.1f,"
                        + " action bar '%s', particles %s",
                player.getName(), location.getX(), location.getY(), location.getZ(), location.getYaw(),
                player.isOnGround(), player.isSneaking(), player.isSprinting(), player.isFlying(),
                player.isSwimming(), player.getWalkSpeed(), player.hasGravity(), player.getVelocity(),
                player.getFallDistance(), player.getActionBar(), world.particles));
    }

    public void schedule(BukkitRunnable runnable, long delay, long period) {
        tasks.add(new Task(runnable, Math.max(1, period), currentTick + Math.max(1, delay)));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        // A plain map lookup, so names must match in case; Bukkit's getPlayerExact ignores case.
        return players.get(name);
    }

    /**
     * A node set for the player wins; else plugin.yml's default for it; a node that plugin.yml lacks
     * is for ops alone.
     */
    @SuppressWarnings("unchecked")
    public boolean hasDefaultPermission(String node, boolean op) {
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.get("permissions");
        Map<String, Object> permission = permissions.get(node);
        return switch (String.valueOf(permission == null ? "op" : permission.get("default"))) {
            case "true" -> true;
            case "op" -> op;
            case "not op" -> !op;
            default -> false;
        };
    }

    public void print(String line) {
        out.println(line);
    }
}
