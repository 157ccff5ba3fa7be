/*
 * Stand-in for the app's status server (not part of the app), on loopback: /status answers the
 * app status from settings "status.showBackButton" (default false) and "status.url", /ping
 * answers the connectivity check, /privacy a plain privacy page. Any other path is 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class StatusServer {

    private final HttpServer server;

    /** Starts on 127.0.0.1 at the port (0 picks a free one). */
    public StatusServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        int code = 200;
        if (path.equals("/status")) {
            try {
                JSONObject status = new JSONObject();
                status.put("showBackButton", Settings.getBoolean("status.showBackButton", false));
                status.put("url", Settings.get("status.url", null));
                body = status.toString();
            } catch (Exception e) {
                body = "{}";
            }
        } else if (path.equals("/ping")) {
            body = "ok";
        } else if (path.equals("/privacy")) {
            body = "<html><body><h1>Privacy policy</h1><p>The app sends no personal data.</p></body></html>";
        } else {
            code = 404;
            body = "not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
