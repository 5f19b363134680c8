/*
 * Stand-in for the Willy assistant hub, the server outside this app that WillyAssistSession's
 * queries go to (BackgroundTask mode 2). POST /api/v1/command with "Authorization: Bearer <token>"
 * and JSON {query, session_id, source}; it answers {"reply": ...} made from the query (a blank query
 * gets an empty reply); 401 {"detail": ...} on a wrong token and a bare 401 when no token is sent.
 * Listens on 127.0.0.1 only.
 * Start it with: java stubs/hub/HubServer.java [port, default 8787] [token, default dev-token]
 */
package hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HubServer {
    private static final Pattern QUERY = Pattern.compile("\"query\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        String token = args.length > 1 ? args[1] : "dev-token";
        start(port, token);
        System.out.println("Willy hub stand-in on http://127.0.0.1:" + port + " (token " + token + ")");
    }

    /** Starts the hub on 127.0.0.1; port 0 picks a free one (read it from getAddress()). */
    public static HttpServer start(int port, String token) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/command", exchange -> {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            String auth = header == null ? "" : header.trim();
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"detail\":\"Use POST\"}");
            } else if (auth.isEmpty() || auth.equals("Bearer")) {
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
            } else if (!auth.equals("Bearer " + token)) {
                answer(exchange, 401, "{\"detail\":\"Invalid or expired token\"}");
            } else {
                Matcher m = QUERY.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String query = m.find() ? unescape(m.group(1)).trim() : "";
                answer(exchange, 200, "{\"reply\":\"" + escape(query.isEmpty() ? "" : "You asked: " + query) + "\"}");
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u': sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: sb.append(e);
            }
        }
        return sb.toString();
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
