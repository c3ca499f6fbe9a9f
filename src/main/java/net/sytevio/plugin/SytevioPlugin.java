/*
 * Joins the plugin's parts together at enable and routes all dashboard traffic through one
 * DashboardClient. At start it records whether the marker file from the last run was left behind,
 * writes a fresh one, and deletes it only in onDisable. It then starts the optional freeze
 * catcher, sends a snapshot on the first tick, and sends a pulse every interval. Jobs come back in
 * the pulse answer and run on the main thread, where the checks below allow at most one profiler
 * run and one capacity test at once. The /sytevio command stores a token or lists recorded
 * freezes.
 */
package net.sytevio.plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The class the server starts: it joins the collectors, the freeze catcher and the jobs to the
 * dashboard, and answers /sytevio.
 */
public final class SytevioPlugin extends JavaPlugin implements Listener {

    /** Present in the data folder while the plugin runs; found at start, the last stop was unclean. */
    static final String MARKER = "running.lock";
    /**
     * Shown for any arguments other than exactly "link <token>" or exactly "spikes", so "/sytevio
     * link" with no token lands here.
     */
    private static final String USAGE = "Usage: /sytevio link <token> | /sytevio spikes";

    private Collector collector;
    private Metrics metrics;
    private PluginIndex index;
    private LagSpikeCatcher catcher;
    private DashboardClient dashboard;
    /**
     * Set in onEnable, which the server calls on its main thread; handed to the catcher and to
     * each profiler run.
     */
    private Thread mainThread;
    private PluginProfiler profiler;
    /**
     * Assigned before start() is called, so onJoin and the catcher's supplier can already see the
     * test while it starts.
     */
    private StressTest stressTest;

    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists, before any getConfig read below.
        saveDefaultConfig();
        String version = getDescription().getVersion();
        mainThread = Thread.currentThread();
        collector = new Collector(this, version);
        Path marker = marker();
        // Checked before the marker is rewritten: a file still present means the last onDisable
        // never deleted it, so the collector is told the previous stop was unclean.
        collector.markStartup(Files.exists(marker));
        try {
            Files.createDirectories(marker.getParent());
            // Only the file's existence matters; the start instant is just its content.
            Files.writeString(marker, Instant.now().toString());
        } catch (IOException e) {
            // Enable carries on; without the file, the next start cannot report this run as
            // unclean.
            getLogger().warning("Could not write " + marker + ": " + e);
        }
        metrics = new Metrics();
        index = new PluginIndex(this);
        // When this is off, catcher stays null, and every later use checks for that.
        if (getConfig().getBoolean("lag-spike-catcher", true)) {
            // The supplier reads the stressTest field each time it is called, so the catcher can
            // tell whether a capacity test is running at that moment.
            catcher = new LagSpikeCatcher(this, mainThread, index, () -> stressTest != null && stressTest.running());
            catcher.start();
        }
        Bukkit.getPluginManager().registerEvents(this, this);
        String url = normalize(getConfig().getString("dashboard-url", "http://localhost:8080/api"));
        dashboard = new DashboardClient(this, url);
        // Every plugin is loaded by the first tick: index them, then share the snapshot.
        Bukkit.getScheduler().runTask(this, () -> {
            index.rebuild();
            // Does nothing until a token is set and share-snapshot is on.
            sendSnapshot();
        });
        // The period is in ticks at 20 per second: 30 seconds gives 600 ticks, and 0 or a negative
        // value is raised to 1 second, or 20 ticks.
        long period = 20L * Math.max(1, getConfig().getInt("interval-seconds", 30));
        // The first pulse comes one period after enable, not at once.
        Bukkit.getScheduler().runTaskTimer(this, this::pulse, period, period);
        StartupBanner.print(this, version, getConfig(), url);
    }

    @Override
    public void onDisable() {
        // Background work stops before the marker goes, so the marker disappears only at the end
        // of a normal disable.
        if (catcher != null) { catcher.stop(); }
        if (profiler != null) { profiler.cancel(); }
        if (stressTest != null) { stressTest.cancel(); }
        try {
            // A killed process never gets here, so its marker stays for the next start to find.
            Files.deleteIfExists(marker());
        } catch (IOException e) {
            getLogger().warning("Could not delete " + marker() + ": " + e);
        }
    }

    private Path marker() { return getDataFolder().toPath().resolve(MARKER); }

    /** Trimmed, https:// added when there is no scheme, no trailing slash. */
    static String normalize(String url) {
        String u = url.trim();
        if (!u.contains("://")) { u = "https://" + u; }
        while (u.endsWith("/")) { u = u.substring(0, u.length() - 1); }
        return u;
    }

    /**
     * Trimmed, so a token of only spaces counts as not linked.
     */
    private String token() { return getConfig().getString("token", "").trim(); }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Every join reaches the collector; the capacity test hears of it only while it is
        // running.
        collector.playerJoined(event.getPlayer().getUniqueId());
        if (stressTest != null && stressTest.running()) { stressTest.playerJoined(); }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 2 && args[0].equalsIgnoreCase("link")) {
            // Stored as typed; token() trims it when it is read.
            getConfig().set("token", args[1]);
            saveConfig();
            // Builds the message's list of shared files: share-log off drops the server log, and
            // share-snapshot off empties the list so the reply says nothing is shared.
            List<String> files = Collector.fileNames();
            if (!getConfig().getBoolean("share-log", true)) { files.remove("logs/latest.log"); }
            if (!getConfig().getBoolean("share-snapshot", true)) { files.clear(); }
            sender.sendMessage("Linked to the dashboard. " + (files.isEmpty() ? "No files will be shared."
                    : "The snapshot shares: " + String.join(", ", files) + ", the plugin list and the JVM flags."));
            // Sends a snapshot with the new token at once; sendSnapshot returns early when sharing
            // is off.
            sendSnapshot();
        } else if (args.length == 1 && args[0].equalsIgnoreCase("spikes")) {
            // With the catcher disabled, the empty list gives the "No freezes" reply.
            List<String> lines = catcher == null ? List.of() : catcher.describe(10);
            if (lines.isEmpty()) { sender.sendMessage("No freezes have been recorded."); }
            lines.forEach(sender::sendMessage);
        } else {
            sender.sendMessage(USAGE);
        }
        // Always true, so Bukkit never prints the plugin.yml usage text on top of these replies.
        return true;
    }

    private void sendSnapshot() {
        String token = token();
        if (token.isEmpty() || !getConfig().getBoolean("share-snapshot", true)) { return; }
        // collector::snapshot is called on the sender thread, and any answer is ignored.
        dashboard.send("/snapshot", token, collector::snapshot, null);
    }

    /** Built on the main thread; the slow facts, the sending and the answer's jobs follow in order. */
    private void pulse() {
        // Until linked, pulses do nothing.
        String token = token();
        if (token.isEmpty()) { return; }
        JsonObject body = new JsonObject();
        // The metrics string is parsed so it nests as a JSON object, not as a quoted string.
        body.add("metrics", JsonParser.parseString(metrics.collectJson()));
        if (getConfig().getBoolean("world-stats", true)) {
            // With the catcher off, an empty array stands in for the recent freezes.
            body.add("stats", collector.liveStats(catcher == null ? new JsonArray() : catcher.recent()));
        }
        dashboard.send("/pulse", token, () -> {
            // Runs on the sender thread just before this pulse is sent, so the slow work stays off
            // the main thread.
            collector.refreshSlowFacts();
            return body;
        }, answer -> {
            if (answer.has("jobs")) {
                // The answer arrives on the sender thread, so the jobs are moved back to the main
                // thread and run in array order.
                Bukkit.getScheduler().runTask(this, () -> answer.getAsJsonArray("jobs").forEach(j -> runJob(j.getAsJsonObject())));
            }
        });
    }

    private void runJob(JsonObject job) {
        String id = job.get("id").getAsString();
        try {
            switch (job.get("type").getAsString()) {
                case "profile" -> {
                    if (profiler != null && profiler.running()) {
                        report(id, "FAILED", null, "A profiler run (" + profiler.id() + ") is already running.");
                        return;
                    }
                    // "advanced" defaults to false when absent; the callback wraps any summary as
                    // {"summary": …}.
                    profiler = new PluginProfiler(this, index, mainThread, id,
                            new PluginProfiler.Params(job.get("durationSec").getAsInt(), job.get("sampleHz").getAsInt(),
                                    job.has("advanced") && job.get("advanced").getAsBoolean()),
                            (status, summary, error) -> report(id, status, summary == null ? null : o("summary", summary), error));
                    profiler.start();
                }
                case "stress" -> {
                    if (stressTest != null && stressTest.running()) {
                        report(id, "FAILED", null, "A capacity test (" + stressTest.id() + ") is already running.");
                        return;
                    }
                    // "allowOnlinePlayers" defaults to false when the job leaves it out.
                    StressTest test = new StressTest(this, id,
                            new StressTest.Params(job.get("settleSec").getAsInt(), job.get("measureSec").getAsInt(),
                                    job.get("entitiesPerPlayer").getAsInt(), job.get("maxPlayers").getAsInt(),
                                    job.has("allowOnlinePlayers") && job.get("allowOnlinePlayers").getAsBoolean()),
                            (status, steps, results, error) -> {
                                JsonObject extra = o("steps", steps);
                                if (results != null) { extra.add("results", results); }
                                report(id, status, extra, error);
                            },
                            Bukkit::broadcastMessage);
                    stressTest = test;
                    // start() returns null when the test begins, or else the reason it refused.
                    String refused = test.start();
                    if (refused != null) {
                        // Cleared so the refused test does not count as running.
                        stressTest = null;
                        report(id, "FAILED", null, refused);
                    }
                }
                // The action runs right here on the main thread; an exception it throws becomes a
                // FAILED report in the catch below.
                case "action" -> report(id, "COMPLETED",
                        o("result", ServerActions.run(job.get("action").getAsString(), job.getAsJsonObject("args"))), null);
                // Only a run whose id equals this job's id is stopped; the cancel job sends no
                // report of its own.
                case "cancel" -> {
                    if (profiler != null && profiler.running() && profiler.id().equals(id)) { profiler.cancel(); }
                    if (stressTest != null && stressTest.running() && stressTest.id().equals(id)) { stressTest.cancel(); }
                }
                // job.get("type") is a JSON element, so the message shows the type in quotes.
                default -> report(id, "FAILED", null, "Unknown job type " + job.get("type"));
            }
        } catch (RuntimeException e) {
            // ServerActions' IllegalArgumentException carries its message; a missing field has none.
            report(id, "FAILED", null, e.getMessage() != null ? e.getMessage() : "Bad job: " + e);
        }
    }

    private static JsonObject o(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    /** {"status":…, …fields, "error":…}, absent values left out. */
    private void report(String id, String status, JsonObject fields, String error) {
        // The given fields object is changed in place: status and error are added to it.
        JsonObject body = fields == null ? new JsonObject() : fields;
        body.addProperty("status", status);
        if (error != null) { body.addProperty("error", error); }
        // Uses the token held at the time the report is queued.
        dashboard.send("/jobs/" + id, token(), () -> body, null);
    }
}
