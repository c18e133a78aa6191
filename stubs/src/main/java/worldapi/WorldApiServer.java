// Stand-in for the Minecraft World API on localhost:8080. Arguments: its API key, then the verified players.
package worldapi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WorldApiServer {
    public final Set<String> trusted = ConcurrentHashMap.newKeySet();
    public final Map<String, String> bans = new ConcurrentHashMap<>();
    public final Map<String, String> statuses = new ConcurrentHashMap<>();
    public volatile boolean healthy = true;
    private final String apiKey;
    private final List<String> verified;
    private final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);

    public WorldApiServer(String apiKey, List<String> verified) throws IOException {
        this.apiKey = apiKey;
        this.verified = verified;
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        WorldApiServer api = new WorldApiServer(args[0], List.of(args).subList(1, args.length));
        for (Scanner in = new Scanner(System.in); in.hasNextLine(); ) {
            api.healthy = !in.nextLine().trim().equals("down");
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        String uuid = exchange.getRequestHeaders().getFirst("X-Server-UUID");
        String body = new String(exchange.getRequestBody().readAllBytes());
        int status = 200;
        String answer;
        if (path.equals("/health")) {
            answer = String.valueOf(healthy);
        } else if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-Key"))) {
            status = 401;
            answer = "invalid API key";
        } else if (path.equals("/trust")) {
            trusted.add(uuid);
            answer = "trusted " + uuid;
        } else if (!trusted.contains(uuid)) {
            status = 403;
            answer = "server " + uuid + " is not trusted";
        } else if (path.equals("/status")) {
            statuses.put(uuid, body);
            answer = "status recorded";
        } else if (path.equals("/players")) {
            answer = String.join("\n", verified);
        } else if (path.endsWith("/verified")) {
            answer = String.valueOf(verified.contains(parts[2]));
        } else if (path.endsWith("/allowed")) {
            answer = String.valueOf(!bans.containsKey(parts[2]));
        } else {
            bans.put(parts[2], body);
            answer = "banned " + parts[2];
        }
        System.out.println("[World API] " + exchange.getRequestMethod() + " " + path + " " + body + " -> " + status + " " + answer);
        exchange.sendResponseHeaders(status, 0);
        exchange.getResponseBody().write(answer.getBytes());
        exchange.close();
    }
}
