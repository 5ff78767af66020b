/*
 * Stand-in for the weather platform, which can't be reached here: a small HTTP server on
 * 127.0.0.1:80 that answers the three signed GET requests WeatherVallanixService makes
 * (/v3/devices/cpsp/weather/now, /forecast/daily and /aqi) from the apps and stations in this folder.
 * Start it from the project's root with `java stubs/WeatherPlatform.java`; it prints "ready" once it
 * listens. stubs/hosts points the platform's host name at this machine.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WeatherPlatform {
    private static final String BASE = "/v3/devices/cpsp/weather/";

    private final Properties mApps = new Properties();
    private final List<String[]> mStations = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        new WeatherPlatform(Path.of("stubs")).serve(80);
    }

    WeatherPlatform(Path folder) throws IOException {
        try (Reader reader = Files.newBufferedReader(folder.resolve("apps.properties"), StandardCharsets.UTF_8)) {
            mApps.load(reader);
        }
        for (String line : Files.readAllLines(folder.resolve("stations.csv"), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                mStations.add(line.split(","));
            }
        }
    }

    void serve(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("ready");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        if (!path.equals(BASE + "now") && !path.equals(BASE + "forecast/daily") && !path.equals(BASE + "aqi")) {
            reply(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        String key = mApps.getProperty(String.valueOf(query.get("app_id")));
        if (key == null || !sign(query, key).equals(query.get("sign"))) {
            reply(exchange, 401, "{\"error\":\"bad sign\"}");
            return;
        }
        String[] station = nearest(query.get("location"));
        if (station == null) {
            reply(exchange, 400, "{\"error\":\"bad location\"}");
            return;
        }
        String data;
        if (path.endsWith("now")) {
            data = String.format("\"now\":{\"text\":\"%s\",\"wind_dir\":\"%s\",\"wind_level\":\"%s\",\"temp\":\"%s\"}",
                    station[3], station[4], station[5], station[6]);
        } else if (path.endsWith("daily")) {
            data = String.format("\"daily\":[{\"temp_day\":\"%s\",\"temp_night\":\"%s\"}]", station[7], station[8]);
        } else {
            data = String.format("\"aqi\":{\"pm25\":\"%s\"}", station[9]);
        }
        reply(exchange, 200, "{\"data\":{\"location\":{\"name\":\"" + station[0] + "\"}," + data + "}}");
    }

    /** The station nearest to "lat:lon", or null when the location can't be read. */
    private String[] nearest(String location) {
        String[] latLon = location == null ? new String[0] : location.split(":");
        if (latLon.length != 2) {
            return null;
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(latLon[0]);
            lon = Double.parseDouble(latLon[1]);
        } catch (NumberFormatException e) {
            return null;
        }
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] station : mStations) {
            double dLat = Double.parseDouble(station[1]) - lat;
            double dLon = Double.parseDouble(station[2]) - lon;
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = station;
            }
        }
        return best;
    }

    /** HMAC-SHA256 keyed with the app's key over the sorted parameters and the key, as upper-case hex. */
    private static String sign(Map<String, String> query, String key) {
        String message = "app_id=" + query.get("app_id") + "&device_id=" + query.get("device_id")
                + "&device_model=" + query.get("device_model") + "&location=" + query.get("location")
                + "&os_type=" + query.get("os_type") + "&timestamp=" + query.get("timestamp") + "&key=" + key;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
