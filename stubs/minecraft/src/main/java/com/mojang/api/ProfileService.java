// Stand-in for Mojang's profile service: a player name to its profile id, and a profile id to the profile with its textures.
package com.mojang.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * Answers {@code GET /users/profiles/minecraft/<name>} and {@code GET /session/minecraft/profile/<id>} on the
 * loopback address from the files of a folder: each {@code *.json} file holds one profile as the session service
 * gives it ({@code {"id": "<32 hex digits>", "name": ..., "properties": [{"name": "textures", "value": ..., "signature": ...}]}}).
 * Usage: {@code ProfileService <folder> [port]}.
 */
public final class ProfileService {
    private ProfileService() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Profile service: " + address(server));
    }

    public static HttpServer start(Path folder, int port) throws IOException {
        // Mojang's look-ups are remote HTTPS services; this one serves plain HTTP on the loopback
        // address only, and port 0 lets the system pick a free port, which address then reports.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/users/profiles/minecraft/", exchange -> {
            JsonObject profile = find(folder, "name", exchange);
            if (profile != null) {
                JsonObject id = new JsonObject();
                id.add("id", profile.get("id"));
                id.add("name", profile.get("name"));
                profile = id;
            }
            answer(exchange, profile);
        });
        server.createContext("/session/minecraft/profile/", exchange -> answer(exchange, find(folder, "id", exchange)));
        server.start();
        return server;
    }

    /** The base address both look-ups are under. */
    public static String address(HttpServer server) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** The profile whose {@code key} member is the last segment of the request's path, ignoring case. */
    private static JsonObject find(Path folder, String key, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String wanted = path.substring(path.lastIndexOf('/') + 1);
        List<Path> files;
        try (Stream<Path> listed = Files.list(folder)) {
            files = listed.filter(file -> file.toString().endsWith(".json")).toList();
        }
        for (Path file : files) {
            JsonObject profile = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            if (profile.get(key).getAsString().equalsIgnoreCase(wanted)) {
                return profile;
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, JsonObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
