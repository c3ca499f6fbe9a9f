package net.sytevio.plugin;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.sytevio.stubs.StubDashboard;
import net.sytevio.stubs.StubServer;

/** The server stand-in in-process on a folder, with the plugin from the build's classes and any plugins/*.jar. */
final class TestServer {
    final Path dir;
    final StubServer server;
    final SytevioPlugin plugin;

    private TestServer(Path dir, StubServer server, SytevioPlugin plugin) {
        this.dir = dir;
        this.server = server;
        this.plugin = plugin;
    }

    /** Starts with this plugins/Sytevio/config.yml (none when null) and returns once the plugins are enabled. */
    static TestServer start(Path dir, String config) throws Exception {
        if (config != null) {
            Files.createDirectories(dir.resolve("plugins/Sytevio"));
            Files.writeString(dir.resolve("plugins/Sytevio/config.yml"), config);
        }
        StubServer server = new StubServer(dir);
        server.loadPluginJars();
        ClassLoader loader = TestServer.class.getClassLoader();
        SytevioPlugin plugin = (SytevioPlugin) server.loadPlugin(loader.getResource("plugin.yml"), loader);
        server.start();
        return new TestServer(dir, server, plugin);
    }

    /** A config linked to the dashboard, pulsing every second. */
    static String linked(StubDashboard dashboard) {
        return "token: t0k\ndashboard-url: http://localhost:" + dashboard.port() + "/api\ninterval-seconds: 1\n";
    }

    String log() throws IOException { return Files.readString(dir.resolve("logs/latest.log")); }

    /** Runs console lines and waits until the log holds the text. */
    void run(String expected, String... lines) throws Exception {
        for (String line : lines) { server.dispatch(line); }
        await(() -> {
            try {
                return log().contains(expected);
            } catch (IOException e) {
                return false;
            }
        }, 10);
    }

    static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) { fail("Not reached within " + seconds + " s"); }
            Thread.sleep(50);
        }
    }

    /** The first body that reached the path and matches. */
    static JsonObject received(StubDashboard dashboard, String path, Predicate<JsonObject> match, int seconds)
            throws InterruptedException {
        JsonObject[] found = new JsonObject[1];
        await(() -> dashboard.received().stream()
                .filter(r -> r.path().equals("/api" + path) && match.test(r.body()))
                .findFirst().map(r -> found[0] = r.body()).isPresent(), seconds);
        return found[0];
    }
}
