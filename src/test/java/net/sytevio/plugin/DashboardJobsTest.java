/*
 * Runs the plugin against a StubDashboard in one TestServer shared by every test here, queuing
 * jobs and reading the bodies the dashboard received. The config from TestServer.linked sets token
 * t0k and one-second pulses, so pulses arrive quickly. A job can report more than once, for
 * example RUNNING and then COMPLETED, so reports are matched by path and status. Entities,
 * operators and files created in one test stay for the others.
 */
package net.sytevio.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.sytevio.stubs.StubDashboard;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3, 4, 6, 7 and 8: the plugin linked to the dashboard stand-in, both in-process. */
class DashboardJobsTest {
    @TempDir
    static Path dir;
    static StubDashboard dashboard;
    static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        // The "secret" key lets the snapshot test check masking; connection-throttle must pass
        // through unchanged.
        Files.writeString(dir.resolve("bukkit.yml"), "settings:\n  secret: x\n  connection-throttle: 4000\n");
        // max-players=7 shows up in the pulse stats, and the password is masked in the snapshot.
        Files.writeString(dir.resolve("server.properties"), "rcon.password=hunter2\nmax-players=7\n");
        dashboard = new StubDashboard(0, "t0k");
        // The files are written before start, so the first snapshot already reads them.
        s = TestServer.start(dir, TestServer.linked(dashboard));
    }

    @AfterAll
    static void stop() throws Exception {
        s.server.stop();
        dashboard.stop();
    }

    /** Queues the job and waits for its report with this status. */
    private static JsonObject job(String json, String status) throws Exception {
        // Queues the job, then waits up to 60 seconds for the first report on /jobs/<id> with the
        // wanted status.
        JsonObject job = JsonParser.parseString(json).getAsJsonObject();
        dashboard.queue(job);
        return TestServer.received(dashboard, "/jobs/" + job.get("id").getAsString(),
                b -> b.get("status").getAsString().equals(status), 60);
    }

    @Test
    void pulseCarriesWhatTheServerHolds() throws Exception {
        // Each command waits for "Placed CHEST", the log line the last of them prints.
        s.run("Placed CHEST", "spawn COW 3 40 40", "op bob", "block CHEST 41 4 41");
        // Earlier pulses were built before the chest was placed, so this waits for one whose first
        // world counts exactly one tile entity.
        JsonObject pulse = TestServer.received(dashboard, "/pulse", b -> b.getAsJsonObject("stats")
                .getAsJsonArray("worlds").get(0).getAsJsonObject().get("tileEntities").getAsInt() == 1, 10);
        JsonObject stats = pulse.getAsJsonObject("stats");
        JsonObject world = stats.getAsJsonArray("worlds").get(0).getAsJsonObject();
        assertEquals("world", world.get("name").getAsString());
        assertTrue(world.getAsJsonArray("topEntities").toString().contains("{\"type\":\"COW\",\"count\":3}"));
        assertEquals(7, stats.getAsJsonObject("server").get("maxPlayers").getAsInt());
        // "op bob" makes an operator without him joining, which gives one op.
        assertEquals(1, stats.getAsJsonObject("security").get("opCount").getAsInt());
        assertEquals(0, stats.getAsJsonObject("players").get("online").getAsInt());
        assertTrue(pulse.getAsJsonObject("metrics").has("tps"));
    }

    @Test
    void snapshotMasksSecrets() throws Exception {
        // Any snapshot will do; the first one is sent on the server's first tick.
        JsonObject files = TestServer.received(dashboard, "/snapshot", b -> true, 10).getAsJsonObject("files");
        // The secret value becomes a quoted "*" while the other lines stay as they were.
        assertEquals("settings:\n  secret: \"*\"\n  connection-throttle: 4000\n\n", files.get("bukkitYml").getAsString());
        // One star per character of the password, inside quotes.
        assertTrue(files.get("serverProperties").getAsString().startsWith("rcon.password=\"*******\"\n"));

        s.run("Unknown command", "token=hunter2");
        s.plugin.getLogger().info("alex issued server command: /login hunter2");
        // Linking again sends a new snapshot whose log now holds both lines written above.
        s.run("Linked to the dashboard", "sytevio link t0k");
        String log = TestServer.received(dashboard, "/snapshot", b -> b.getAsJsonObject("files").get("latestLog").getAsString()
                .contains("/login"), 10).getAsJsonObject("files").get("latestLog").getAsString();
        // Masked are both the token=… value of the unknown command and the /login argument.
        assertTrue(log.contains("Unknown command \"token=***\n") && log.contains("issued server command: /login ***\n"), log);
    }

    @Test
    void profilerRunsOneAtATimeAndCancels() throws Exception {
        // One second at 50 Hz with advanced set must give more than 10 samples and a flame
        // summary.
        JsonObject done = job("{\"id\":\"p1\",\"type\":\"profile\",\"durationSec\":1,\"sampleHz\":50,\"advanced\":true}", "COMPLETED");
        assertTrue(done.getAsJsonObject("summary").get("samples").getAsInt() > 10);
        assertTrue(done.getAsJsonObject("summary").has("flame"));

        // p2 is queued without waiting and runs for 60 seconds, so it is still running when p3
        // arrives.
        dashboard.queue(JsonParser.parseString("{\"id\":\"p2\",\"type\":\"profile\",\"durationSec\":60,\"sampleHz\":10}").getAsJsonObject());
        JsonObject second = job("{\"id\":\"p3\",\"type\":\"profile\",\"durationSec\":1,\"sampleHz\":10}", "FAILED");
        assertEquals("A profiler run (p2) is already running.", second.get("error").getAsString());
        // A cancel job carrying p2's id stops p2, and the report comes from p2's own run.
        assertEquals("Stopped by request.", job("{\"id\":\"p2\",\"type\":\"cancel\"}", "CANCELED").get("error").getAsString());
    }

    @Test
    void capacityTestEstimatesAndIsRefusedWithAPlayerOnline() throws Exception {
        JsonObject done = job("{\"id\":\"s1\",\"type\":\"stress\",\"settleSec\":1,\"measureSec\":1,"
                + "\"entitiesPerPlayer\":5,\"maxPlayers\":2,\"allowOnlinePlayers\":false}", "COMPLETED");
        // The completed test reports three steps and an estimate of 2 optimistic and 1
        // conservative players.
        assertEquals(3, done.getAsJsonArray("steps").size());
        JsonObject results = done.getAsJsonObject("results");
        assertEquals("max-step", results.get("limit").getAsString());
        assertEquals(2, results.get("estimatedPlayersOptimistic").getAsInt());
        assertEquals(1, results.get("estimatedPlayers").getAsInt());
        // No world left from the test remains once it completes.
        assertFalse(s.server.getWorlds().stream().anyMatch(w -> w.getName().startsWith("sytevio_stress_")));

        job("{\"id\":\"s2\",\"type\":\"stress\",\"settleSec\":1,\"measureSec\":1,\"entitiesPerPlayer\":5,\"maxPlayers\":2}",
                "RUNNING");
        // A join during the run reaches stressTest.playerJoined through onJoin, and the test
        // cancels itself.
        s.run("alex joined", "join alex 40");
        assertTrue(TestServer.received(dashboard, "/jobs/s2", b -> b.get("status").getAsString().equals("CANCELED"), 10)
                .get("error").getAsString().startsWith("A player joined"));
        // allowOnlinePlayers is absent here, so it defaults to false, and the online player gets
        // this start refused.
        JsonObject refused = job("{\"id\":\"s3\",\"type\":\"stress\",\"settleSec\":1,\"measureSec\":1,"
                + "\"entitiesPerPlayer\":5,\"maxPlayers\":2}", "FAILED");
        s.run("alex left", "quit alex");
        assertTrue(refused.get("error").getAsString().startsWith("There are 1 player(s) online."));
    }

    @Test
    void actionsReportWhatTheyChanged() throws Exception {
        s.run("Spawned 5001 ITEM", "spawn ITEM 5001 300 300");
        // Blocks 200, 200 lie in chunk 200 >> 4 = 12, 12, which the clean-chunk job below targets.
        s.run("Spawned 1 ARMOR_STAND", "spawn ZOMBIE 30 200 200", "spawn VILLAGER 7 200 200", "spawn ITEM 2 200 200",
                "spawn ARMOR_STAND 1 200 200");
        // With keep 7 per type, the 30 zombies lose 30 − 7 = 23, while 7 villagers, 2 items and 1
        // armor stand are within the limit.
        assertEquals("Removed 23 from chunk 12, 12: 23 zombie.",
                job("{\"id\":\"a1\",\"type\":\"action\",\"action\":\"clean-chunk\",\"args\":{\"world\":\"world\",\"x\":12,\"z\":12,\"keep\":7}}",
                        "COMPLETED").getAsJsonObject("result").get("message").getAsString());
        // The items spawned moments ago are not old yet, so nothing is removed.
        assertEquals("There were no old dropped items to remove.", job("{\"id\":\"a2\",\"type\":\"action\",\"action\":\"clear-items\"}",
                "COMPLETED").getAsJsonObject("result").get("message").getAsString());

        Thread.sleep(10_500); // dropped items count as old after 200 ticks
        assertEquals("Removed 5000 dropped items.", job("{\"id\":\"a3\",\"type\":\"action\",\"action\":\"clear-items\",\"args\":{}}",
                "COMPLETED").getAsJsonObject("result").get("message").getAsString());
        job("{\"id\":\"a4\",\"type\":\"action\",\"action\":\"save-world\"}", "COMPLETED");
        // Saving writes chunk 12, 12 with the villagers that clean-chunk left in place.
        assertTrue(Files.readString(dir.resolve("world/chunks/12.12.txt")).contains("entity VILLAGER"));
        assertTrue(job("{\"id\":\"a5\",\"type\":\"action\",\"action\":\"unload-chunks\"}", "COMPLETED")
                .getAsJsonObject("result").get("unloaded").getAsInt() >= 3);
        assertFalse(s.server.getWorld("world").isChunkLoaded(12, 12));
        assertTrue(job("{\"id\":\"a6\",\"type\":\"action\",\"action\":\"run-gc\"}", "COMPLETED").getAsJsonObject("result").has("freedMb"));
        // A missing argument fails the job with the message "Missing x".
        assertEquals("Missing x", job("{\"id\":\"a7\",\"type\":\"action\",\"action\":\"clean-chunk\",\"args\":{\"world\":\"world\",\"z\":0}}",
                "FAILED").get("error").getAsString());
        assertEquals("Unknown action", job("{\"id\":\"a8\",\"type\":\"action\",\"action\":\"reboot\"}", "FAILED").get("error").getAsString());
    }
}
