// Stand-in for a Bukkit/Paper server (not a game server): it makes a flat world, loads
// plugins/*.jar, enables them on its main thread "Server thread", ticks 20 times a second (due
// tasks, entity ages, tick times) and runs the console lines typed on its standard input.
package net.sytevio.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StubServer {
    public static final String NAME = "StubServer";
    public static final String VERSION = "1.0";
    public static final String MC_VERSION = "1.21.4";
    private static final long TICK_NANOS = 50_000_000L;

    private static volatile StubServer current;

    private final Path folder;
    private final Properties properties = new Properties();
    private final List<StubWorld> worlds = new CopyOnWriteArrayList<>();
    private final List<StubEntity.Human> players = new CopyOnWriteArrayList<>();
    private final Set<String> operators = ConcurrentHashMap.newKeySet();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final CountDownLatch enabled = new CountDownLatch(1);
    private final PrintWriter log;
    private final long[] tickTimes = new long[100];
    private final long[] tickStarts = new long[20 * 60 * 15];
    private long ticks;
    private volatile boolean running = true;
    private Thread mainThread;

    public final PluginManager pluginManager = new PluginManager();
    public final BukkitScheduler scheduler = new BukkitScheduler();
    public final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) { console(message); }

        @Override
        public String getName() { return "CONSOLE"; }
    };

    /** A server in this folder: server.properties read, logs/latest.log begun, the world "world" made. */
    public StubServer(Path folder) throws IOException {
        this.folder = folder.toAbsolutePath();
        Path props = this.folder.resolve("server.properties");
        if (Files.isRegularFile(props)) {
            try (InputStream in = Files.newInputStream(props)) { properties.load(in); }
        }
        Files.createDirectories(this.folder.resolve("logs"));
        log = new PrintWriter(Files.newBufferedWriter(this.folder.resolve("logs/latest.log"), StandardCharsets.UTF_8));
        current = this;
        worlds.add(new StubWorld(this, "world", this.folder.resolve("world").toFile()));
    }

    public static StubServer current() { return current; }

    /** Runs in the current folder: loads plugins/*.jar, takes console lines from stdin (its end is "stop"). */
    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(Path.of(""));
        server.loadPluginJars();
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) { server.dispatch(line); }
            } catch (IOException ignored) {
            }
            server.dispatch("stop");
        }, "Console input");
        input.setDaemon(true);
        input.start();
        Thread.currentThread().setName("Server thread");
        server.run();
        System.exit(0);
    }

    /** Loads each plugins/*.jar in its own class loader, from the plugin.yml in it. */
    public void loadPluginJars() throws IOException {
        Path dir = folder.resolve("plugins");
        if (!Files.isDirectory(dir)) { return; }
        try (Stream<Path> jars = Files.list(dir)) {
            // Plugins load, and later enable, in file-name order only, with no regard to depend,
            // softdepend or loadbefore in plugin.yml, which Bukkit uses to order them.
            for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, StubServer.class.getClassLoader());
                URL yml = loader.findResource("plugin.yml");
                if (yml == null) {
                    console("Skipped " + jar.getFileName() + ": it has no plugin.yml");
                } else {
                    loadPlugin(yml, loader);
                }
            }
        }
    }

    /** Makes the plugin that this plugin.yml names, with classes from this loader. */
    public JavaPlugin loadPlugin(URL pluginYml, ClassLoader loader) {
        try (InputStream in = pluginYml.openStream()) {
            PluginDescriptionFile d = new PluginDescriptionFile(new Yaml().load(in));
            JavaPlugin plugin = (JavaPlugin) Class.forName(d.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(d, folder.resolve("plugins").resolve(d.getName()).toFile(), logger(d.getName()));
            plugins.add(plugin);
            pluginManager.addPlugin(plugin);
            return plugin;
        } catch (IOException | ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Could not load " + pluginYml + ": " + e, e);
        }
    }

    private Logger logger(String name) {
        Logger logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        for (Handler h : logger.getHandlers()) { logger.removeHandler(h); }
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (isLoggable(r)) { console(r.getLevel(), "[" + name + "] " + r.getMessage()); }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** For tests: runs the server on a new main thread and returns once its plugins are enabled. */
    public void start() throws InterruptedException {
        new Thread(this::run, "Server thread").start();
        enabled.await();
    }

    /** For tests: "stop", then waits for the main thread to end. */
    public void stop() throws InterruptedException {
        dispatch("stop");
        mainThread.join();
    }

    /** A console line; it runs on the main thread at the next tick. */
    public void dispatch(String line) { lines.add(line); }

    /** The main thread: enable, tick until "stop", then disable, save and close the log. */
    public void run() {
        mainThread = Thread.currentThread();
        for (JavaPlugin p : plugins) { enable(p, true); }
        console("Done! " + plugins.size() + " plugin(s) enabled. Type join, quit, spawn, block, op, freeze, stop or a plugin's command.");
        enabled.countDown();
        long next = System.nanoTime();
        while (running) {
            long start = System.nanoTime();
            scheduler.mainThreadHeartbeat();
            for (StubWorld w : worlds) { w.tick(); }
            if (++ticks % 6000 == 0) {
                for (StubWorld w : worlds) { if (w.autoSave) { w.save(); } }
            }
            for (String line; running && (line = lines.poll()) != null; ) { command(line); }
            long end = System.nanoTime();
            synchronized (tickTimes) {
                tickTimes[(int) (ticks % tickTimes.length)] = end - start;
                tickStarts[(int) (ticks % tickStarts.length)] = start;
            }
            next += TICK_NANOS;
            if (next > end) {
                try {
                    TimeUnit.NANOSECONDS.sleep(next - end);
                } catch (InterruptedException e) {
                    running = false;
                }
            } else {
                next = end;
            }
        }
        for (int i = plugins.size() - 1; i >= 0; i--) { enable(plugins.get(i), false); }
        for (StubWorld w : worlds) { w.save(); }
        savePlayers();
        console("Stopped.");
        log.close();
    }

    private void enable(JavaPlugin p, boolean on) {
        console((on ? "Enabling " : "Disabling ") + p.getName() + " v" + p.getDescription().getVersion());
        try {
            p.setEnabled(on);
        } catch (RuntimeException e) {
            console(Level.SEVERE, "Error while " + (on ? "enabling " : "disabling ") + p.getName() + ": " + e);
        }
        if (!on) { scheduler.cancelTasks(p); }
    }

    private void command(String line) {
        String[] words = line.trim().split("\\s+");
        String[] a = Arrays.copyOfRange(words, 1, words.length);
        try {
            switch (words[0].toLowerCase()) {
                case "" -> { }
                case "stop" -> running = false;
                case "join" -> join(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 0);
                case "quit" -> quit(a[0]);
                case "op" -> {
                    operators.add(a[0]);
                    console("Made " + a[0] + " a server operator");
                }
                case "freeze" -> {
                    Thread.sleep(Long.parseLong(a[0]));
                    console("The main thread was blocked for " + a[0] + " ms");
                }
                case "spawn" -> {
                    EntityType type = EntityType.valueOf(a[0].toUpperCase());
                    if (type == EntityType.PLAYER) { throw new IllegalArgumentException("players come with join"); }
                    int count = Integer.parseInt(a[1]);
                    World w = worlds.get(0);
                    Location at = a.length > 3 ? new Location(w, Double.parseDouble(a[2]), StubWorld.GROUND_Y + 1, Double.parseDouble(a[3]))
                            : w.getSpawnLocation();
                    for (int i = 0; i < count; i++) { w.spawnEntity(at, type); }
                    console("Spawned " + count + " " + type);
                }
                case "block" -> {
                    Material m = Material.valueOf(a[0].toUpperCase());
                    worlds.get(0).getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])).setType(m, true);
                    console("Placed " + m + " at " + a[1] + " " + a[2] + " " + a[3]);
                }
                default -> pluginCommand(words[0].toLowerCase(), a);
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            console("Bad line \"" + line + "\": " + e.getMessage() + ". Usage: join <name> [ping], quit <name>, op <name>,"
                    + " spawn <ENTITY_TYPE> <count> [x z], block <MATERIAL> <x> <y> <z>, freeze <ms>, stop");
        } catch (InterruptedException e) {
            running = false;
        }
    }

    /**
     * Only a name listed exactly under commands in plugin.yml matches, always run as the console,
     * and the plugin's own onCommand is called directly, so aliases, permissions and any executor
     * set on the command are ignored, all of which Bukkit honours.
     */
    private void pluginCommand(String label, String[] args) {
        for (JavaPlugin p : plugins) {
            Map<String, Object> cmd = p.getDescription().getCommands().get(label);
            if (cmd != null && p.isEnabled()) {
                if (!p.onCommand(console, new Command(label), label, args) && cmd.get("usage") != null) {
                    console(String.valueOf(cmd.get("usage")).replace("<command>", label));
                }
                return;
            }
        }
        console("Unknown command \"" + label + "\"");
    }

    private void join(String name, int ping) {
        if (players.stream().anyMatch(p -> p.name.equals(name))) {
            console(name + " is already online");
            return;
        }
        StubEntity.Human p = (StubEntity.Human) StubEntity.create(EntityType.PLAYER);
        p.name = name;
        p.ping = ping;
        p.teleport(worlds.get(0).getSpawnLocation());
        players.add(p);
        console(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    /**
     * No quit event is called here, unlike Bukkit, which calls PlayerQuitEvent when a player
     * leaves.
     */
    private void quit(String name) {
        for (StubEntity.Human p : players) {
            if (p.name.equals(name)) {
                players.remove(p);
                p.remove();
                console(name + " left the game");
            }
        }
    }

    void console(String message) { console(Level.INFO, message); }

    /** A console line on standard output and in logs/latest.log, without § colour codes. */
    synchronized void console(Level level, String message) {
        String line = "[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " " + level + "]: "
                + message.replaceAll("§.", "");
        System.out.println(line);
        log.println(line);
        log.flush();
    }

    /**
     * Returns the live list itself, so a caller can change it, while Bukkit gives an unmodifiable
     * view of the online players.
     */
    public List<StubEntity.Human> getOnlinePlayers() { return players; }

    /**
     * Operators live only in memory, added with the op console line, and are gone after a restart,
     * while the real server reads and keeps them in ops.json.
     */
    public Set<OfflinePlayer> getOperators() {
        return operators.stream().map(n -> (OfflinePlayer) () -> n).collect(Collectors.toSet());
    }

    public boolean hasWhitelist() { return Boolean.parseBoolean(properties.getProperty("white-list", "false")); }

    public boolean getOnlineMode() { return Boolean.parseBoolean(properties.getProperty("online-mode", "true")); }

    public int getMaxPlayers() { return Integer.parseInt(properties.getProperty("max-players", "20")); }

    public int getViewDistance() { return Integer.parseInt(properties.getProperty("view-distance", "10")); }

    public int getSimulationDistance() { return Integer.parseInt(properties.getProperty("simulation-distance", "10")); }

    public List<World> getWorlds() { return List.copyOf(worlds); }

    public World getWorld(String name) {
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    /** A new flat world in its own folder; the one of that name when it is loaded. */
    public World createWorld(WorldCreator creator) {
        World w = getWorld(creator.name());
        if (w != null) { return w; }
        // Each world made here is the same flat ground whatever the creator asks for, unlike
        // Bukkit, which generates it from the creator's settings.
        StubWorld made = new StubWorld(this, creator.name(), folder.resolve(creator.name()).toFile());
        worlds.add(made);
        return made;
    }

    /** Refused for the first world and for a world with players in it. */
    public boolean unloadWorld(World world, boolean save) {
        if (world == worlds.get(0) || !world.getPlayers().isEmpty()) { return false; }
        if (save) { world.save(); }
        return worlds.remove(world);
    }

    public File getWorldContainer() { return folder.toFile(); }

    /** Writes each online player's place to world/playerdata/NAME.txt. */
    public void savePlayers() {
        try {
            Path dir = worlds.get(0).getWorldFolder().toPath().resolve("playerdata");
            Files.createDirectories(dir);
            for (StubEntity.Human p : players) {
                // One plain text line per player in a file named after the player, while the real
                // server saves player data as NBT files named by UUID.
                Files.writeString(dir.resolve(p.name + ".txt"), p.world.getName() + " " + p.x + " " + p.y + " " + p.z + "\n");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int broadcastMessage(String message) {
        for (StubEntity.Human p : players) { p.sendMessage(message); }
        console(message);
        return players.size();
    }

    public double[] getTPS() {
        return new double[]{tps(60), tps(300), tps(900)};
    }

    /** Ticks started in the last seconds, per second of the time they span; at most 20. */
    private double tps(int seconds) {
        synchronized (tickTimes) {
            long last = tickStarts[(int) (ticks % tickStarts.length)];
            long first = last;
            int n = 0;
            for (long t : tickStarts) {
                if (t != 0 && last - t <= seconds * 1_000_000_000L) {
                    n++;
                    first = Math.min(first, t);
                }
            }
            return n < 2 ? 20.0 : Math.min(20.0, (n - 1) * 1e9 / (last - first));
        }
    }

    public double getAverageTickTime() {
        long[] times = getTickTimes();
        return Arrays.stream(times).filter(t -> t > 0).average().orElse(0) / 1e6;
    }

    public long[] getTickTimes() {
        synchronized (tickTimes) { return tickTimes.clone(); }
    }
}
