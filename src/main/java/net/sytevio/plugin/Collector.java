/*
 * Builds the JSON reports this plugin sends out: liveStats gathers per-world entity and tile
 * counts, server, disk and ping figures, the lag spikes it is given, security facts and player
 * stats, and snapshot gathers config file texts, a log tail, the plugin list and JVM flags with
 * secret-looking values masked. World sizes on disk are never walked during liveStats; they come
 * from a cache that only refreshSizes (via refreshSlowFacts) rebuilds, so sizeMb and serverMb are
 * absent until that has run. The tile-entity walk shares one 250 ms deadline across all worlds of
 * a pulse. startedAt is fixed at construction and uncleanPrevious is whatever markStartup last
 * set.
 */
package net.sytevio.plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * The context that rides along on every pulse. Per-chunk work runs inside a time budget;
 * world sizes on disk are cached and refreshed slowly.
 */
final class Collector {

    // A secret-looking key on its own line: group 1 is the key plus separator, group 2 the value.
    private static final Pattern SECRET_LINE =
            Pattern.compile("^(\\s*(?:-\\s*)?[\\w.\\-]*(?:secret|password|passwd|token|api[-_]?key)[\\w.\\-]*\\s*[:=]\\s*)(.+?)\\s*$",
                    Pattern.CASE_INSENSITIVE);
    private static final Pattern IPV4 = Pattern.compile("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b");
    /**
     * In a log line: a secret-looking key with its separator, or a typed login, register or
     * password command; group 1 is kept, the rest of the line is masked.
     */
    private static final Pattern LOG_SECRET =
            Pattern.compile("((?:secret|password|passwd|token|api[-_]?key)[\\w.\\-]*\\s*[:=]\\s*"
                    + "|issued server command: /(?:l|login|reg|register|\\w*pass(?:word)?|sytevio link)\\s+)\\S.*",
                    Pattern.CASE_INSENSITIVE);

    /** Time budget for walking chunk tile entities across all worlds in one pulse. */
    private static final long TILE_BUDGET_NANOS = 250_000_000L;

    /**
     * Amount read from the end of latest.log by snapshot; tail then drops the partial first line,
     * so slightly less text comes back.
     */
    private static final long LOG_TAIL_BYTES = 1_500_000L;

    private final SytevioPlugin plugin;
    /**
     * Reported as pluginVersion by serverInfo.
     */
    private final String version;

    private final SecurityFacts security = new SecurityFacts();
    private final PlayerStats players = new PlayerStats();
    /**
     * Captured when this Collector is constructed, not when the JVM started.
     */
    private final String startedAt = Instant.now().toString();
    private boolean uncleanPrevious = false;

    /**
     * Zero makes the first refreshSizes call always rebuild, since the current time minus zero is
     * far past 30 minutes.
     */
    private long sizeAt = 0;
    /**
     * Starts empty, so until refreshSizes has run no world gets sizeMb and disk gets no serverMb.
     */
    private JsonObject sizeCache = new JsonObject();

    Collector(SytevioPlugin plugin, String version) {
        this.plugin = plugin;
        this.version = version;
    }

    void playerJoined(UUID id) {
        // Hands the current online count to PlayerStats alongside the joining id.
        players.joined(id, Bukkit.getOnlinePlayers().size());
    }

    void markStartup(boolean unclean) { this.uncleanPrevious = unclean; }

    /** Slow facts: on-disk sizes and a per-jar scan. */
    void refreshSlowFacts() {
        // refreshSizes throttles itself, so sizes are rebuilt at most once per 30 minutes however
        // often this is called.
        refreshSizes();
        security.refreshJarRisks();
    }

    JsonObject liveStats(JsonArray lagSpikes) {
        JsonObject o = new JsonObject();
        o.addProperty("collectedAt", Instant.now().toString());

        // One deadline for every world: if the first world's chunks use the whole 250 ms, later
        // worlds break out of their tile loop at once and report tileEntities 0, while their
        // entity counts stay complete.
        long deadline = System.nanoTime() + TILE_BUDGET_NANOS;
        JsonArray worlds = new JsonArray();
        // Only reads the cache; no directory walk happens on this path.
        JsonObject sizes = worldSizes();
        for (World w : Bukkit.getWorlds()) {
            try {
                // A world that throws is left out of the array entirely, not reported with partial
                // fields.
                worlds.add(worldStat(w, deadline, sizes));
            } catch (RuntimeException e) {
                // Skip a world that fails to read rather than failing the whole pulse.
                plugin.getLogger().fine("Could not read world " + w.getName() + ": " + e);
            }
        }
        o.add("worlds", worlds);
        o.add("server", serverInfo());
        JsonObject disk = disk(sizes);
        // disk returns null when total space reads as 0 or the lookup throws, and the key is then
        // omitted.
        if (disk != null) { o.add("disk", disk); }
        JsonObject ping = ping();
        // Omitted when nobody is online or reading pings fails.
        if (ping != null) { o.add("ping", ping); }
        o.add("lagSpikes", lagSpikes);
        try {
            o.add("security", security.mainThreadFacts());
        } catch (RuntimeException e) {
            plugin.getLogger().fine("Could not read security facts: " + e);
        }
        o.add("players", players.toJson(Bukkit.getOnlinePlayers().size()));

        JsonObject startup = new JsonObject();
        startup.addProperty("startedAt", startedAt);
        // Written only when true, so a clean start has no uncleanPrevious key at all.
        if (uncleanPrevious) { startup.addProperty("uncleanPrevious", true); }
        o.add("startup", startup);
        return o;
    }

    private JsonObject worldStat(World w, long deadline, JsonObject sizes) {
        JsonObject ws = new JsonObject();
        ws.addProperty("name", w.getName());
        ws.addProperty("env", w.getEnvironment().name());

        // Fetched once and used both for the count and for the tile walk, so both describe the
        // same set of chunks.
        Chunk[] loaded = w.getLoadedChunks();
        ws.addProperty("loadedChunks", loaded.length);

        Map<String, Integer> entityTypes = new HashMap<>();
        // Value layout is [chunkX, chunkZ, entityCount, tileCount], keyed by the packed chunk
        // coordinates built below.
        Map<Long, int[]> perChunk = new HashMap<>();
        int living = 0, items = 0;
        List<Entity> ents = w.getEntities();
        for (Entity e : ents) {
            entityTypes.merge(e.getType().name(), 1, Integer::sum);
            if (e instanceof LivingEntity && !(e instanceof Player)) { living++; }
            if (e instanceof Item) { items++; }
            // Shifting right by 4 turns a block coordinate into a chunk coordinate; the arithmetic
            // shift floors negatives, so block -1 is chunk -1 and block -17 is chunk -2.
            int cx = e.getLocation().getBlockX() >> 4;
            int cz = e.getLocation().getBlockZ() >> 4;
            // Packs cx into the high 32 bits and cz into the low 32; masking cz stops a negative z
            // from sign-extending over x, e.g. cx=1, cz=-1 gives 0x00000001FFFFFFFF.
            perChunk.computeIfAbsent((((long) cx) << 32) ^ (cz & 0xffffffffL), k -> new int[]{cx, cz, 0, 0})[2]++;
        }
        ws.addProperty("entities", ents.size());
        ws.addProperty("living", living);
        ws.addProperty("items", items);
        ws.addProperty("players", w.getPlayers().size());
        try {
            // Catching Throwable also covers a missing method (an Error), in which case
            // forceLoaded is simply left out.
            ws.addProperty("forceLoaded", w.getForceLoadedChunks().size());
        } catch (Throwable ignored) {
        }

        // Tile entities (chests, hoppers, furnaces, ...), bounded by the per-pulse budget.
        Map<String, Integer> tileTypes = new HashMap<>();
        int tiles = 0;
        for (Chunk c : loaded) {
            // Checked before each chunk, so the chunk in progress always finishes and tileEntities
            // may count only part of the world.
            if (System.nanoTime() > deadline) { break; }
            try {
                BlockState[] tes = c.getTileEntities(false);
                tiles += tes.length;
                for (BlockState te : tes) {
                    tileTypes.merge(te.getType().name(), 1, Integer::sum);
                }
                if (tes.length > 0) {
                    // Same key packing as for entities, so tiles land in the slot of the chunk
                    // their entities were counted in.
                    int[] slot = perChunk.get((((long) c.getX()) << 32) ^ (c.getZ() & 0xffffffffL));
                    if (slot != null) {
                        slot[3] += tes.length;
                    } else {
                        // A chunk with tiles but no entities gets a slot with entity count 0,
                        // which never passes the 20-entity filter below.
                        perChunk.put((((long) c.getX()) << 32) ^ (c.getZ() & 0xffffffffL),
                                new int[]{c.getX(), c.getZ(), 0, tes.length});
                    }
                }
            } catch (Throwable ignored) {
                // Stop walking chunks on any failure.
                break;
            }
        }
        // Holds the tiles counted before any deadline stop or failure; a failure ends the walk
        // only for this world.
        ws.addProperty("tileEntities", tiles);
        ws.add("topEntities", top(entityTypes, 10));
        ws.add("topTiles", top(tileTypes, 10));

        // Heaviest chunks by entity count.
        JsonArray heavy = new JsonArray();
        // Sorts by entity count, keeps the first six, and only then drops those under 20, so 0 to
        // 6 entries result; counts 50, 30, 19 give two entries.
        perChunk.values().stream()
                .sorted(Comparator.comparingInt((int[] a) -> a[2]).reversed())
                .limit(6)
                .filter(a -> a[2] >= 20)
                .forEach(a -> {
                    JsonObject h = new JsonObject();
                    h.addProperty("x", a[0]);
                    h.addProperty("z", a[1]);
                    h.addProperty("entities", a[2]);
                    h.addProperty("tiles", a[3]);
                    heavy.add(h);
                });
        ws.add("heaviestChunks", heavy);
        // Only set when the cache holds an entry under this world's name.
        if (sizes.has(w.getName())) { ws.addProperty("sizeMb", sizes.get(w.getName()).getAsLong()); }
        return ws;
    }

    /**
     * Highest counts first, at most limit entries; equal counts come out in no defined order
     * because the map is a HashMap.
     */
    private static JsonArray top(Map<String, Integer> counts, int limit) {
        JsonArray a = new JsonArray();
        counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(limit)
                .forEach(e -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("type", e.getKey());
                    o.addProperty("count", e.getValue());
                    a.add(o);
                });
        return a;
    }

    private JsonObject serverInfo() {
        JsonObject s = new JsonObject();
        s.addProperty("software", Bukkit.getName());
        // Trimmed to its first 150 characters.
        s.addProperty("version", Bukkit.getVersion().length() > 150 ? Bukkit.getVersion().substring(0, 150) : Bukkit.getVersion());
        try {
            // Left out when this method is unavailable on the running server API.
            s.addProperty("mcVersion", Bukkit.getMinecraftVersion());
        } catch (Throwable ignored) {
        }
        s.addProperty("onlineMode", Bukkit.getOnlineMode());
        s.addProperty("maxPlayers", Bukkit.getMaxPlayers());
        s.addProperty("viewDistance", Bukkit.getViewDistance());
        try {
            s.addProperty("simulationDistance", Bukkit.getSimulationDistance());
        } catch (Throwable ignored) {
        }
        // JVM uptime in fractional minutes: 90,000 ms gives 1.5.
        s.addProperty("uptimeMin", ManagementFactory.getRuntimeMXBean().getUptime() / 60000.0);
        s.addProperty("javaVersion", System.getProperty("java.version", ""));
        s.addProperty("javaVendor", System.getProperty("java.vendor", ""));
        s.addProperty("os", System.getProperty("os.name", ""));
        s.addProperty("cpuCores", Runtime.getRuntime().availableProcessors());
        s.addProperty("pluginCount", Bukkit.getPluginManager().getPlugins().length);
        s.addProperty("pluginVersion", version);
        s.addProperty("folia", StressTest.isFolia());
        return s;
    }

    private JsonObject disk(JsonObject sizes) {
        try {
            File root = Bukkit.getWorldContainer().getAbsoluteFile();
            JsonObject d = new JsonObject();
            // Integer division truncates to whole MiB.
            d.addProperty("freeMb", root.getUsableSpace() / (1024 * 1024));
            d.addProperty("totalMb", root.getTotalSpace() / (1024 * 1024));
            if (sizes.has("_server")) { d.addProperty("serverMb", sizes.get("_server").getAsLong()); }
            // getTotalSpace returns 0 when the size can't be determined, and the whole disk object
            // is then dropped.
            return d.get("totalMb").getAsLong() > 0 ? d : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private JsonObject ping() {
        try {
            Collection<? extends Player> online = Bukkit.getOnlinePlayers();
            if (online.isEmpty()) { return null; }
            long sum = 0, max = 0;
            int over200 = 0;
            for (Player p : online) {
                // If getPing is unavailable or throws, the catch below drops the whole ping
                // object.
                int ms = p.getPing();
                sum += ms;
                max = Math.max(max, ms);
                if (ms > 200) { over200++; }
            }
            JsonObject p = new JsonObject();
            // Pings 40, 60 and 260 give avg 120.0, max 260 and over200 1.
            p.addProperty("avg", (double) sum / online.size());
            p.addProperty("max", max);
            p.addProperty("over200", over200);
            p.addProperty("players", online.size());
            return p;
        } catch (Throwable e) {
            return null;
        }
    }

    private JsonObject worldSizes() { return sizeCache; }

    /** Rebuild the world-size cache, at most once every 30 minutes. */
    void refreshSizes() {
        // 30 * 60 * 1000 is 1,800,000 ms.
        if (System.currentTimeMillis() - sizeAt < 30 * 60 * 1000L) { return; }
        JsonObject o = new JsonObject();
        // If one world throws, the loop stops and the partial object still replaces the cache and
        // sizeAt is stamped, so later worlds and _server stay missing until the next 30-minute
        // window.
        try {
            for (World w : Bukkit.getWorlds()) {
                // Bytes to whole MiB, truncated.
                o.addProperty(w.getName(), dirSize(w.getWorldFolder().toPath()) / (1024 * 1024));
            }
            o.addProperty("_server", dirSize(Bukkit.getWorldContainer().toPath().toAbsolutePath()) / (1024 * 1024));
        } catch (RuntimeException ignored) {
        }
        sizeCache = o;
        sizeAt = System.currentTimeMillis();
    }

    private static long dirSize(Path root) {
        // try-with-resources closes the directory handles Files.walk holds open.
        try (Stream<Path> paths = Files.walk(root)) {
            return paths.filter(Files::isRegularFile)
                    .mapToLong((Path p) -> {
                        try {
                            // A file that can't be sized counts as 0 instead of aborting the sum;
                            // a failure of the walk itself makes the total 0.
                            return Files.size(p);
                        } catch (IOException e) {
                            return 0;
                        }
                    })
                    .sum();
        } catch (IOException | RuntimeException ignored) {
            return 0;
        }
    }

    /** Server config files, the plugin list and JVM flags, with secrets masked. */
    JsonObject snapshot() {
        // Every config and log path below resolves against the world container.
        Path root = Bukkit.getWorldContainer().toPath();
        JsonObject files = new JsonObject();
        // readText returns null for a missing, oversized or unreadable file, and put then skips
        // the key.
        put(files, "serverProperties", readText(root.resolve("server.properties"), 100_000), true);
        put(files, "bukkitYml", readText(root.resolve("bukkit.yml"), 300_000), true);
        put(files, "spigotYml", readText(root.resolve("spigot.yml"), 300_000), true);
        String paperWorld = readText(root.resolve("config").resolve("paper-world-defaults.yml"), 300_000);
        // Falls back to paper.yml when config/paper-world-defaults.yml is absent.
        put(files, "paperWorldYml", paperWorld != null ? paperWorld : readText(root.resolve("paper.yml"), 300_000), true);
        put(files, "paperGlobalYml", readText(root.resolve("config").resolve("paper-global.yml"), 300_000), true);
        // Log sharing is on unless turned off. Secret values and typed passwords are masked, and
        // so is IPv4-shaped text.
        if (plugin.getConfig().getBoolean("share-log", true)) {
            String log = tail(root.resolve("logs").resolve("latest.log"), LOG_TAIL_BYTES);
            if (log != null) {
                // LOG_SECRET runs first: group 1 is kept and the rest of that line becomes ***, so
                // "/login abc" becomes "/login ***"; without MULTILINE, the trailing ".*" stops at
                // the line end. IPv4 masking then runs on the result.
                files.addProperty("latestLog", IPV4.matcher(LOG_SECRET.matcher(log).replaceAll("$1***")).replaceAll("x.x.x.x"));
            }
        }

        JsonArray plugins = new JsonArray();
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            PluginDescriptionFile pdf = p.getDescription();
            JsonObject pj = new JsonObject();
            pj.addProperty("name", pdf.getName());
            pj.addProperty("version", pdf.getVersion());
            // Left out when the plugin declares no API version.
            if (pdf.getAPIVersion() != null) { pj.addProperty("apiVersion", pdf.getAPIVersion()); }
            pj.addProperty("enabled", p.isEnabled());
            pj.add("depend", array(pdf.getDepend()));
            pj.add("softDepend", array(pdf.getSoftDepend()));
            pj.add("loadBefore", array(pdf.getLoadBefore()));
            try {
                // Looked up reflectively so servers whose PluginDescriptionFile lacks
                // isFoliaSupported just omit the folia key.
                pj.addProperty("folia", ((Boolean) PluginDescriptionFile.class.getMethod("isFoliaSupported").invoke(pdf)).booleanValue());
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
            plugins.add(pj);
        }

        // Mask the value of any flag that looks like it carries a secret; the flag name stays visible.
        JsonArray jvm = new JsonArray();
        for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            // Case-insensitive; the argument is cut after its first '=', so "-Dapi.key=abc"
            // becomes "-Dapi.key=***" and "-Dfoo=a.key=b" becomes "-Dfoo=***".
            jvm.add(a.matches("(?i).*(password|secret|token|key)=.*") ? a.substring(0, a.indexOf('=') + 1) + "***" : a);
        }

        JsonObject snapshot = new JsonObject();
        snapshot.add("files", files);
        snapshot.add("plugins", plugins);
        snapshot.add("jvmArgs", jvm);
        snapshot.addProperty("javaVersion", System.getProperty("java.version", ""));
        return snapshot;
    }

    private static JsonArray array(List<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) { a.add(v); }
        return a;
    }

    private static void put(JsonObject files, String key, String text, boolean redact) {
        // Null means readText found nothing usable, and the key is then absent from files.
        if (text == null) { return; }
        files.addProperty(key, redact ? redact(text) : text);
    }

    /** Mask {@code secret: hunter2} to {@code secret: "*******"}: the shape of the config survives, the secret does not. */
    static String redact(String text) {
        StringBuilder out = new StringBuilder(text.length());
        // The -1 limit keeps trailing empty pieces, and each piece gets '\n' appended, so "a\nb"
        // comes back as "a\nb\n".
        for (String line : text.split("\\r?\\n", -1)) {
            Matcher m = SECRET_LINE.matcher(line);
            if (m.matches()) {
                // Group 2 is lazy with trailing whitespace outside it; one leading and one
                // trailing quote are stripped, so token: "abcd" gives four stars, and the star
                // count is capped at 200.
                String value = m.group(2).replaceAll("^[\"']|[\"']$", "");
                out.append(m.group(1)).append('"').append("*".repeat(Math.min(value.length(), 200))).append('"');
            } else {
                out.append(line);
            }
            out.append('\n');
        }
        return out.toString();
    }

    private static String readText(Path path, int maxChars) {
        try {
            // The byte limit is four times maxChars: for 100_000 characters, files over 400,000
            // bytes are skipped rather than truncated.
            if (!Files.isRegularFile(path) || Files.size(path) > maxChars * 4L) { return null; }
            // Malformed UTF-8 raises an IOException here, which makes the whole file read as null.
            String s = Files.readString(path, StandardCharsets.UTF_8);
            // A file within the byte limit can still exceed maxChars and is cut to that many
            // characters.
            return s.length() > maxChars ? s.substring(0, maxChars) : s;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /** The last {@code maxBytes} of a file. */
    private static String tail(Path path, long maxBytes) {
        try {
            if (!Files.isRegularFile(path)) { return null; }
            try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "r")) {
                long length = raf.length();
                // A 1,600,000-byte file with a 1,500,000-byte limit starts at 100,000 and reads
                // the last 1,500,000 bytes.
                long from = Math.max(0, length - maxBytes);
                raf.seek(from);
                // length - from never exceeds maxBytes, so the int cast holds for the sizes passed
                // here.
                byte[] buf = new byte[(int) (length - from)];
                raf.readFully(buf);
                // Starting mid-file can split a multi-byte character; the decoder substitutes a
                // replacement character, which sits in the first line dropped below.
                String s = new String(buf, StandardCharsets.UTF_8);
                if (from > 0) {
                    // Skip the partial first line so the text starts on a line boundary.
                    int nl = s.indexOf('\n');
                    // With no newline in the tail, the partial text is returned whole.
                    if (nl >= 0) { s = s.substring(nl + 1); }
                }
                return s;
            }
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    static List<String> fileNames() {
        // The files snapshot reads, relative to the world container, without the paper.yml
        // fallback; a new ArrayList is returned so the caller can modify it.
        return new ArrayList<>(List.of("server.properties", "bukkit.yml", "spigot.yml",
                "config/paper-world-defaults.yml", "config/paper-global.yml", "logs/latest.log"));
    }
}
