/*
 * Stand-in for the game's score server, which can't be had: a small HTTP server on this
 * machine's loopback (JDK com.sun.net.httpserver). It keeps the hill records sent to it, lists
 * them at /records, and answers the game's success text for a well-formed record
 * (/MAXX/R/<name>/Foofa_<hill>/<points>.<tenths>, hill 0..17, points above 0) and an error
 * text for anything else. Start: java stubs/ScoreServer.java [port], 8765 by default.
 */
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

public class ScoreServer {

    static final Pattern RECORD = Pattern.compile("/MAXX/R/([^/]+)/Foofa_(\\d+)/(\\d+)\\.(\\d)");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        List<String> records = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String answer;
            synchronized (records) {
                Matcher record = RECORD.matcher(path);
                if (path.equals("/records")) {
                    answer = String.join("\n", records);
                } else if (record.matches() && Integer.parseInt(record.group(2)) < 18
                        && Integer.parseInt(record.group(3)) * 10 + Integer.parseInt(record.group(4)) > 0) {
                    records.add(record.group(1) + " " + record.group(2) + " " + record.group(3) + "." + record.group(4));
                    System.out.println("record " + records.get(records.size() - 1));
                    answer = "INF/Wynik zostal wprowadzony.";
                } else {
                    answer = "ERR/Niepoprawny wynik.";
                }
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("score server on port " + port);
    }
}
