/*
 * Stand-in for the Xtream portal (player_api.php) and the platform (config.php, api/trialinfo.php).
 * java stubs/StandIn.java PORT DATA.properties (see example.properties; {self} is this server).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class StandIn {
    private final Properties data;
    private final HttpServer server;

    public StandIn(int port, Properties data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/player_api.php", x -> reply(x, userInfo(query(x))));
        server.createContext("/config.php", x -> reply(x, "{\"portals\":["
            + get("config.portals").replaceAll("\\s*([^,]+?)\\s*(,|$)", "{\"url\":\"$1\"}$2")
            + "],\"primaryPortal\":" + str(get("config.primaryPortal")) + "}"));
        server.createContext("/api/trialinfo.php", x -> reply(x, "{\"subscribe\":" + str(get("trial.subscribe"))
            + ",\"telegram\":" + str(get("trial.telegram")) + ",\"price\":" + str(get("trial.price")) + "}"));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String get(String key) {
        return data.getProperty(key, "").trim().replace("{self}", url());
    }

    /** auth 1 with the user's status, expiry and message when the password matches; else auth 0. */
    private String userInfo(Map<String, String> q) {
        String user = "user." + q.get("username");
        if (!data.containsKey(user + ".password") || !get(user + ".password").equals(q.get("password"))) {
            return "{\"user_info\":{\"auth\":0}}";
        }
        String exp = get(user + ".exp");
        if (exp.matches("[+-]\\d+[dhm]")) {
            long unit = Map.of('d', 86_400L, 'h', 3_600L, 'm', 60L).get(exp.charAt(exp.length() - 1));
            exp = "" + (System.currentTimeMillis() / 1000 + unit * Long.parseLong(exp.substring(0, exp.length() - 1)));
        }
        String status = get(user + ".status");
        return "{\"user_info\":{\"auth\":1,\"status\":" + str(status.isEmpty() ? "Active" : status)
            + ",\"exp_date\":" + (exp.isEmpty() ? "null" : str(exp)) + ",\"message\":" + str(get(user + ".message")) + "}}";
    }

    private static Map<String, String> query(HttpExchange x) {
        Map<String, String> q = new HashMap<>();
        for (String pair : String.valueOf(x.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = (pair + "=").split("=", 2);
            q.put(kv[0], URLDecoder.decode(kv[1].substring(0, kv[1].length() - 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange x, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(200, body.length);
        try (var out = x.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        Properties data = new Properties();
        data.load(Files.newBufferedReader(Path.of(args[1])));
        System.out.println("Stand-in server at " + new StandIn(Integer.parseInt(args[0]), data).url());
    }
}
