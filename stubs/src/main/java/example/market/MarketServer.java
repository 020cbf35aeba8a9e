// Stand-in for the market server that ItemAutofill asks (https://market.example, not reachable here):
// serves /api/market on this machine, computed from a tape of trades it is given.
package example.market;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

public final class MarketServer {

    /**
     * Serves the tape on a free loopback port and points ItemAutofill at it through the
     * entityculling3.market setting; returns the base address. Each tape line is one trade:
     * {@code <epoch ms> <quantity> <unit price> <item name>}.
     */
    public static String start(Path tape) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/market", ex -> {
            byte[] body = market(tape).toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        System.setProperty("entityculling3.market", base);
        return base;
    }

    /** Volume is the quantity traded, price the last trade's; the tape is read on every request. */
    static JsonObject market(Path tape) throws IOException {
        long hi = 0;
        Map<String, double[]> items = new LinkedHashMap<>();
        for (String line : Files.readAllLines(tape)) {
            String[] w = line.strip().split("\\s+", 4);
            if (w.length < 4) continue;
            long ms = Long.parseLong(w[0]);
            double[] v = items.computeIfAbsent(w[3], k -> new double[3]);
            v[0] += Double.parseDouble(w[1]);
            if (ms >= v[2]) { v[1] = Double.parseDouble(w[2]); v[2] = ms; }
            hi = Math.max(hi, ms);
        }
        JsonArray rows = new JsonArray();
        items.forEach((name, v) -> {
            JsonObject r = new JsonObject();
            r.addProperty("name", name);
            r.addProperty("volume", v[0]);
            r.addProperty("price", v[1]);
            rows.add(r);
        });
        JsonObject o = new JsonObject();
        o.addProperty("server_ms", System.currentTimeMillis());
        o.addProperty("tape_hi", hi);
        o.addProperty("frozen", false);
        o.add("items", rows);
        return o;
    }
}
