// Stand-in for the stream API server, which can't be had here. Run: java stubs/StreamApiServer.java PORT KEY
// Takes POST /<eventTypeId> on localhost:PORT, answers 401 when the Ocp-Apim-Subscription-Key header is not KEY,
// else prints one line per event (event type id, query parameters, body) and acknowledges it in JSON.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StreamApiServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String key = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, key));
        server.start();
        System.out.println("stream API stand-in listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange, String key) throws IOException {
        String eventTypeId = exchange.getRequestURI().getPath().substring(1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String answer;
        int status;
        if (!"POST".equals(exchange.getRequestMethod()) || eventTypeId.isEmpty()) {
            status = 404;
            answer = "{\"result\":false,\"message\":\"POST /<eventTypeId> only\"}";
        } else if (!key.equals(exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key"))) {
            status = 401;
            answer = "{\"result\":false,\"message\":\"invalid subscription key\"}";
        } else {
            status = 200;
            String text = new String(body, StandardCharsets.UTF_8);
            synchronized (StreamApiServer.class) {
                System.out.println("event " + eventTypeId + " query " + exchange.getRequestURI().getRawQuery() + " body " + text);
            }
            answer = "{\"result\":true,\"eventTypeId\":\"" + eventTypeId + "\",\"bytes\":" + body.length + "}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
