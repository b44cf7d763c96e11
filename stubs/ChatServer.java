// Stands in for the chat server, which is not in this repo. Runs with the JDK alone:
//   java stubs/ChatServer.java [port]      (port 8080 by default, on loopback)
// POST /api/calls/decline keeps and prints each declined call with its user and sig and answers 204;
// any GET gets a plain HTML page that names the path asked for and lists the calls declined so far.

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        List<String> declined = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            if (method.equals("POST") && path.equals("/api/calls/decline")) {
                Map<String, String> form = new HashMap<>();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
                String call = "call " + form.get("call_id") + " declined by user " + form.get("user_id")
                        + " (sig " + form.get("sig") + ")";
                declined.add(call);
                System.out.println(call);
                exchange.sendResponseHeaders(204, -1);
            } else if (method.equals("GET")) {
                StringBuilder page = new StringBuilder("<!doctype html><title>chat</title><p>Chat page for ")
                        .append(path).append("</p><p>Declined calls:</p><ul>");
                for (String call : declined) page.append("<li>").append(call).append("</li>");
                byte[] bytes = page.append("</ul>").toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("chat server stand-in on http://localhost:" + port);
    }
}
