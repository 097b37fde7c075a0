// Stand-in for the delivery back end, which can't be had here: an HTTP server on 127.0.0.1 that serves
// POST /api/v1/delivery-man/ubicacion-lote. It answers 401 for a token other than the one it was started
// with, 400 for a malformed body, and 200 after keeping and printing the points it accepted.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServidorEntregas {
    private final HttpServer server;
    private final String token;
    /** Points accepted so far, in arrival order. */
    public final List<JSONObject> puntos = Collections.synchronizedList(new ArrayList<>());

    /** Starts listening on 127.0.0.1 at puerto (0 takes a free one), accepting only token. */
    public ServidorEntregas(int puerto, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        server.createContext("/api/v1/delivery-man/ubicacion-lote", this::lote);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void detener() {
        server.stop(0);
    }

    private void lote(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            responder(ex, 405, "{}");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<JSONObject> lote = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(body);
            if (!token.equals(json.optString("token"))) {
                responder(ex, 401, "{\"error\":\"token\"}");
                return;
            }
            JSONArray arr = json.getJSONArray("puntos");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject p = arr.getJSONObject(i);
                p.getDouble("lat");
                p.getDouble("lng");
                p.getString("ts");
                lote.add(p);
            }
        } catch (JSONException e) {
            responder(ex, 400, "{\"error\":\"body\"}");
            return;
        }
        for (JSONObject p : lote) System.out.println("back end: punto aceptado " + p);
        puntos.addAll(lote);
        responder(ex, 200, "{\"recibidos\":" + lote.size() + "}");
    }

    private static void responder(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
