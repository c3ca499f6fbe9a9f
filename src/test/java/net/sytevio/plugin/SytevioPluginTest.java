/*
 * Starts and stops real TestServer instances on a fresh folder for each test to check the command
 * replies, the config that link writes, and the marker file. The second test writes a marker by
 * hand between starts to make the next start look like it follows an unclean stop, then reads the
 * startup facts from the first pulse.
 */
package net.sytevio.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import net.sytevio.stubs.StubDashboard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1, 2 and 9: start, link, stop; and the unclean-stop marker across starts. */
class SytevioPluginTest {
    @TempDir
    Path dir;

    @Test
    void startLinkAndStop() throws Exception {
        TestServer s = TestServer.start(dir, null);
        Path marker = dir.resolve("plugins/Sytevio").resolve(SytevioPlugin.MARKER);
        // Without a token, the banner says the server is not linked.
        assertTrue(s.log().contains("[Sytevio] Status     not linked · run /sytevio link"), s.log());
        assertTrue(Files.exists(marker));

        // "link" with no token matches neither command form and gets the usage line.
        s.run("Usage: /sytevio link <token> | /sytevio spikes", "sytevio link");
        s.run("The snapshot shares: server.properties", "sytevio link abc");
        assertTrue(Files.readString(dir.resolve("plugins/Sytevio/config.yml")).contains("token: abc"));
        assertTrue(s.log().contains("config/paper-global.yml, logs/latest.log"));

        // These config changes are made in memory only, so the next link reads them straight away.
        s.plugin.getConfig().set("share-log", false);
        // With share-log off, the list ends at paper-global.yml and then names the plugin list,
        // without the server log.
        s.run("paper-global.yml, the plugin list", "sytevio link abc");
        s.plugin.getConfig().set("share-snapshot", false);
        s.run("No files will be shared.", "sytevio link abc");
        s.run("No freezes have been recorded.", "sytevio spikes");

        s.server.stop();
        assertTrue(s.log().contains("Disabling Sytevio"));
        // A clean stop removes the marker.
        assertFalse(Files.exists(marker));
    }

    @Test
    void anUncleanStopIsNoticedAtTheNextStart() throws Exception {
        StubDashboard dashboard = new StubDashboard(0, "t0k");
        try {
            // This start is linked and writes config.yml; later starts pass no config and reuse
            // that file, so they still pulse to the dashboard.
            TestServer.start(dir, TestServer.linked(dashboard)).server.stop();
            // The previous stop was clean, so the key is missing altogether rather than false.
            assertFalse(startupAfterStart(dashboard).has("uncleanPrevious"));
            // A killed server leaves its marker behind.
            Files.writeString(dir.resolve("plugins/Sytevio").resolve(SytevioPlugin.MARKER), "");
            assertTrue(startupAfterStart(dashboard).get("uncleanPrevious").getAsBoolean());
        } finally {
            dashboard.stop();
        }
    }

    private JsonObject startupAfterStart(StubDashboard dashboard) throws Exception {
        // Earlier pulses are cleared so the first one found comes from this start.
        dashboard.received().clear();
        TestServer s = TestServer.start(dir, null);
        JsonObject pulse = TestServer.received(dashboard, "/pulse", b -> true, 10);
        s.server.stop();
        return pulse.getAsJsonObject("stats").getAsJsonObject("startup");
    }
}
