/*
 * Builds a single-line JSON object of server health on each collectJson call from reflective
 * Bukkit tick readings, the platform OS bean, cgroup or host memory, JVM heap, garbage collectors
 * and the player count. Keys whose source is unavailable are omitted rather than written as null.
 * The only state is the GC baseline, so the GC rate keys appear from the second call on and cover
 * the interval since the previous call.
 */
package net.sytevio.plugin;

import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.bukkit.Bukkit;

/** Builds a JSON snapshot of server and system metrics. */
final class Metrics {
    /**
     * A count of -1 means no baseline has been taken yet, and gc writes no rates until one exists.
     */
    private long lastGcCount = -1, lastGcTime = -1, lastGcAt = 0;

    /** Collects a snapshot and returns it as {@code {"online":true,...}}. */
    String collectJson() {
        StringBuilder b = new StringBuilder("{\"online\":true");
        Double tps = readTps();
        // TPS is clamped into 0..20, so a reading of 20.03 is written as 20.00.
        if (tps != null) b.append(num("tps", Math.min(20, Math.max(0, tps)), 2));
        Double mspt = readMspt();
        if (mspt != null) b.append(num("mspt", Math.max(0, mspt), 2));

        // Process CPU load and memory sizes need the com.sun.management bean; without it the cpu
        // and RAM keys are left out.
        if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean os) {
            double cpu = os.getProcessCpuLoad();
            if (cpu >= 0) b.append(num("cpuPercent", cpu * 100.0, 1));
            long[] mem = readMemoryMb(os);
            if (mem != null) b.append(",\"ramUsedMb\":").append(mem[0]).append(",\"ramTotalMb\":").append(mem[1]);
        }
        Runtime rt = Runtime.getRuntime();
        long heapUsed = (rt.totalMemory() - rt.freeMemory()) / 1048576L;
        b.append(",\"heapUsedMb\":").append(heapUsed)
         .append(",\"heapMaxMb\":").append(rt.maxMemory() / 1048576L);
        gc(b);
        b.append(",\"players\":").append(Bukkit.getOnlinePlayers().size());
        return b.append('}').toString();
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot so the JSON stays parseable; num("tps",
     * 19.987, 2) gives ,"tps":19.99.
     */
    private static String num(String key, double value, int decimals) {
        return ",\"" + key + "\":" + String.format(Locale.ROOT, "%." + decimals + "f", value);
    }

    /** TPS via {@code getTPS()}, falling back to {@code spigot().getTPS()}. Null if unavailable. */
    private Double readTps() {
        try {
            return ((double[]) Bukkit.class.getMethod("getTPS").invoke(null))[0];
        } catch (ReflectiveOperationException | RuntimeException e) {
            try {
                Object spigot = Bukkit.class.getMethod("spigot").invoke(null);
                return ((double[]) spigot.getClass().getMethod("getTPS").invoke(spigot))[0];
            } catch (ReflectiveOperationException | RuntimeException e2) {
                return null;
            }
        }
    }

    /** Average tick time via {@code getAverageTickTime()}. Null if unavailable. */
    private Double readMspt() {
        try {
            return ((Number) Bukkit.class.getMethod("getAverageTickTime").invoke(null)).doubleValue();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** {@code [usedMb, totalMb]}: container memory limit from cgroups, host memory as a fallback. */
    private long[] readMemoryMb(OperatingSystemMXBean os) {
        try {
            Path max = Path.of("/sys/fs/cgroup/memory.max");
            Path cur = Path.of("/sys/fs/cgroup/memory.current");
            // These are cgroup v2 files; a limit of "max" means unlimited, so the host figures are
            // used instead.
            if (Files.exists(max) && Files.exists(cur)) {
                String limit = Files.readString(max).trim();
                if (!limit.equals("max")) {
                    long limitMb = Long.parseLong(limit) / 1048576L;
                    long usedMb = Long.parseLong(Files.readString(cur).trim()) / 1048576L;
                    // Usage is capped at the limit so used never exceeds total; a limit under one
                    // MiB truncates to zero and falls through to the host figures.
                    if (limitMb > 0) return new long[]{Math.min(usedMb, limitMb), limitMb};
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        long totalMb = os.getTotalMemorySize() / 1048576L;
        long freeMb = os.getFreeMemorySize() / 1048576L;
        return totalMb > 0 ? new long[]{totalMb - freeMb, totalMb} : null;
    }

    // GC pause rate and average pause length since the previous call.
    private void gc(StringBuilder b) {
        long count = 0, time = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // Negative values mean the collector reports nothing, so they are skipped rather than
            // lowering the sums.
            if (gc.getCollectionCount() > 0) count += gc.getCollectionCount();
            if (gc.getCollectionTime() > 0) time += gc.getCollectionTime();
        }
        long now = System.currentTimeMillis();
        // Needs a prior baseline and a clock that moved forward, which also rules out dividing by
        // zero elapsed time.
        if (lastGcCount >= 0 && now > lastGcAt) {
            long dCount = count - lastGcCount, dTime = time - lastGcTime;
            // Six new pauses over 120000 ms give 6 / 2.0 = 3.0 per minute; 90 ms of added pause
            // time makes the average 15.0 ms, and no new pauses give 0.0.
            b.append(num("gcPausesPerMin", dCount / ((now - lastGcAt) / 60000.0), 1))
             .append(num("gcPauseMs", dCount > 0 ? (double) dTime / dCount : 0.0, 1));
        }
        lastGcCount = count;
        lastGcTime = time;
        lastGcAt = now;
    }
}
