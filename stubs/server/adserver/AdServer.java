// Stand-in for the cross-promotion server (www.adserver.example/APICall/) and its image endpoint
// (www.photostudio.example/APICall/GetImageData.aspx): a small HTTP server on 127.0.0.1 that the JVM
// reaches as its HTTP proxy, answering from catalogue.json and recording every request it gets.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.imageio.ImageIO;

public class AdServer {
    private final HttpServer server;
    private final JSONObject catalogue;
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

    private AdServer() throws Exception {
        try (InputStream in = AdServer.class.getResourceAsStream("catalogue.json")) {
            catalogue = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        JSONArray apps = catalogue.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            // "RegDaysAgo" keeps an app new whatever the day: it becomes the RegDate that many days back.
            JSONObject app = apps.getJSONObject(i);
            if (app.has("RegDaysAgo")) {
                long time = System.currentTimeMillis() - app.getLong("RegDaysAgo") * 24 * 60 * 60 * 1000;
                app.put("RegDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date(time)));
                app.remove("RegDaysAgo");
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server and makes it the JVM's HTTP proxy. */
    public static AdServer start() throws Exception {
        AdServer adServer = new AdServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(adServer.server.getAddress().getPort()));
        return adServer;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** The URLs requested so far, in order. */
    public List<String> hits() {
        synchronized (hits) {
            return new ArrayList<String>(hits);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        String path = uri.getRawPath();
        hits.add("http://" + host + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        Map<String, String> query = new HashMap<String, String>();
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        try {
            if ("www.photostudio.example".equals(host) && path.equals("/APICall/GetImageData.aspx")) {
                send(exchange, 200, "image/png", placeholderPng());
                return;
            }
            JSONObject body = "www.adserver.example".equals(host) ? answer(path, query) : null;
            if (body == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String path, Map<String, String> query) throws Exception {
        JSONArray apps = catalogue.getJSONArray("apps");
        JSONArray found = new JSONArray();
        switch (path) {
            case "/APICall/OpenAppCall.aspx":
                return reply(true, "Install recorded.");
            case "/APICall/HitAdsReport.aspx":
                return reply(true, "Hit recorded.");
            case "/APICall/GetExitAdDetail.aspx":
                // The other apps of the catalogue, to promote on exit.
                for (int i = 0; i < apps.length(); i++) {
                    if (!apps.getJSONObject(i).getString("AppId").equals(query.get("AppId"))) {
                        found.put(apps.getJSONObject(i));
                    }
                }
                return reply(true, "").put("Key", found);
            case "/APICall/AppDetail.aspx":
                for (int i = 0; i < apps.length(); i++) {
                    if (apps.getJSONObject(i).getString("AppId").equals(query.get("AppId"))) {
                        found.put(apps.getJSONObject(i));
                    }
                }
                return found.length() == 0 ? reply(false, "No app found.") : reply(true, "").put("Key", found);
            case "/APICall/GetGroupAdsDetail.aspx":
                if (!catalogue.getString("GCampId").equals(query.get("GCampId"))) {
                    return reply(false, "No group found.");
                }
                return reply(true, "").put("GCampId", catalogue.getString("GCampId"))
                        .put("GroupName", catalogue.getString("GroupName")).put("Key", apps);
            default:
                return null;
        }
    }

    private static JSONObject reply(boolean success, String message) throws Exception {
        return new JSONObject().put("success", success).put("Msg", message);
    }

    private static byte[] placeholderPng() throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                image.setRGB(x, y, 0x7E57C2);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
