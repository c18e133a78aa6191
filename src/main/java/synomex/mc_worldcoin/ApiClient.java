/*
 * Sends the plugin's requests to the Minecraft World API over HTTP. Each public method builds a
 * path and a plain-text body and passes them to send. send adds the server UUID and API key
 * headers, waits up to 10 seconds and returns the response body. Yes/no answers are parsed from
 * that body, and list answers are split into lines.
 */
package synomex.mc_worldcoin;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

public class ApiClient {
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final String baseUrl;
    private final String[] headers;

    public ApiClient(String serverUuid, String apiKey, String environment, MCWorldcoin plugin) {
        // Header names and values alternate, as HttpRequest.Builder.headers expects. A null key
        // becomes an empty string because the builder rejects null header values.
        this.headers = new String[] {"X-Server-UUID", serverUuid, "X-API-Key", apiKey == null ? "" : apiKey};
        // Any environment other than "dev" uses the public API. A null environment throws
        // NullPointerException here.
        this.baseUrl = environment.equals("dev") ? "http://localhost:8080" : "https://api.minecraftworld.org";
    }

    public void askApiToTrustServer() throws Exception {
        send("POST", "/trust", "");
    }

    public void updateServerStatus(int playerCount, int maxPlayers) throws Exception {
        send("POST", "/status", "playerCount=" + playerCount + "&maxPlayers=" + maxPlayers);
    }

    public boolean healthCheck() throws Exception {
        // Boolean.parseBoolean is true only for "true" in any case, so any other body reads as
        // false.
        return Boolean.parseBoolean(send("GET", "/health", ""));
    }

    public boolean isPlayerVerified(String playerName) throws Exception {
        // The name goes into the path unencoded. Characters that are illegal in a URI make
        // URI.create throw IllegalArgumentException.
        return Boolean.parseBoolean(send("GET", "/players/" + playerName + "/verified", ""));
    }

    public boolean isPlayerAllowed(String playerName) throws Exception {
        return Boolean.parseBoolean(send("GET", "/players/" + playerName + "/allowed", ""));
    }

    public List<String> getVerifiedUsers() throws Exception {
        // Each line of the body becomes one entry, so an empty body gives an empty list.
        return send("GET", "/players", "").lines().toList();
    }

    public void banPlayer(String playerName, String reason) throws Exception {
        send("POST", "/players/" + playerName + "/ban", reason);
    }

    private String send(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path))
            .timeout(Duration.ofSeconds(10))
            .headers(headers)
            .method(method, HttpRequest.BodyPublishers.ofString(body))
            .build();
        HttpResponse<String> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (ConnectException e) {
            throw new IOException("Could not reach the Minecraft World API at " + baseUrl, e);
        }
        // Any status other than 200, including other 2xx codes, fails. An example message is "API
        // answered 403: server u1 is not trusted".
        if (response.statusCode() != 200) {
            throw new IOException("API answered " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }
}
