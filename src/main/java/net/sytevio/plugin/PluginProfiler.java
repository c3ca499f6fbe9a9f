/*
 * Samples the server's main thread at a jittered rate for a fixed duration on a daemon thread,
 * then charges each sample to the first plugin found in its stack, or counts it as idle or as
 * server work. start() launches run(), which calls sample() once per tick. sample() parses a JMX
 * threadPrint dump and, after any failure, uses getStackTrace for the rest of the run. In advanced
 * mode, non-idle samples also feed the area, hot-method, flame and async tallies, which only the
 * profiler thread touches. On a normal exit or a RuntimeException, run() sets finished and then
 * calls the reporter once with COMPLETED, CANCELED or FAILED.
 */
package net.sytevio.plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.management.ObjectName;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * On-demand sampling profiler.
 *
 * Runs as its own daemon thread and samples the server's main-thread stack
 * through the JMX thread-dump command. Where that command is not usable,
 * it falls back to getStackTrace on the main thread.
 */
final class PluginProfiler {
  /**
   * Used only to reach the plugin logger when the dump command is not usable.
   */
  private final JavaPlugin plugin;
  /**
   * The sampled thread; its name also locates its block inside the text dump.
   */
  private final Thread mainThread;
  /**
   * Maps class names to owning plugin names; run() rebuilds it before the first sample.
   */
  private final PluginIndex index;

  private final String id;
  private final Params params;

  private final Reporter reporter;

  /** Delivers the finished — or failed — measurement back to the caller. */
  interface Reporter {
    /**
     * Status is COMPLETED, CANCELED or FAILED; run() passes a summary only with COMPLETED and an
     * error text only with the other two.
     */
    void report(String status, JsonObject summary, String error);
  }

  /** What one measurement run should look like. */
  record Params(int durationSec, int sampleHz, boolean advanced) {}

  /**
   * Written by cancel() on another thread and read by the sampling loop on each pass, hence
   * volatile; an interrupted sleep also sets it.
   */
  private volatile boolean cancelled = false;
  /**
   * Starts false, so running() is true from construction, even before start(), until run() reaches
   * one of its report calls.
   */
  private volatile boolean finished = false;

  PluginProfiler(
      JavaPlugin plugin,
      PluginIndex index,
      Thread mainThread,
      String id,
      Params params,
      Reporter reporter) {
    this.plugin = plugin;
    this.index = index;
    this.mainThread = mainThread;
    this.id = id;
    this.params = params;
    this.reporter = reporter;
  }

  String id() {
    return id;
  }

  boolean running() {
    return !finished;
  }

  /**
   * Takes effect at the next loop check; a sample already in progress completes first, and then
   * CANCELED is reported with no partial summary.
   */
  void cancel() {
    cancelled = true;
  }

  /**
   * Each call spawns a new sampling thread; as a daemon it does not keep the JVM alive at
   * shutdown.
   */
  void start() {
    Thread thread = new Thread(this::run, "Sytevio-Profiler");
    thread.setDaemon(true);
    thread.start();
  }

  // Advanced-profiling view: a class-level flame graph. It tracks declaring
  // classes + methods (not source lines), so identical calls aggregate into one
  // frame. Built from already-captured stacks — no instrumentation.
  private static final class Flame {
    /**
     * Initial value of the budget array that run() shares across every add, so the cap limits
     * nodes created below the root during the whole run.
     */
    private static final int MAX_NODES = 6000;
    final String name;
    /**
     * Number of samples that passed through this node; the root's value is the number of added
     * samples.
     */
    int value;
    /**
     * Insertion-ordered, and List.sort is stable, so children with equal values keep their
     * first-seen order in toJson.
     */
    final Map<String, Flame> children = new LinkedHashMap<>();

    Flame(String name) {
      this.name = name;
    }

    /**
     * Walks frames root-first and increments every node on the path. Once the budget hits zero, a
     * new frame ends the walk, so a parent's value can exceed the sum of its children's. Example:
     * budget 0, frames [A, B], A present and B not: root and A gain one, B is never created.
     */
    void add(List<String> frames, int[] budget) {
      Flame node = this;
      node.value++;
      for (String f : frames) {
        Flame child = node.children.get(f);
        if (child == null) {
          if (budget[0] <= 0) {
            return;
          } // cap total nodes so the report stays small
          budget[0]--;
          child = new Flame(f);
          node.children.put(f, child);
        }
        child.value++;
        node = child;
      }
    }

    /**
     * Emits name and count, then keeps children with at least minCount samples, the ten largest,
     * and recurses; a node at maxDepth gets no "c" array.
     */
    JsonObject toJson(int depth, int maxDepth, int minCount) {
      JsonObject obj = new JsonObject();
      obj.addProperty("n", name);
      obj.addProperty("v", value);
      if (depth >= maxDepth || children.isEmpty()) {
        return obj;
      }
      List<Flame> kids = new ArrayList<>();
      for (Flame c : children.values()) {
        if (c.value >= minCount) {
          kids.add(c);
        }
      }
      kids.sort(Comparator.comparingInt((Flame f) -> f.value).reversed());
      if (kids.isEmpty()) {
        return obj;
      }
      JsonArray arr = new JsonArray();
      for (int i = 0; i < Math.min(10, kids.size()); i++) {
        arr.add(kids.get(i).toJson(depth + 1, maxDepth, minCount));
      }
      obj.add("c", arr);
      return obj;
    }

    /**
     * Counts the nodes actually emitted, root included, so addAdvanced can test the pruned size.
     */
    static int count(JsonObject node) {
      int n = 1;
      if (node.has("c")) {
        for (var el : node.getAsJsonArray("c")) {
          n += count(el.getAsJsonObject());
        }
      }
      return n;
    }
  }

  // Compact frame label: "SimpleClassName.method".
  private static String shortName(StackTraceElement e) {
    // Only the package is dropped, so "net.x.Foo$Bar" with method tick becomes "Foo$Bar.tick", and
    // equal simple names from different packages share one flame node.
    String cls = e.getClassName();
    int dot = cls.lastIndexOf('.');
    if (dot >= 0) {
      cls = cls.substring(dot + 1);
    }
    return cls + "." + e.getMethodName();
  }

  /**
   * A plain prefix test on the fully qualified name; the hot-method and flame views skip frames
   * that match.
   */
  private static boolean isJdk(String className) {
    return className.startsWith("java.")
        || className.startsWith("javax.")
        || className.startsWith("jdk.")
        || className.startsWith("sun.")
        || className.startsWith("com.sun.");
  }

  // Workload buckets: the first stack frame whose class/method matches a
  // keyword decides the area. For each frame the areas are checked in order.
  private static final String[][] AREAS = {
    {"pathfinding", ".pathfinder.", "pathnavigation", ".navigation.", "pathfinder"},
    {"redstone", "redstone", "neighborupdater", "blockupdate"},
    {"tile-entities", ".blockentity.", "hopper", "tileentity", "randomizablecontainer"},
    {
      "chunks",
      ".chunk.",
      "chunkmap",
      "chunkholder",
      "chunkgenerator",
      ".levelgen.",
      "chunksource",
      "worldgen",
      "anvil",
      "regionfile"
    },
    {"entities", ".world.entity.", "entitytick", "serverentity", "craftbukkit.entity", "mob.", "ai.goal"},
    {"network", ".network.", "packetlistener", "serverconnection", "serverlogin", "serverconfiguration"},
    {"commands", ".commands.", "commanddispatcher", "dispatchcommand"},
    {"scheduler", "craftscheduler", "crafttask", "bukkitscheduler", "foliascheduler"},
    {"events", "simplepluginmanager", "callevent", "registeredlistener", "eventexecutor", "fireevent"},
    {"world", "serverlevel", "savealllevel", "saveall", "levelstorage", "levelsave"}
  };

  /**
   * Frames are scanned top-first, so the innermost frame with any keyword decides; within one
   * frame the AREAS order breaks ties. Example: "...redstone.NeighborUpdater.tick", lowercased,
   * contains "redstone" and yields "redstone". With no match the result is "other".
   */
  private static String areaOf(StackTraceElement[] stack) {
    for (var frame : stack) {
      String sig = (frame.getClassName() + "." + frame.getMethodName()).toLowerCase();
      for (String[] area : AREAS) {
        // Index 0 holds the bucket label, so keyword matching starts at 1; keywords are lowercase
        // because sig is lowercased.
        for (int i = 1; i < area.length; i++) {
          if (sig.contains(area[i])) {
            return area[0];
          }
        }
      }
    }
    return "other";
  }

  // --- sampler ---

  /**
   * Advanced-mode tallies, filled from non-idle main-thread samples. The flame
   * graph is built from the same stacks — dump + dump-parsing only, no
   * instrumentation.
   */
  private final Map<String, Integer> areaCounts = new HashMap<>();

  /**
   * Keyed by the full class.method of the first non-JDK frame; hotOwner keeps the first owner seen
   * for a key and has no entry for server code.
   */
  private final Map<String, Integer> hotCounts = new HashMap<>();
  private final Map<String, String> hotOwner = new HashMap<>();
  /**
   * Per-owner sums of runnable worker threads over samples; dividing by the sample count gives an
   * average thread count.
   */
  private final Map<String, Integer> asyncCounts = new HashMap<>();
  private final Flame flame = new Flame("main thread");
  /**
   * Non-idle advanced samples; the denominator for area and hot-method percentages.
   */
  private int busy = 0;

  /** One sample of the server: the main thread plus async worker owners. */
  private record Sample(StackTraceElement[] main, Map<String, Integer> async) {}

  /**
   * Latches true on the first failure and is never reset during a run.
   */
  private boolean dumpFailed = false;

  /**
   * Captures the main thread — via a JMX thread dump when available, via
   * getStackTrace as a fallback — plus, in advanced mode, the plugin owners of
   * every runnable worker thread in the same dump.
   */
  private Sample sample() {
    if (dumpFailed) {
      return new Sample(mainThread.getStackTrace(), Map.of());
    }
    try {
      var server = ManagementFactory.getPlatformMBeanServer();
      var name = new ObjectName("com.sun.management:type=DiagnosticCommand");
      // threadPrint takes a single String[] argument; the signature array must name that type for
      // the MBean server to resolve the operation.
      String dump =
          String.valueOf(
              server.invoke(
                  name,
                  "threadPrint",
                  new Object[] {new String[0]},
                  new String[] {String[].class.getName()}));
      // Thread headers in the dump begin with the quoted thread name, and indexOf takes the first
      // match.
      String marker = "\"" + mainThread.getName() + "\"";
      int start = dump.indexOf(marker);
      if (start < 0) {
        throw new IllegalStateException("main thread not in dump");
      }
      // Thread blocks are separated by a blank line; without one, the block runs to the end of the
      // dump.
      int end = dump.indexOf("\n\n", start);
      String block = end < 0 ? dump.substring(start) : dump.substring(start, end);
      StackTraceElement[] frames = parseFrames(block);
      Map<String, Integer> async =
          params.advanced() ? asyncOwners(dump, marker) : Map.of();
      return new Sample(frames, async);
    } catch (Exception | LinkageError e) {
      // Any failure switches to getStackTrace for the rest of the run.
      dumpFailed = true;
      plugin
          .getLogger()
          .fine("Thread dump command not usable, using stack traces: " + e);
      return new Sample(mainThread.getStackTrace(), Map.of());
    }
  }

  /** Parses the "at pkg.Class.method(Source:line)" lines out of a dump block. */
  private static StackTraceElement[] parseFrames(String block) {
    // Example: "at java.base/java.lang.Thread.sleep(Native Method)" loses "at ", the parenthesised
    // part and the module prefix, leaving class "java.lang.Thread" and method "sleep". Lines such
    // as "- locked" are skipped, and file and line are left empty.
    List<StackTraceElement> out = new ArrayList<>();
    for (String line : block.split("\\R")) {
      String trimmed = line.trim();
      if (!trimmed.startsWith("at ")) {
        continue;
      }
      int paren = trimmed.indexOf('(');
      String sig = trimmed.substring(3, paren < 0 ? trimmed.length() : paren);
      int slash = sig.indexOf('/'); // strip module prefix like java.base/
      if (slash >= 0) {
        sig = sig.substring(slash + 1);
      }
      int dot = sig.lastIndexOf('.');
      // Skips signatures with no class part before the last dot.
      if (dot <= 0) {
        continue;
      }
      out.add(new StackTraceElement(sig.substring(0, dot), sig.substring(dot + 1), null, -1));
    }
    return out.toArray(new StackTraceElement[0]);
  }

  /** Plugin owners of all runnable worker threads in a dump, with counts. */
  private Map<String, Integer> asyncOwners(String dump, String mainMarker) {
    // Visits each thread header, skipping the main thread, threads named from "Sytevio" (the
    // profiler's own) and any block without RUNNABLE state. Each remaining thread is charged once,
    // to the owner of its topmost owned frame.
    Map<String, Integer> owners = new HashMap<>();
    int pos = 0;
    while (true) {
      int start = dump.indexOf("\n\"", pos);
      if (start < 0) {
        break;
      }
      // Steps past the newline so the block starts at the quote, which the startsWith checks need.
      start += 1;
      int end = dump.indexOf("\n\n", start);
      String block = end < 0 ? dump.substring(start) : dump.substring(start, end);
      // With no blank line left, pos moves to the end and the next search ends the loop.
      pos = end < 0 ? dump.length() : end;
      if (block.startsWith(mainMarker) || block.startsWith("\"Sytevio")) {
        continue;
      }
      if (!block.contains("java.lang.Thread.State: RUNNABLE")) {
        continue;
      }
      for (StackTraceElement frame : parseFrames(block)) {
        String owner = index.ownerOf(frame.getClassName());
        if (owner != null) {
          owners.merge(owner, 1, Integer::sum);
          break;
        }
      }
    }
    return owners;
  }

  private void run() {
    try {
      index.rebuild();
      // A rate of zero or less is treated as 1 Hz; 50 Hz gives 20,000,000 ns.
      long intervalNanos = 1_000_000_000L / Math.max(1, params.sampleHz());
      // The long literal makes the product long, so long durations cannot overflow int.
      long deadlineNanos = System.nanoTime() + params.durationSec() * 1_000_000_000L;

      Map<String, Integer> counts = new HashMap<>();
      int samples = 0, otherSamples = 0, sleepSamples = 0;
      // An array so Flame.add can decrement one shared counter across calls.
      int[] budget = {Flame.MAX_NODES}; // flame-graph node cap, shared across samples

      long nextTick = System.nanoTime();
      while (!cancelled && System.nanoTime() < deadlineNanos) {
        Sample s = sample();
        StackTraceElement[] stack = s.main();
        if (stack != null) {
          String owner = null;
          // The topmost plugin-owned frame wins, so a sample with plugin code anywhere in the
          // stack is charged to that plugin before the idle check is made.
          for (StackTraceElement frame : stack) {
            owner = index.ownerOf(frame.getClassName());
            if (owner != null) {
              break;
            }
          }
          samples++;
          boolean idle = false;
          if (owner != null) {
            counts.merge(owner, 1, Integer::sum);
          } else if (isIdle(stack)) {
            sleepSamples++;
            idle = true;
          } else {
            otherSamples++;
          }
          if (params.advanced() && !idle) {
            collectAdvanced(stack, owner, s.async(), budget);
          } else if (params.advanced()) {
            // Workers run on while the main thread idles, and their hits count over all samples.
            s.async().forEach((k, v) -> asyncCounts.merge(k, v, Integer::sum));
          }
        }
        // Advances by a uniform 0.5 to 1.5 intervals, one on average, so samples do not lock onto
        // a fixed phase of periodic work; at 20 ms and a draw of 0.25 the step is 15 ms.
        nextTick += intervalNanos * (0.5 + ThreadLocalRandom.current().nextDouble());
        long sleep = nextTick - System.nanoTime();
        if (sleep > 0) {
          try {
            // Splits the wait into milliseconds plus the nanosecond remainder that Thread.sleep
            // accepts.
            Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
          } catch (InterruptedException e) {
            // Restores the interrupt flag and ends the run as a cancellation.
            Thread.currentThread().interrupt();
            cancelled = true;
          }
        } else {
          // When behind schedule, restarts from now instead of firing a burst of catch-up samples.
          nextTick = System.nanoTime();
        }
      }

      if (cancelled) {
        finished = true;
        reporter.report("CANCELED", null, "Stopped by request.");
        return;
      }

      finished = true;
      reporter.report(
          "COMPLETED", result(counts, samples, sleepSamples, otherSamples), null);
    } catch (RuntimeException e) {
      finished = true;
      // Example error: "The measurement failed: IllegalStateException - reason".
      reporter.report(
          "FAILED",
          null,
          "The measurement failed: "
              + e.getClass().getSimpleName()
              + (e.getMessage() == null ? "" : " - " + e.getMessage()));
    }
  }

  /** Accumulate every advanced-mode view from one non-idle main-thread sample. */
  private void collectAdvanced(
      StackTraceElement[] stack, String owner, Map<String, Integer> async, int[] budget) {
    // Counted on each call, so area and hot-method percentages are shares of busy samples only.
    busy++;
    areaCounts.merge(areaOf(stack), 1, Integer::sum);

    // Hot method: the first non-JDK frame, charged to the plugin that owns it
    // (null for server code).
    for (StackTraceElement frame : stack) {
      if (isJdk(frame.getClassName())) {
        continue;
      }
      String key = frame.getClassName() + "." + frame.getMethodName();
      hotCounts.merge(key, 1, Integer::sum);
      String frameOwner = index.ownerOf(frame.getClassName());
      if (frameOwner != null) {
        hotOwner.putIfAbsent(key, frameOwner);
      }
      break;
    }

    // Flame graph: root-first, skipping JDK frames, capped at 40 frames.
    List<String> frames = new ArrayList<>();
    // Walks from the outermost frame inward and counts only kept frames, so up to 40 non-JDK
    // frames from the root end survive and deeper ones are dropped.
    for (int i = stack.length - 1; i >= 0 && frames.size() < 40; i--) {
      if (!isJdk(stack[i].getClassName())) {
        frames.add(shortName(stack[i]));
      }
    }
    flame.add(frames, budget);

    for (var e : async.entrySet()) {
      asyncCounts.merge(e.getKey(), e.getValue(), Integer::sum);
    }
  }

  /**
   * Judges only the top frame; an empty stack counts as idle, and any LockSupport method
   * qualifies.
   */
  private static boolean isIdle(StackTraceElement[] stack) {
    if (stack.length == 0) {
      return true;
    }
    String cls = stack[0].getClassName();
    String method = stack[0].getMethodName();
    return (cls.equals("java.lang.Thread") && method.startsWith("sleep"))
        || (cls.equals("jdk.internal.misc.Unsafe") && method.startsWith("park"))
        || cls.equals("java.util.concurrent.locks.LockSupport")
        || (cls.equals("java.lang.Object") && method.equals("wait"));
  }

  private JsonObject result(
      Map<String, Integer> counts, int samples, int sleepSamples, int otherSamples) {
    // Stays 20 unless a static getTPS method exists; its first element is clamped to 1–20, so 20
    // TPS gives 50 ms ticks and 10 TPS gives 100 ms.
    double tps = 20.0;
    try {
      tps =
          Math.min(
              20.0,
              Math.max(
                  1.0,
                  ((double[]) Bukkit.class.getMethod("getTPS").invoke(null))[0]));
    } catch (ReflectiveOperationException | RuntimeException ignored) {
      // Keep the 20 TPS assumption on servers without a TPS API.
    }
    double tickMs = 1000.0 / tps;
    // Sums plugin samples only, so sharePct splits plugin time and excludes idle and server
    // samples.
    int total = counts.values().stream().mapToInt(Integer::intValue).sum();

    List<Map.Entry<String, Integer>> ranked = new ArrayList<>(counts.entrySet());
    ranked.sort(Comparator.<Map.Entry<String, Integer>>comparingInt(Map.Entry::getValue).reversed());

    JsonArray plugins = new JsonArray();
    for (var entry : ranked) {
      JsonObject o = new JsonObject();
      o.addProperty("name", entry.getKey());
      o.addProperty("samples", entry.getValue());
      // Example: 50 ms ticks and 30 of 600 samples give 50 × 30 / 600 = 2.5 ms.
      o.addProperty("msPerTick", round(tickMs * entry.getValue() / Math.max(1, samples)));
      o.addProperty("sharePct", round(total == 0 ? 0 : entry.getValue() * 100.0 / total));
      plugins.add(o);
    }

    JsonObject summary = new JsonObject();
    summary.addProperty("durationSec", params.durationSec());
    // Reported as at least 1 even when no sample was taken.
    summary.addProperty("samples", Math.max(1, samples));
    summary.addProperty("sampleHz", params.sampleHz());
    summary.addProperty("tpsAvg", round(tps));
    summary.addProperty("tickBudgetMs", round(tickMs));
    summary.addProperty("serverMsPerTick", round(tickMs * otherSamples / Math.max(1, samples)));
    summary.addProperty("idlePct", round(sleepSamples * 100.0 / Math.max(1, samples)));
    summary.add("plugins", plugins);

    if (params.advanced()) {
      addAdvanced(summary, samples);
    }
    return summary;
  }

  // Adds the advanced-mode sections: areas, hot methods, flame graph and async owners.
  private void addAdvanced(JsonObject summary, int samples) {
    summary.addProperty("advanced", true);
    int n = Math.max(1, busy); // share of *busy* (non-idle) ticks

    JsonArray areas = new JsonArray();
    // Ten named areas plus "other" give at most 11 keys, so the limit of 12 drops none.
    areaCounts.entrySet().stream()
        .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
        .limit(12)
        .forEach(
            e -> {
              JsonObject o = new JsonObject();
              o.addProperty("key", e.getKey());
              o.addProperty("pct", round(e.getValue() * 100.0 / n));
              areas.add(o);
            });
    summary.add("areas", areas);

    JsonArray hot = new JsonArray();
    hotCounts.entrySet().stream()
        .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
        .limit(25)
        .forEach(
            e -> {
              JsonObject o = new JsonObject();
              String owner = hotOwner.get(e.getKey());
              if (owner == null) {
                o.add("plugin", JsonNull.INSTANCE);
              } else {
                o.addProperty("plugin", owner);
              }
              o.addProperty(
                  "frame",
                  e.getKey().length() > 250 ? e.getKey().substring(0, 250) : e.getKey());
              o.addProperty("samples", e.getValue());
              o.addProperty("pct", round(e.getValue() * 100.0 / n));
              hot.add(o);
            });
    summary.add("hotMethods", hot);

    // Flame graph, pruned adaptively: raise the floor sample count until the
    // tree has at most 700 nodes or the floor reaches the root's count.
    int floor = Math.max(1, (int) Math.round(flame.value * 0.004)); // ~0.4% to start
    JsonObject tree = flame.toJson(0, 18, floor);
    while (Flame.count(tree) > 700 && floor < flame.value) {
      floor = Math.max(floor + 1, (int) (floor * 1.5));
      tree = flame.toJson(0, 18, floor);
    }
    summary.add("flame", tree);

    JsonArray async = new JsonArray();
    int denom = Math.max(1, samples);
    asyncCounts.entrySet().stream()
        .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
        .limit(20)
        .forEach(
            e -> {
              // Average runnable threads per sample, such as 150 hits over 300 samples giving 0.5.
              // The 0.01 cut runs after the top-20 limit, so fewer than 20 entries may appear.
              double threads = (double) e.getValue() / denom;
              if (threads < 0.01) {
                return;
              }
              JsonObject o = new JsonObject();
              o.addProperty("name", e.getKey());
              o.addProperty("avgThreads", round(threads));
              async.add(o);
            });
    summary.add("async", async);
  }

  private static double round(double value) {
    // Rounds to two decimals, half up: 2.456 becomes 2.46.
    return Math.round(value * 100.0) / 100.0;
  }
}
