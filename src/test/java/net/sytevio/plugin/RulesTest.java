/*
 * Checks the masking applied to shared config text and the join counting reported in pulses.
 */
package net.sytevio.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The rules under the pulse and the snapshot. */
class RulesTest {
    @Test
    void redactMasksSecretValuesAndKeepsTheRest() {
        // Values under password or api_key keys are replaced by one star per character, here 7 and
        // 3, an empty quoted value stays empty, the motd line is kept, and a newline is added at
        // the end.
        assertEquals("motd: hi\n  password: \"*******\"\n- api_key = \"***\"\nrcon.password=\"\"\n",
                Collector.redact("motd: hi\n  password: 'hunter2'\n- api_key = abc\nrcon.password=\"\""));
        // A 500-character value is masked with only 200 stars.
        assertEquals("token: \"" + "*".repeat(200) + "\"\n", Collector.redact("token: " + "x".repeat(500)));
    }

    @Test
    void playerStatsCountJoinsPlayersAndThePeak() {
        PlayerStats stats = new PlayerStats();
        UUID alex = UUID.randomUUID();
        stats.joined(alex, 1);
        stats.joined(UUID.randomUUID(), 3);
        // Alex joins a second time, which adds a join but no new unique player.
        stats.joined(alex, 2);
        JsonObject o = stats.toJson(1);
        assertEquals(1, o.get("online").getAsInt());
        // The peak is the largest count given on any join, here 3; online is taken from the
        // argument to toJson.
        assertEquals(3, o.get("peak24h").getAsInt());
        assertEquals(3, o.get("joins24h").getAsInt());
        assertEquals(2, o.get("unique24h").getAsInt());
    }
}
