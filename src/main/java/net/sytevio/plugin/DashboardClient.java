package net.sytevio.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The dashboard client: every request is a JSON POST under the normalized dashboard address with
 * the bearer token. Requests go out one at a time, in order, on one thread off the main thread.
 */
final class DashboardClient {
    private final SytevioPlugin plugin;
    private final String url;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Sytevio-Sender");
        t.setDaemon(true);
        return t;
    });

    DashboardClient(SytevioPlugin plugin, String url) {
        this.plugin = plugin;
        this.url = url;
    }

    /**
     * Builds the body on the sender thread, posts it to the path, and hands a JSON answer to
     * onAnswer (when given). A refused or failed request is logged as a warning.
     */
    void send(String path, String token, Supplier<JsonObject> body, Consumer<JsonObject> onAnswer) {
        sender.execute(() -> {
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(url + path))
                        .timeout(Duration.ofSeconds(30))
                        .header("Authorization", "Bearer " + token)
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body.get().toString()))
                        .build();
                HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() / 100 != 2) {
                    plugin.getLogger().warning("The dashboard refused " + path + ": HTTP " + response.statusCode());
                } else if (onAnswer != null && !response.body().isBlank()) {
                    onAnswer.accept(JsonParser.parseString(response.body()).getAsJsonObject());
                }
            } catch (IOException | RuntimeException e) {
                plugin.getLogger().warning("Could not send " + path + " to the dashboard: " + e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }
}
