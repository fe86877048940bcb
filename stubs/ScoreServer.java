/*
 * Stand-in for the game's score server, which cannot be had here. A plain HTTP server for this
 * machine: GET /upload.php decodes num, user, ps and pp (App.encodeParam reversed; a score ends in
 * the character of its digit sum) and answers with lines built from them, or 400 when a value
 * does not decode. Start: java stubs/ScoreServer.java [port] (default 8080), then start the game
 * with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> (see README).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ScoreServer {
    /** Reverses App.encodeParam: two hex digits a character, byte - 21, xor 200, - 123. */
    static String decode(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            throw new IllegalArgumentException("not an even number of hex digits");
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            int b = Integer.parseInt(hex.substring(i, i + 2), 16);
            text.append((char) (((b - 21 & 0xff ^ 200) - 123) & 0xff));
        }
        return text.toString();
    }

    /** A score: its digits, then one character holding their sum. */
    static int score(String hex) {
        String text = decode(hex);
        String digits = text.substring(0, text.length() - 1);
        int sum = 0;
        for (char digit : digits.toCharArray()) {
            sum += digit - '0';
        }
        if (!digits.matches("[0-9]+") || (byte) sum != (byte) text.charAt(text.length() - 1)) {
            throw new IllegalArgumentException("bad score check");
        }
        return Integer.parseInt(digits);
    }

    static void upload(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        int status = 200;
        String body;
        try {
            String code = decode(query.get("num"));
            String user = decode(query.get("user"));
            if (!code.matches("[0-9]*") || !user.matches("[A-Z]*")) {
                throw new IllegalArgumentException("bad code or name");
            }
            body = "Scores received\nPlayer " + user + "\nCode " + code + "\nNormal " + score(query.get("ps"))
                    + "\nEndless " + score(query.get("pp"));
        } catch (RuntimeException e) {
            status = 400;
            body = "Bad request: " + e.getMessage();
        }
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload.php", ScoreServer::upload);
        server.start();
        System.out.println("score server on 127.0.0.1:" + port);
    }
}
