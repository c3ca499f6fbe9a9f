// Stand-in for the remote dashboard (not the real service): it serves the plugin's protocol on
// localhost, prints every request, refuses a wrong token with 401, and hands out the jobs typed on
// its standard input (one JSON object a line) in the answer to the next pulse.
package net.sytevio.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StubDashboard {
    /** One request that came with the right token. */
    public record Request(String path, JsonObject body) {}

    private final HttpServer http;
    private final String token;
    private final Queue<JsonObject> jobs = new ConcurrentLinkedQueue<>();
    private final List<Request> received = new CopyOnWriteArrayList<>();

    public StubDashboard(int port, String token) throws IOException {
        this.token = token;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        StubDashboard d = new StubDashboard(Integer.parseInt(args[0]), args[1]);
        System.out.println("Dashboard on http://localhost:" + d.port() + "/api (token " + args[1] + ")."
                + " Type a job as one JSON line; it goes out with the next pulse.");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank()) { continue; }
                try {
                    d.queue(JsonParser.parseString(line).getAsJsonObject());
                    System.out.println("Queued for the next pulse.");
                } catch (RuntimeException e) {
                    System.out.println("Not a JSON object: " + e.getMessage());
                }
            }
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void queue(JsonObject job) { jobs.add(job); }

    public List<Request> received() { return received; }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(ex.getRequestMethod() + " " + path + " " + body);
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            System.out.println("  refused: wrong token");
            ex.sendResponseHeaders(401, -1);
            ex.close();
            return;
        }
        received.add(new Request(path, JsonParser.parseString(body).getAsJsonObject()));
        byte[] answer = new byte[0];
        if (path.endsWith("/pulse")) {
            JsonArray out = new JsonArray();
            for (JsonObject job; (job = jobs.poll()) != null; ) { out.add(job); }
            JsonObject o = new JsonObject();
            o.add("jobs", out);
            answer = o.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(answer); }
    }
}
