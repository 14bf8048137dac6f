package com.example.orbitaldeliverydemo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A plain stand-in for the delivery backend (https://backend.example/), which commands drones and
 * can't be had. An HTTP server on 127.0.0.1 that answers the app's five calls from what it is sent:
 * a call without the accepted apiKey gets 403; setMobileStatus/, setCorData/ and setDeviations/ keep
 * their parameters; getDroneStatus/ answers the drone's status, which the drone's side sets with
 * {@link #setDroneStatus}; saveCorImage/ keeps the decoded Base64 image (400 when it does not
 * decode).
 */
public class BackendStandIn {
    private final HttpServer server;
    private final String apiKey;
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private volatile String droneStatus = "unknown";
    private volatile byte[] image;

    public BackendStandIn(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address the app's setting "backendURL" points at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The last value sent under a parameter name (mStatus, compass, devX, ...), or null. */
    public String get(String name) {
        return values.get(name);
    }

    public byte[] image() {
        return image;
    }

    /** The drone's side: the status that getDroneStatus/ answers from now on. */
    public void setDroneStatus(String status) {
        droneStatus = status;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = "POST".equals(exchange.getRequestMethod())
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parse(query);
        String call = exchange.getRequestURI().getPath();
        int code = 200;
        String body = "OK";
        if (!apiKey.equals(params.remove("apiKey"))) {
            code = 403;
            body = "wrong apiKey";
        } else if (call.equals("/getDroneStatus/")) {
            body = "{\"status\":\"" + droneStatus + "\"}";
        } else if (call.equals("/saveCorImage/")) {
            try {
                image = Base64.getMimeDecoder().decode(params.getOrDefault("image", ""));
            } catch (IllegalArgumentException e) {
                code = 400;
                body = "image does not decode";
            }
        } else if (call.equals("/setMobileStatus/") || call.equals("/setCorData/") || call.equals("/setDeviations/")) {
            values.putAll(params);
        } else {
            code = 404;
            body = "no such call";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
