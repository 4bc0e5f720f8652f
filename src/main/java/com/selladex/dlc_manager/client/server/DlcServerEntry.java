package com.selladex.dlc_manager.client.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

/**
 * A server's DLC API as the client reaches it: host, port and token. Its calls give the "data" of
 * the answer and throw IOException for a failed call or an answer that is not ok.
 */
public final class DlcServerEntry {
    /**
     * One client serves every entry and the outside calls made through send. An HttpClient is
     * built to be shared across threads and requests.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    public final String host;
    public final int port;
    public final String token;

    public DlcServerEntry(String host, int port, String token) {
        this.host = host;
        this.port = port;
        this.token = token;
    }

    /**
     * The multiplayer server the client is on, with the settings serverPort and serverPassword;
     * null when it is on none.
     */
    public static DlcServerEntry forCurrentServer() {
        ServerData server = Minecraft.getInstance().getCurrentServer();
        if (server == null || server.ip == null || server.ip.isBlank()) {
            return null;
        }
        try {
            // The address may carry the game port ("host:port"); an IPv6 host keeps its brackets.
            String host = URI.create("minecraft://" + server.ip.trim()).getHost();
            // getHost is null when the authority does not parse as a server address. The API port
            // and token come from the settings, never from the game address.
            return host == null ? null : new DlcServerEntry(host, DlcPathConfig.getServerPort(), DlcPathConfig.getServerPassword());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A GET when body is null, else a POST of the JSON body. */
    public JsonObject call(String path, JsonObject body) throws IOException {
        // Seconds to milliseconds: a setting of 30 gives 30000.
        return call(path, body, DlcPathConfig.getTaskTimeoutSeconds() * 1000L);
    }

    public JsonObject call(String path, JsonObject body, long timeoutMillis) throws IOException {
        HttpRequest.Builder request = request(path, timeoutMillis);
        return data(send(body == null ? request.GET() : request.header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))));
    }

    /** Sends a file to the server's /api/file/upload, to a path in its game directory. */
    public JsonObject upload(String target, Path file, long timeoutMillis) throws IOException {
        String path = "/api/file/upload?path=" + URLEncoder.encode(target, StandardCharsets.UTF_8);
        return data(send(request(path, timeoutMillis).POST(HttpRequest.BodyPublishers.ofFile(file))));
    }

    private HttpRequest.Builder request(String path, long timeoutMillis) {
        return HttpRequest.newBuilder(URI.create("http://" + host + ":" + port + path))
                .timeout(Duration.ofMillis(Math.max(1, timeoutMillis)))
                .header("Authorization", "Bearer " + token);
    }

    /** The body of a 2xx answer to any request; the client helper for outside services too. */
    public static String send(HttpRequest.Builder request) throws IOException {
        try {
            HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
            // Any 2xx passes: 200 and 204 both do, while 304 fails. The error text carries the
            // status and the answer body.
            if (response.statusCode() / 100 != 2) {
                throw new IOException("HTTP " + response.statusCode() + ": " + response.body());
            }
            return response.body();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the calling thread still sees it after the
            // IOException.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }

    private static JsonObject data(String body) throws IOException {
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            JsonElement data = root.get("data");
            // ok is read case-insensitively and counts as false when missing. data must be an
            // object, not merely present.
            if (!JsonCaseUtil.getBooleanIgnoreCase(root, "ok", false) || data == null || !data.isJsonObject()) {
                throw new IOException("Bad answer: " + body);
            }
            return data.getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Bad answer: " + body, e);
        }
    }
}
