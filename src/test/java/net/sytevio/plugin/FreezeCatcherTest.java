/*
 * Compiles two small plugin jars during setup and starts a TestServer without a dashboard link to
 * load them. The tests check which plugin owns a class, that the profiler counts a plugin's busy
 * worker while the main thread idles, and how freezes are caught and blamed. Hog's command either
 * sleeps on the main thread or spins on a new thread; both jars contain shared.Util, so that class
 * belongs to neither. All tests share the one server.
 */
package net.sytevio.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 5 and the rules it rests on, with two plugin jars compiled here: Hog, whose command
 * sleeps on the main thread (or, with a second word, spins on a worker thread), and Other; both
 * ship the package "shared". Also the profiler's count of plugin workers.
 */
class FreezeCatcherTest {
    @TempDir
    static Path dir;
    static TestServer s;
    static long startedAt;

    @BeforeAll
    static void start() throws Exception {
        // a[0] is the duration in ms; with a second word, a new thread busy-loops that long and
        // the command returns at once.
        pluginJar("Hog", "package hog; public class HogPlugin extends org.bukkit.plugin.java.JavaPlugin {"
                + " public boolean onCommand(org.bukkit.command.CommandSender s, org.bukkit.command.Command c, String l, String[] a) {"
                + " long ms = Long.parseLong(a[0]); if (a.length > 1) { new Thread(() -> { long end = System.currentTimeMillis() + ms;"
                + " while (System.currentTimeMillis() < end) { } }).start(); return true; }"
                + " try { Thread.sleep(ms); } catch (InterruptedException e) { } return true; } }");
        pluginJar("Other", "package other; public class OtherPlugin extends org.bukkit.plugin.java.JavaPlugin { }");
        // Taken before the server starts, so the wait below is never shorter than the catcher's
        // two minutes.
        startedAt = System.currentTimeMillis();
        s = TestServer.start(dir, null);
    }

    @AfterAll
    static void stop() throws Exception { s.server.stop(); }

    /** plugins/NAME.jar: its plugin.yml, the main class from this source, and shared.Util. */
    private static void pluginJar(String name, String source) throws Exception {
        Path src = Files.createTempDirectory(dir, "src");
        Path out = Files.createTempDirectory(dir, "classes");
        String pkg = name.toLowerCase();
        Files.createDirectories(src.resolve(pkg));
        Files.createDirectories(src.resolve("shared"));
        Files.writeString(src.resolve(pkg).resolve(name + "Plugin.java"), source);
        Files.writeString(src.resolve("shared/Util.java"), "package shared; public class Util { }");
        // Compiled against the test classpath so the Bukkit types resolve; a result of 0 means
        // compilation succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                "-d", out.toString(), src.resolve(pkg).resolve(name + "Plugin.java").toString(), src.resolve("shared/Util.java").toString()));
        Files.createDirectories(dir.resolve("plugins"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("plugins/" + name + ".jar")));
             Stream<Path> classes = Files.walk(out)) {
            // The command entry is named after the lowercase package, so the console line "hog
            // 700" reaches HogPlugin.onCommand.
            jar.putNextEntry(new JarEntry("plugin.yml"));
            jar.write(("name: " + name + "\nversion: 1\nmain: " + pkg + "." + name + "Plugin\ncommands:\n  " + pkg + ": {}\n")
                    .getBytes(StandardCharsets.UTF_8));
            // Files.walk also lists directories; only class files go into the jar.
            List<Path> files = new ArrayList<>(classes.filter(Files::isRegularFile).toList());
            for (Path f : files) {
                // Each entry is named by its path under the output folder, such as
                // hog/HogPlugin.class.
                jar.putNextEntry(new JarEntry(out.relativize(f).toString()));
                jar.write(Files.readAllBytes(f));
            }
        }
    }

    @Test
    void aPackageTwoPluginsShipBelongsToNeither() {
        PluginIndex index = new PluginIndex(s.plugin);
        index.rebuild();
        assertEquals("Hog", index.ownerOf("hog.HogPlugin"));
        assertEquals("Other", index.ownerOf("other.OtherPlugin"));
        // shared.Util comes in both jars, so no owner is named.
        assertNull(index.ownerOf("shared.Util"));
    }

    @Test
    void profilerCountsAPluginWorkerWhileTheMainThreadIdles() throws Exception {
        // Hog busy-loops for 3 seconds on its own thread, which covers the profiler's 2-second
        // run.
        s.server.dispatch("hog 3000 spin");
        Thread main = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Server thread")).findFirst().orElseThrow();
        CompletableFuture<JsonObject> done = new CompletableFuture<>();
        // This run is built directly, not through a job, and the callback just captures the
        // summary.
        new PluginProfiler(s.plugin, new PluginIndex(s.plugin), main, "p1", new PluginProfiler.Params(2, 50, true),
                (status, summary, error) -> done.complete(summary)).start();
        JsonObject hog = done.get(10, TimeUnit.SECONDS).getAsJsonArray("async").get(0).getAsJsonObject();
        assertEquals("Hog", hog.get("name").getAsString());
        // A single thread spinning through most of the run should count as more than 0.8 threads
        // on average.
        assertTrue(hog.get("avgThreads").getAsDouble() > 0.8, hog.toString());
    }

    @Test
    void freezesAreCaughtAndBlamedOnAPluginWithAThirdOfTheSamples() throws Exception {
        s.run("alex joined", "join alex 80");
        // The catcher arms two minutes after the start.
        Thread.sleep(Math.max(0, startedAt + 121_000 - System.currentTimeMillis()));

        // A plain main-thread sleep with no plugin code in it is blamed on no plugin; the log
        // names only Thread.sleep.
        s.run("Server froze for", "freeze 600");
        assertTrue(s.log().matches("(?s).*Server froze for \\d+ ms at Thread\\.sleep\\.\n.*"), s.log());
        Thread.sleep(500);
        // 700 ms spent sleeping inside Hog's command gets Hog named.
        s.run("(mostly Hog)", "hog 700");
        Thread.sleep(500);
        // 100 ms in Hog after 700 ms elsewhere: Hog is in too few samples to be named.
        s.server.dispatch("freeze 700");
        // The two commands run back to back on the main thread and count as one 700 ms block.
        s.run("The main thread was blocked for 700 ms", "hog 100");
        Thread.sleep(500);
        s.run("ms  Thread.sleep", "sytevio spikes");
        // Lines in the "sytevio spikes" reply contain " ms  ".
        List<String> spikes = s.log().lines().filter(l -> l.contains(" ms  ")).toList(); // newest first
        assertEquals(3, spikes.size(), s.log());
        // The middle line, the Hog freeze, is the only one that names a plugin.
        assertTrue(spikes.get(1).contains("ms  Hog  Thread.sleep"), spikes.get(1));
        assertTrue(spikes.get(0).endsWith(" ms  Thread.sleep") && spikes.get(2).endsWith(" ms  Thread.sleep"), s.log());
    }
}
