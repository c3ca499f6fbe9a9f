package net.sytevio.plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Detects main-thread freezes from the outside.
 *
 * <p>A one-tick task stamps a heartbeat; a daemon watchdog notices when the heartbeat goes stale
 * and, while it stays stale, samples the main thread's stack. Once the heartbeat resumes, the
 * freeze is recorded with the plugin and frame seen most often in the samples.
 */
final class LagSpikeCatcher {

    /** A tick running past this is no longer jitter: it is a player-visible freeze. */
    private static final long THRESHOLD_NANOS = 250_000_000L;
    /**
     * Only the 30 newest spikes are kept.
     */
    private static final int KEEP = 30;
    /**
     * The system property sytevio.spikes.always=true records freezes even when nobody is online.
     */
    private static final boolean ALWAYS = Boolean.getBoolean("sytevio.spikes.always");

    private final JavaPlugin plugin;
    private final Thread mainThread;
    private final PluginIndex index;
    private final BooleanSupplier paused;

    private final Deque<JsonObject> spikes = new ArrayDeque<>();

    /**
     * Written by the main-thread task and read by the watchdog, so it must stay volatile. It
     * starts at construction time, so the first check is not stale.
     */
    private volatile long lastBeat = System.nanoTime();
    private volatile boolean running = true;

    private BukkitTask beat;
    private Thread watchdog;

    // No freezes are recorded during the first two minutes.
    private final long armedAt = System.nanoTime() + 120_000_000_000L;

    LagSpikeCatcher(JavaPlugin plugin, Thread mainThread, PluginIndex index, BooleanSupplier paused) {
        this.plugin = plugin;
        this.mainThread = mainThread;
        this.index = index;
        this.paused = paused;
    }

    void start() {
        // 1-tick repeating task: if it stops running, the heartbeat goes stale.
        beat = Bukkit.getScheduler().runTaskTimer(plugin, () -> lastBeat = System.nanoTime(), 1L, 1L);

        watchdog = new Thread(this::watch, "Sytevio-Watchdog");
        // As a daemon, the watchdog never keeps the JVM alive at shutdown.
        watchdog.setDaemon(true);
        watchdog.start();
    }

    void stop() {
        running = false;
        if (beat != null) { beat.cancel(); }
        // The interrupt ends the current sleep, and watch() then returns.
        if (watchdog != null) { watchdog.interrupt(); }
    }

    private void watch() {
        boolean frozen = false;
        long frozenSince = 0;
        Map<String, Integer> samples = new HashMap<>();
        Map<String, Integer> tops = new HashMap<>();
        int taken = 0;
        while (running) {
            try {
                // Sampling is denser during a freeze (40 ms) than between checks (60 ms). A stall
                // is noticed about 250–310 ms after the last beat.
                Thread.sleep(frozen ? 40 : 60);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.nanoTime();
            // lastBeat is read once, so the age and the later comparisons use the same beat.
            long last = lastBeat;
            long age = now - last;

            if (age >= THRESHOLD_NANOS && now > armedAt && !paused.getAsBoolean()
                    && (ALWAYS || !Bukkit.getOnlinePlayers().isEmpty())) {
                if (!frozen) {
                    frozen = true;
                    // Duration is measured from the last beat before the freeze to the first beat
                    // after it.
                    frozenSince = last;
                    samples.clear();
                    tops.clear();
                    taken = 0;
                }
                // Sample the main thread's current stack from this thread.
                StackTraceElement[] stack = mainThread.getStackTrace();
                String culprit = null;
                String top = null;
                // Frames run innermost first, so the culprit is the innermost plugin-owned frame.
                // The "where" frame is the innermost frame that is not parking.
                for (StackTraceElement f : stack) {
                    String p = index.ownerOf(f.getClassName());
                    if (p != null && culprit == null) { culprit = p; }
                    if (top == null && !isParking(f)) { top = shortFrame(f); }
                }
                taken++;
                if (culprit != null) { samples.merge(culprit, 1, Integer::sum); }
                if (top != null) { tops.merge(top, 1, Integer::sum); }
            } else if (frozen && last > frozenSince) {
                frozen = false;
                long millis = (last - frozenSince) / 1_000_000;
                if (millis >= 250 && taken > 0) {
                    record(millis, taken, samples, tops);
                }
            } else if (frozen && age < THRESHOLD_NANOS) {
                frozen = false; // the heartbeat is fresh again: drop the freeze without recording it
            }
        }
    }

    /**
     * Parking frames only show that the thread is waiting. Skipping them lets "where" name the
     * caller that waited.
     */
    private static boolean isParking(StackTraceElement f) {
        String owner = f.getClassName();
        return owner.startsWith("jdk.internal.misc.Unsafe") || owner.equals("java.util.concurrent.locks.LockSupport");
    }

    private static String shortFrame(StackTraceElement f) {
        String cls = f.getClassName();
        int dot = cls.lastIndexOf('.');
        return (dot >= 0 ? cls.substring(dot + 1) : cls) + "." + f.getMethodName();
    }

    private void record(long millis, int taken, Map<String, Integer> samples, Map<String, Integer> tops) {
        // With 10 samples, 3 hits (9 < 10) name no culprit, while 4 hits (12 ≥ 10) do. Ties pick
        // an arbitrary plugin.
        String likely = samples.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
        // A culprit needs at least a third of the samples; otherwise none is named.
        if (likely != null && samples.get(likely) * 3 < taken) { likely = null; }
        String where = tops.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);

        JsonObject spike = new JsonObject();
        spike.addProperty("at", Instant.now().toString());
        spike.addProperty("ms", millis);
        if (likely != null) { spike.addProperty("culprit", likely); }
        if (where != null) { spike.addProperty("where", where.length() > 150 ? where.substring(0, 150) : where); }
        spike.addProperty("samples", taken);

        // record() runs on the watchdog thread while recent() and describe() run elsewhere. Every
        // access to the deque goes through this lock.
        synchronized (spikes) {
            spikes.addFirst(spike);
            while (spikes.size() > KEEP) { spikes.removeLast(); }
        }
        plugin.getLogger().info("Server froze for " + millis + " ms"
                + (likely != null ? " (mostly " + likely + ")" : "")
                + (where != null ? " at " + where : "") + ".");
    }

    JsonArray recent() {
        JsonArray out = new JsonArray();
        synchronized (spikes) {
            // Copies are returned, so callers cannot alter the stored spikes.
            for (JsonObject s : spikes) { out.add(s.deepCopy()); }
        }
        return out;
    }

    /**
     * Newest first, at most limit lines. A limit of 0 or less gives an empty list.
     */
    List<String> describe(int limit) {
        List<String> out = new ArrayList<>();
        synchronized (spikes) {
            int n = 0;
            for (JsonObject s : spikes) {
                if (n++ >= limit) { break; }
                out.add(s.get("at").getAsString() + "  " + s.get("ms").getAsLong() + " ms"
                        + (s.has("culprit") ? "  " + s.get("culprit").getAsString() : "")
                        + (s.has("where") ? "  " + s.get("where").getAsString() : ""));
            }
        }
        return out;
    }
}
