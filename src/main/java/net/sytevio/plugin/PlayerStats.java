/*
 * Keeps timestamped joins and online-count samples in two queues, drops entries older than a day
 * on each write, and reports the peak, join count and distinct joining players over that window.
 * The non-private methods synchronize on the instance so callers on different threads can share
 * it.
 */
package net.sytevio.plugin;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Rolling 24h window of joins and online-count samples. */
final class PlayerStats {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private record Join(long at, UUID id) {}

    private record Sample(long at, int online) {}

    private final Deque<Join> joins = new ArrayDeque<>();
    private final Deque<Sample> samples = new ArrayDeque<>();

    synchronized void joined(UUID id, int onlineNow) {
        long now = System.currentTimeMillis();
        joins.addLast(new Join(now, id));
        samples.addLast(new Sample(now, onlineNow)); // a join is also a peak opportunity
        prune(now);
    }

    synchronized void sample(int onlineNow) {
        long now = System.currentTimeMillis();
        samples.addLast(new Sample(now, onlineNow));
        prune(now);
    }

    /**
     * Entries are appended with the current time, so pruning stops at the first recent entry at
     * the front; samples are also capped at 5000, dropping the oldest.
     */
    private void prune(long now) {
        while (!joins.isEmpty() && now - joins.peekFirst().at() > DAY_MS) joins.removeFirst();
        while (!samples.isEmpty() && now - samples.peekFirst().at() > DAY_MS) samples.removeFirst();
        while (samples.size() > 5000) samples.removeFirst();
    }

    synchronized JsonObject toJson(int online) {
        // Recording the current count first means the reported peak is never below the current
        // online value.
        sample(online);
        Set<UUID> unique = new HashSet<>();
        // A player who joined three times adds 3 to joins24h but 1 to unique24h.
        for (Join j : joins) unique.add(j.id());
        int peak = 0;
        for (Sample s : samples) if (s.online() > peak) peak = s.online();
        JsonObject o = new JsonObject();
        o.addProperty("online", online);
        o.addProperty("peak24h", peak);
        o.addProperty("joins24h", joins.size());
        o.addProperty("unique24h", unique.size());
        return o;
    }
}
