/*
 * Runs a stepwise server capacity test from a task that fires every tick. start() checks the
 * platform, creates a flat temporary world and schedules tick(), which moves through phases: a
 * baseline measurement, then repeated add, settle and measure rounds. Each round builds
 * force-loaded cells with mobs and a toggling block until the next entry of a fixed player-count
 * ladder is reached, then stores tick-time statistics as a step row. Cancel, timeout and heap
 * checks run on every tick, and a TPS watch runs while load is active; all of them end in
 * finish(). finish() runs once, removes the world and sends the final status, the steps and an
 * estimate to the Reporter.
 */
package net.sytevio.plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs the built-in capacity test: load is created in an isolated cell grid of a throwaway world, so a
 * running server is genuinely stressed but player worlds are never touched.
 *
 * The cells are spaced so that their simulated chunks never overlap (spacing = 2*radius + 3), which keeps
 * the simulated "players" independent of each other.
 *
 * Everything here runs inside the server tick loop; cells are built one per tick so the server keeps
 * processing other work between builds.
 */
final class StressTest {

    /**
     * Receives progress and outcome: "RUNNING" with the steps so far after start and after each
     * recorded step, then exactly one final call from finish(); results is non-null only for
     * "COMPLETED".
     */
    interface Reporter {
        void report(String status, JsonArray steps, JsonObject results, String error);
    }

    /**
     * Ladder of simulated player counts; advanceStep skips entries already built and stops at the
     * first entry above maxPlayers.
     */
    private static final int[] STEPS = {1, 2, 4, 6, 8, 12, 16, 24, 32, 48, 64, 96, 128, 192, 256};
    /**
     * A step counts as overloaded when its p95 tick time exceeds this value or its TPS falls below
     * 18; 45 ms stays inside the 50 ms budget of a 20 TPS tick.
     */
    static final double COMFORTABLE_MSPT = 45.0;
    /**
     * Picked by spawn index modulo 6: with 10 entities per player, indices 0..9 give two each of
     * cow, sheep, pig and chicken and one each of zombie and villager.
     */
    private static final EntityType[] MOBS = {EntityType.COW, EntityType.SHEEP, EntityType.PIG,
            EntityType.CHICKEN, EntityType.ZOMBIE, EntityType.VILLAGER};

    /**
     * settleSec and measureSec are turned into ticks at 20 per second; maxPlayers caps the ladder.
     */
    record Params(int settleSec, int measureSec, int entitiesPerPlayer, int maxPlayers, boolean allowOnlinePlayers) {
    }

    /**
     * Baseline phases run once, then ADD, SETTLE and MEASURE repeat per ladder step until DONE.
     */
    private enum Phase { BASELINE_SETTLE, BASELINE_MEASURE, ADD, SETTLE, MEASURE, DONE }

    private final JavaPlugin plugin;
    private final String id;
    private final Params params;
    private final Reporter reporter;
    private final Consumer<String> broadcast;
    /**
     * Fixed seed, so every run places its mobs along the same sequence of offsets.
     */
    private final Random rnd = new Random(42);
    /**
     * Maximum heap in MiB, read once and used as the denominator for all heap percentages.
     */
    private final long heapMaxMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);

    private World world;
    private BukkitTask task;
    private Phase phase = Phase.BASELINE_SETTLE;
    private long phaseTicks = 0;
    /**
     * Starts at -1 so the first advanceStep lands on index 0, which is one player.
     */
    private int stepIndex = -1;
    private int targetPlayers = 0;
    private int builtPlayers = 0;
    /**
     * Chunk coordinates of each built cell, in build order.
     */
    private final List<int[]> cells = new ArrayList<>();
    private int radius, spacing, groundY;
    /**
     * One block per cell at its centre, flipped by activity().
     */
    private final List<Block> togglers = new ArrayList<>();
    private boolean toggleState = false;

    // sampling
    private final List<Double> samples = new ArrayList<>();
    private final List<double[]> steps = new ArrayList<>(); // {players, msptAvg, msptP95, msptMax, tpsAvg, heapUsedMb, entities, chunks}
    private double baselineHeapMb = 0, baselineMspt = 0;

    // limits
    private boolean cancelled = false;
    /**
     * Keeps the first reason given; later calls to finish do not overwrite it.
     */
    private String abortReason = null;
    /**
     * Limit label for the result; once set, finish keeps it instead of deriving one from the
     * outcome.
     */
    private String limit = null;
    private int lowTpsSeconds = 0;
    private long startedAt = 0;
    /**
     * Set by finish; afterwards tick does nothing and running() reports false.
     */
    private boolean finished = false;

    StressTest(JavaPlugin plugin, String id, Params params, Reporter reporter, Consumer<String> broadcast) {
        this.plugin = plugin;
        this.id = id;
        this.params = params;
        this.reporter = reporter;
        this.broadcast = broadcast;
    }

    String id() { return id; }
    /**
     * Stays true until finish runs, including while the first delayed tick has not fired.
     */
    boolean running() { return !finished; }
    /**
     * Only raises a flag; the next tick sees it and finishes with status "CANCELED" or a result.
     */
    void cancel() { cancelled = true; }

    /** Called when a real player joins; aborts the test unless online players are allowed. */
    void playerJoined() {
        // Sets both the reason and the flag so the next tick ends the test with this message
        // instead of the generic one.
        if (!params.allowOnlinePlayers() && !finished) {
            abortReason = "A player joined the server. The test stopped so nobody experiences lag.";
            cancelled = true;
        }
    }

    /** Returns an error message if the test cannot run, null otherwise. */
    String start() {
        // Checked first, before anything else is created.
        if (isFolia()) return "The capacity test is not supported on Folia (it needs to create a temporary world). Use Paper or Purpur.";
        // A null result means the reflective tick-time lookup is unavailable, which measurement
        // depends on.
        if (tickTimes() == null) return "This server software cannot report tick times. Use Paper or Purpur 1.18 or newer.";

        int online = Bukkit.getOnlinePlayers().size();
        // With online players allowed, the test continues but they get a warning broadcast.
        if (online > 0 && !params.allowOnlinePlayers()) {
            return "There are " + online + " player(s) online. The test creates heavy load and would make the server lag for them. Run it when the server is empty.";
        }

        if (online > 0) broadcast.accept("[Sytevio] A capacity test is starting. The server may lag for the next few minutes.");

        // Simulation distance clamped to 2..5 chunks; for example distance 10 gives radius 5 and
        // spacing 13, so each 11-chunk-wide cell is two empty chunks away from the next.
        radius = Math.min(Math.max(Bukkit.getSimulationDistance(), 2), 5);
        spacing = 2 * radius + 3;

        try {
            // The current time in base 36 gives each run a new world name.
            world = Bukkit.createWorld(new WorldCreator("sytevio_stress_" + Long.toString(System.currentTimeMillis(), 36))
                    .type(WorldType.FLAT)
                    .generateStructures(false));
        } catch (RuntimeException e) {
            return "Could not create the temporary test world: " + e.getMessage();
        }
        if (world == null) return "Could not create the temporary test world.";

        // Quiet, isolated conditions so the curve measures the test load and not the test server.
        world.setDifficulty(Difficulty.EASY);
        // Without natural spawning, the entity count stays at what buildCell spawns.
        world.setGameRule(GameRule.DO_MOB_SPAWNING, false);
        world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
        world.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
        world.setGameRule(GameRule.RANDOM_TICK_SPEED, 3);
        world.setTime(18000);
        world.setAutoSave(false);
        // Ground height is read once at 0,0; since the world is flat, every cell reuses it as its
        // spawn height.
        groundY = world.getHighestBlockYAt(0, 0);

        startedAt = System.currentTimeMillis();
        System.gc();
        report("RUNNING");
        // First tick after 20 ticks, then every tick; tick() removes the task through finish.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 1L);
        return null;
    }

    /**
     * Detects Folia by the presence of one of its classes.
     */
    static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Order matters: cancel, timeout and heap checks run before any phase work, so a stop request
     * never builds another cell.
     */
    private void tick() {
        if (finished) return;
        try {
            if (cancelled) {
                finish("aborted", abortReason != null ? abortReason : "Stopped by request.");
                return;
            }
            // 15 minutes is 900,000 ms from startedAt.
            if (System.currentTimeMillis() - startedAt > 15 * 60_000L) {
                finish("aborted", "The test took longer than 15 minutes and was stopped.");
                return;
            }

            // Stop before the heap runs out and the server crashes.
            double heapPct = usedHeapMb() * 100.0 / Math.max(1, heapMaxMb);
            // For example, 3,800 of 4,000 MiB used is 95%, which stops the test at once with the
            // "memory" limit.
            if (heapPct > 93) {
                limit = "memory";
                finish("memory", "Java heap is almost full (" + Math.round(heapPct) + "%). The test stopped before the server could crash.");
                return;
            }

            // Incremented before the switch, so the first tick of a phase sees 1.
            phaseTicks++;
            switch (phase) {
                case BASELINE_SETTLE -> {
                    // Half the settle time with a 3-second floor: settleSec 10 waits 100 ticks,
                    // settleSec 4 waits 60 ticks.
                    if (phaseTicks >= 20L * Math.max(3, params.settleSec() / 2)) next(Phase.BASELINE_MEASURE);
                }
                // The baseline row has 0 players and is always steps[0]; resultJson skips it.
                case BASELINE_MEASURE -> measureTick(() -> {
                    recordStep(0);
                    baselineMspt = steps.get(0)[1];
                    System.gc();
                    baselineHeapMb = usedHeapMb();
                    // Heap is read right after a GC, so later per-player growth is measured from
                    // this figure.
                    advanceStep();
                });
                // Builds one cell per tick, and switches to SETTLE on the tick after the target is
                // reached.
                case ADD -> addCells();
                case SETTLE -> {
                    activity();
                    if (phaseTicks >= 20L * params.settleSec()) next(Phase.MEASURE);
                }
                case MEASURE -> {
                    activity();
                    measureTick(this::onStepMeasured);
                }
                case DONE -> { }
            }

            // Load is only watched while cells are active; samples stay empty in SETTLE, so it
            // acts during MEASURE.
            if (phase == Phase.SETTLE || phase == Phase.MEASURE) watchLoad();
        } catch (RuntimeException e) {
            // Any runtime failure ends the test as "FAILED" with the exception name and message.
            finish("error", "Unexpected error during the test: " + e.getClass().getSimpleName() + (e.getMessage() == null ? "" : " - " + e.getMessage()));
        }
    }

    /**
     * Clearing samples makes each step's statistics cover only its own measure phase.
     */
    private void next(Phase ph) {
        phase = ph;
        phaseTicks = 0;
        samples.clear();
    }

    /**
     * After the baseline, builtPlayers is 0 and index 0 gives a target of 1; with maxPlayers 50
     * the ladder ends after 48, since 64 exceeds it, and finishes as "max-step".
     */
    private void advanceStep() {
        stepIndex++;
        while (stepIndex < STEPS.length && STEPS[stepIndex] <= builtPlayers) stepIndex++;
        if (stepIndex < STEPS.length && STEPS[stepIndex] <= params.maxPlayers()) {
            targetPlayers = STEPS[stepIndex];
            next(Phase.ADD);
        } else {
            limit = "max-step";
            finish("max-step", null);
        }
    }

    private void addCells() {
        // Checked before building, so a step adds exactly targetPlayers - builtPlayers cells.
        if (builtPlayers >= targetPlayers) {
            next(Phase.SETTLE);
            return;
        }
        buildCell(builtPlayers);
        builtPlayers++;
    }

    private void buildCell(int idx) {
        int perRow = 16;
        // Cells are laid out 16 per row in chunk coordinates: index 17 sits at one spacing in x
        // and one spacing in z.
        int cx = (idx % perRow) * spacing;
        int cz = (idx / perRow) * spacing;
        cells.add(new int[]{cx, cz});

        // Force-load every chunk this cell simulates.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // A (2*radius+1) square of chunks per cell, so radius 5 keeps 121 chunks loaded
                // per cell.
                world.setChunkForceLoaded(cx + dx, cz + dz, true);
                // Loads the chunk now instead of waiting for the server to do it.
                world.getChunkAt(cx + dx, cz + dz);
            }
        }

        // Block coordinates of the middle of the cell's centre chunk.
        int midX = cx * 16 + 8, midZ = cz * 16 + 8;
        for (int i = 0; i < params.entitiesPerPlayer(); i++) {
            // Offsets stay within 45% of the cell width on each side: radius 5 gives 176 blocks
            // and up to about 79 blocks from the centre.
            double ox = (rnd.nextDouble() - 0.5) * (2 * radius + 1) * 16 * 0.9;
            double oz = (rnd.nextDouble() - 0.5) * (2 * radius + 1) * 16 * 0.9;
            Location loc = new Location(world, midX + ox, groundY + 1, midZ + oz);
            Entity spawned = world.spawnEntity(loc, MOBS[i % MOBS.length]);
            // Persistent mobs are not despawned, so the entity load stays constant across steps.
            if (spawned instanceof Mob m) {
                m.setPersistent(true);
                m.setRemoveWhenFarAway(false);
            }
        }
        // A block that gets toggled periodically keeps the block-update portion of the tick moving.
        togglers.add(world.getBlockAt(midX, groundY + 1, midZ));
    }

    /** Gently perturbs the cells so the server keeps doing per-player work instead of sitting idle. */
    private void activity() {
        // Runs every fourth tick, so each toggler alternates between stone and air with physics
        // applied.
        if (phaseTicks % 4 != 0) return;
        toggleState = !toggleState;
        Material mat = toggleState ? Material.STONE : Material.AIR;
        for (Block b : togglers) b.setType(mat, true);
    }

    /**
     * Looked up by reflection because Bukkit may not have getTickTimes; any failure yields null.
     */
    private long[] tickTimes() {
        try {
            return (long[]) Bukkit.class.getMethod("getTickTimes").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private void measureTick(Runnable done) {
        // Once per 20 ticks the whole array is copied in as milliseconds, treating values as
        // nanoseconds and skipping non-positive entries.
        if (phaseTicks % 20 == 0) {
            long[] tt = tickTimes();
            if (tt != null) {
                for (long t : tt) if (t > 0) samples.add(t / 1_000_000.0);
            }
        }
        // The callback calls next or finish, so it runs once per measure phase.
        if (phaseTicks >= 20L * params.measureSec()) done.run();
    }

    private void watchLoad() {
        // Checks once per 20 ticks and only after measureTick has collected samples.
        if (phaseTicks % 20 != 0 || samples.isEmpty()) return;
        long[] tt = tickTimes();
        if (tt == null || tt.length == 0) return;
        double sum = 0;
        for (long t : tt) sum += t / 1_000_000.0;
        double avg = sum / tt.length;
        // Average tick time is turned into TPS capped at 20: 125 ms gives 8 TPS, 40 ms gives 20.
        double tps = Math.min(20.0, 1000.0 / Math.max(1.0, avg));
        lowTpsSeconds = tps < 8.0 ? lowTpsSeconds + 1 : 0;
        // Six checks in a row below 8 TPS, about six seconds of checks, stop the test; any check
        // at or above 8 resets the count.
        if (lowTpsSeconds >= 6) {
            limit = "tick";
            finish("tick", "The server dropped below 8 TPS. The test stopped to protect it.");
        }
    }

    private void recordStep(int players) {
        // Samples are sorted so p95 and max can be read by index.
        double[] sorted = samples.stream().mapToDouble(Double::doubleValue).sorted().toArray();
        double avg = sorted.length == 0 ? 0 : Arrays.stream(sorted).average().orElse(0);
        // The p95 index is floor(n*0.95), capped at the last element: 100 samples give index 95,
        // 10 samples give index 9, the maximum.
        double p95 = sorted.length == 0 ? 0 : sorted[Math.min(sorted.length - 1, (int) Math.floor(sorted.length * 0.95))];
        double max = sorted.length == 0 ? 0 : sorted[sorted.length - 1];
        double tps = Math.min(20.0, 1000.0 / Math.max(1.0, avg));
        // The world is null after cleanup, so the counts fall back to 0.
        int entities = world == null ? 0 : world.getEntities().size();
        int chunks = world == null ? 0 : world.getLoadedChunks().length;
        steps.add(new double[]{players, avg, p95, max, tps, usedHeapMb(), entities, chunks});
        report("RUNNING");
    }

    /**
     * Records the current built count, then stops if the step is overloaded, stops if heap is
     * above 85%, or otherwise moves to the next ladder entry.
     */
    private void onStepMeasured() {
        recordStep(builtPlayers);
        double[] row = steps.get(steps.size() - 1);
        System.gc();
        // Uses the heap figure stored in the row, not a reading taken after the GC.
        double heapPct = row[5] * 100.0 / Math.max(1, heapMaxMb);
        if (row[2] > COMFORTABLE_MSPT || row[4] < 18.0) {
            limit = "tick";
            finish("tick", null);
        } else if (heapPct > 85) {
            limit = "memory";
            finish("memory", null);
        } else {
            advanceStep();
        }
    }

    private double usedHeapMb() {
        Runtime rt = Runtime.getRuntime();
        // Used heap in MiB: allocated minus free memory.
        return (rt.totalMemory() - rt.freeMemory()) / 1048576.0;
    }

    // ---- finishing ------------------------------------------------------------------------------

    private void finish(String outcome, String err) {
        // Makes finish idempotent, so only the first outcome and report count.
        if (finished) return;
        finished = true;
        phase = Phase.DONE;
        if (task != null) task.cancel();
        // An earlier limit wins; otherwise the outcome is copied, and "error" or "aborted" both
        // become "aborted".
        if (limit == null) limit = outcome.equals("memory") ? "memory" : outcome.equals("tick") ? "tick" : outcome.equals("max-step") ? "max-step" : "aborted";
        if (err != null && abortReason == null) abortReason = err;

        // The world is removed before reporting, so the final report comes after the load is gone.
        cleanup();

        if (outcome.equals("error")) {
            reporter.report("FAILED", stepsJson(), null, abortReason);
        } else if (cancelled && steps.size() <= 1) {
            reporter.report("CANCELED", stepsJson(), null, abortReason);
        } else if (steps.size() <= 1 || baselineMspt <= 0) {
            reporter.report("FAILED", stepsJson(), null, abortReason != null ? abortReason : "No measurements were collected.");
        } else {
            reporter.report("COMPLETED", stepsJson(), resultJson(), null);
        }
    }

    private void report(String status) {
        reporter.report(status, stepsJson(), null, null);
    }

    private JsonArray stepsJson() {
        JsonArray arr = new JsonArray();
        for (double[] r : steps) {
            JsonObject o = new JsonObject();
            // Counts are stored as doubles in the row and cast back to integers here.
            o.addProperty("players", (int) r[0]);
            o.addProperty("msptAvg", round(r[1]));
            o.addProperty("msptP95", round(r[2]));
            o.addProperty("msptMax", round(r[3]));
            o.addProperty("tpsAvg", round(Math.min(20.0, r[4])));
            o.addProperty("heapUsedMb", round(r[5]));
            o.addProperty("entities", (int) r[6]);
            o.addProperty("chunks", (int) r[7]);
            arr.add(o);
        }
        return arr;
    }

    /**
     * Two decimal places: 12.3456 becomes 1234.56, rounds to 1235, then 12.35.
     */
    private static double round(double v) { return Math.round(v * 100) / 100.0; }

    private JsonObject resultJson() {
        // lastComfortable is the latest passing step, even one after a failure; firstOverloaded is
        // the earliest failing one.
        double[] lastComfortable = null, firstOverloaded = null;
        for (double[] s : steps) {
            if (s[0] == 0) continue; // the baseline row is not a player step
            boolean ok = s[2] <= COMFORTABLE_MSPT && s[4] >= 18.0;
            if (ok) lastComfortable = s; else if (firstOverloaded == null) firstOverloaded = s;
        }

        int comfortablePlayers = lastComfortable == null ? 0 : (int) lastComfortable[0];
        double tickPlayers;
        if (firstOverloaded != null) {
            // Fit a line through the measured points up to the first overloaded step and extrapolate
            // to the comfortable limit.
            List<double[]> pts = new ArrayList<>();
            // Least-squares line of p95 against players over steps up to the first overloaded one:
            // points (1,20), (2,30), (4,50) give slope 10 and intercept 10.
            for (double[] s : steps) if (s[0] > 0 && s[0] <= firstOverloaded[0]) pts.add(s);
            double n = pts.size(), sx = 0, sy = 0, sxx = 0, sxy = 0;
            for (double[] s : pts) { sx += s[0]; sy += s[2]; sxx += s[0] * s[0]; sxy += s[0] * s[2]; }
            double denom = n * sxx - sx * sx;
            double m = denom == 0 ? 0 : (n * sxy - sx * sy) / denom;
            double b = (sy - m * sx) / Math.max(1, n);
            // The example line reaches 45 ms at (45-10)/10 = 3.5 players; with a flat or falling
            // slope the comfortable count is used instead.
            double fromFit = m > 0.0001 ? (COMFORTABLE_MSPT - b) / m : comfortablePlayers;
            // The fit is kept between the last comfortable count and the first overloaded count:
            // 3.5 stays within 2..4.
            tickPlayers = Math.max(comfortablePlayers, Math.min(fromFit, firstOverloaded[0]));
        } else {
            tickPlayers = comfortablePlayers;
        }

        // Memory ceiling: average growth per simulated player, projected up to 80% of max heap.
        double perPlayer = 0;
        Double perPlayerHeap = null;
        double memPlayers = Double.MAX_VALUE;
        // A baseline of 1000 MiB and 1640 MiB at 32 players gives 20 MiB per player; with 4096 MiB
        // max, (3276.8-1000)/20 allows about 113 players.
        if (lastComfortable != null && lastComfortable[0] > 0) {
            double used = lastComfortable[5] - baselineHeapMb;
            if (used > 0) {
                perPlayer = used / lastComfortable[0];
                perPlayerHeap = perPlayer;
                memPlayers = (heapMaxMb * 0.8 - baselineHeapMb) / perPlayer;
            }
        }

        double optimistic = Math.min(tickPlayers, memPlayers);
        // Memory becomes the limit when its projection is lower, unless the ladder simply ran out.
        if (memPlayers < tickPlayers && !"max-step".equals(limit)) limit = "memory";
        // No step ever exceeded the tick criteria, so a tick limit without the load watcher's
        // reason cannot have been reached here.
        if (firstOverloaded == null && "tick".equals(limit) && abortReason == null) limit = "max-step";

        // The published estimate is 70% of the lower ceiling: 3.5 gives floor(2.45) = 2.
        int comfortable = (int) Math.floor(optimistic * 0.7);
        // Never report positive capacity for a server that could not even idle: 0 says "no headroom".
        if (baselineMspt > COMFORTABLE_MSPT) { comfortable = 0; optimistic = 0; }

        JsonObject r = new JsonObject();
        r.addProperty("estimatedPlayers", comfortable);
        r.addProperty("estimatedPlayersOptimistic", (int) Math.floor(optimistic));
        r.addProperty("limit", limit == null ? "aborted" : limit);
        r.addProperty("baselineMspt", round(baselineMspt));
        if (perPlayerHeap == null) r.add("perPlayerHeapMb", JsonNull.INSTANCE);
        else r.addProperty("perPlayerHeapMb", round(perPlayerHeap));
        r.addProperty("heapMaxMb", heapMaxMb);
        r.addProperty("plugins", Bukkit.getPluginManager().getPlugins().length);
        r.addProperty("simulationDistance", Bukkit.getSimulationDistance());
        r.addProperty("viewDistance", Bukkit.getViewDistance());
        // Keeps the version text before the first hyphen.
        r.addProperty("mcVersion", safe(Bukkit.getBukkitVersion().split("-")[0]));
        r.addProperty("serverVersion", safe(Bukkit.getVersion()));
        r.addProperty("javaVersion", safe(System.getProperty("java.version")));
        r.addProperty("cores", Runtime.getRuntime().availableProcessors());
        r.addProperty("entitiesPerPlayer", params.entitiesPerPlayer());
        r.addProperty("durationSec", (System.currentTimeMillis() - startedAt) / 1000);
        r.add("steps", stepsJson());
        // The reason is cut to 290 characters.
        if (abortReason != null) r.addProperty("abortReason", abortReason.length() > 290 ? abortReason.substring(0, 290) : abortReason);
        return r;
    }

    private static String safe(String s) {
        // Null becomes "unknown" and longer text is cut to 190 characters.
        if (s == null) return "unknown";
        return s.length() > 190 ? s.substring(0, 190) : s;
    }

    private void cleanup() {
        // The world field is cleared first, so a second call does nothing and later step recording
        // sees null.
        if (world == null) return;
        World w = world;
        world = null;
        try {
            // Players are moved to the first world's spawn so the test world can be unloaded.
            for (Player pl : w.getPlayers()) pl.teleport(Bukkit.getWorlds().get(0).getSpawnLocation());
            for (Entity e : w.getEntities()) e.remove();
            // Releases every forced chunk before the unload.
            for (Chunk c : w.getLoadedChunks()) w.setChunkForceLoaded(c.getX(), c.getZ(), false);
            // Capture the folder before unloading, then delete it a little later.
            Path folder = w.getWorldFolder().toPath();
            // Unloaded without saving; the folder is deleted only if the unload succeeds.
            if (Bukkit.unloadWorld(w, false)) {
                deleteLater(folder);
            } else {
                plugin.getLogger().warning("Could not unload the test world; delete the folder " + folder.getFileName() + " manually.");
            }
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Cleanup of the test world failed: " + e.getMessage());
        }
        cells.clear();
        togglers.clear();
    }

    private void deleteLater(Path folder) {
        // Runs off the main thread 40 ticks later; reverse order deletes children before their
        // folders, and failed single deletes are ignored.
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            try (Stream<Path> walk = Files.walk(folder)) {
                walk.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException e) {
                plugin.getLogger().warning("Could not delete the test world folder: " + e.getMessage());
            }
        }, 40L);
    }
}
