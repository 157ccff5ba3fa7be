/*
 * Stand-in for the ad SDK's profig and ad servers: one HTTP server on loopback at the address the
 * setting ogury.server names (default 127.0.0.1:0, any free port), started on first use.
 *   GET /profig  answers {"enabled": ogury.profig.enabled (default true), "ads_url": this server's /ads}
 *                with status ogury.profig.status (default 200).
 *   POST /ads    answers one ad per entry of ogury.ads (comma-separated contents, an entry may be
 *                empty; unset or blank: no ads), each keyed by the request's type and placement, with
 *                time to live ogury.ads.ttl seconds (default 3600) and status ogury.ads.status (default 200).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class OguryServer {

    private static HttpServer server;
    private static final AtomicInteger served = new AtomicInteger();

    private OguryServer() {
    }

    /** The server's base URL, starting it if needed. */
    public static synchronized String url() throws IOException {
        if (server == null) {
            String[] address = Settings.get("ogury.server", "127.0.0.1:0").split(":");
            if (!"127.0.0.1".equals(address[0]) && !"localhost".equals(address[0]))
                throw new IOException("ogury.server must be on loopback");
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(address[1])), 0);
            server.createContext("/profig", OguryServer::profig);
            server.createContext("/ads", OguryServer::ads);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void profig(HttpExchange exchange) throws IOException {
        try {
            JSONObject body = new JSONObject()
                    .put("enabled", Settings.getBoolean("ogury.profig.enabled", true))
                    .put("ads_url", url() + "/ads");
            answer(exchange, Integer.parseInt(Settings.get("ogury.profig.status", "200")), body.toString());
        } catch (JSONException e) {
            answer(exchange, 500, e.toString());
        }
    }

    private static void ads(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONArray ads = new JSONArray();
            String inventory = Settings.get("ogury.ads", "");
            if (!inventory.trim().isEmpty()) {
                for (String content : inventory.split(",", -1)) {
                    ads.put(new JSONObject()
                            .put("key", request.optString("type") + "-" + request.optString("placement") + "-" + served.incrementAndGet())
                            .put("content", content)
                            .put("ttl", Long.parseLong(Settings.get("ogury.ads.ttl", "3600"))));
                }
            }
            answer(exchange, Integer.parseInt(Settings.get("ogury.ads.status", "200")), new JSONObject().put("ads", ads).toString());
        } catch (JSONException e) {
            answer(exchange, 400, e.toString());
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
