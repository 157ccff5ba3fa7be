/*
 * Stand-in for the ad server behind the bundled interstitial SDK: an HTTP server on loopback at the
 * setting "appodeal.server" (127.0.0.1:PORT; none or port 0 picks a free one), which it writes back
 * on each start. A request's path names the ad type; the answer is that type's entry of the
 * inventory in the setting "appodeal.inventory" (a JSON object, or the path of a JSON file),
 * e.g. {"interstitial": {"ads": [...], "main_id": "m1", "waterfall_cache_timeout": 60}}.
 * A run or test starts it with AdServer.start().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdServer {

    public static final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    private AdServer() {
    }

    public static synchronized String start() throws IOException {
        if (server == null) {
            String address = Settings.get("appodeal.server", "127.0.0.1:0");
            int port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    answer(exchange);
                }
            });
            server.start();
        }
        Settings.set("appodeal.server", "127.0.0.1:" + server.getAddress().getPort());
        return Settings.get("appodeal.server", null);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestURI().getPath().substring(1);
        JSONObject body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            received.add(body);
        } catch (JSONException e) {
            body = null;
        }
        String answer;
        int status = 200;
        try {
            JSONObject entry = body == null ? null : inventory().optJSONObject(type);
            answer = (entry != null ? entry : new JSONObject().put("message", "no inventory for " + type)).toString();
        } catch (JSONException e) {
            status = 500;
            answer = "{\"message\": \"bad inventory\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject inventory() throws JSONException, IOException {
        String value = Settings.get("appodeal.inventory", "{}").trim();
        if (!value.startsWith("{")) {
            value = new String(Files.readAllBytes(Paths.get(value)), StandardCharsets.UTF_8);
        }
        return new JSONObject(value);
    }
}
