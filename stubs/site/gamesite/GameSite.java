// Stand-in for the game site: the JDK's HTTP server on loopback at the port it is given, accounts in memory.
package gamesite;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class GameSite {

    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    public final Map<String, String> appIds = new ConcurrentHashMap<>();
    public final HttpServer server;
    public final String baseUrl;

    public GameSite(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/core/api/", this::answer);
        server.start();
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], UTF_8) : "");
        }
        String username = form.getOrDefault("username", "");
        String password = form.getOrDefault("password", "");
        String answer = "";
        switch (exchange.getRequestURI().getPath()) {
            case "/core/api/getBaseUrl.php":
                answer = baseUrl;
                break;
            case "/core/api/androidRegister.php":
                answer = passwords.putIfAbsent(username, password) != null ? json(409, "message", "That username is already taken.")
                        : json(200, "message", "Account created, you can log in now.");
                break;
            case "/core/api/androidLogin.php":
                answer = password.equals(passwords.get(username)) ? json(200, "cookie", "PHPSESSID=" + UUID.randomUUID())
                        : json(401, "message", "Wrong username or password.");
                break;
            case "/core/api/addAppId.php":
                appIds.put(username, form.getOrDefault("appId", ""));
                answer = json(200, "message", "Saved.");
        }
        exchange.sendResponseHeaders(answer.isEmpty() ? 404 : 200, 0);
        exchange.getResponseBody().write(answer.getBytes(UTF_8));
        exchange.close();
    }

    private static String json(int status, String key, String value) {
        return "{\"status\":" + status + ",\"" + key + "\":\"" + value + "\"}";
    }
}
