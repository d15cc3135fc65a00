/*
 * Gives the test classes that extend it one HTTP endpoint on localhost, which records every event
 * the application posts to monitor.url. The Spring property is filled lazily through url(), which
 * starts the server on first use. The handler appends each request to a static list, which
 * awaitEvent and noEventWithin then search. Server and list are static, so every subclass in one
 * JVM shares them and must tell its own events apart by their content.
 */
package cn.com.pg.paas.monitor.testapp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Points monitor.url at a stream API on this machine that keeps every event it receives.
 */
public abstract class StreamEventsTest {

    public static class Event {
        public String eventTypeId;
        public String query;
        public String subscriptionKey;
        public JsonNode body;
    }

    private static final List<Event> EVENTS = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    @DynamicPropertySource
    static void streamUrl(DynamicPropertyRegistry registry) {
        registry.add("monitor.url", StreamEventsTest::url);
    }

    /**
     * Synchronized so that concurrent context starts create only one server. Port 0 lets the
     * system pick a free port, which is read back through getAddress.
     */
    private static synchronized String url() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/", exchange -> {
                Event event = new Event();
                // The path minus its leading slash becomes the event type id, so /api-events gives
                // api-events.
                event.eventTypeId = exchange.getRequestURI().getPath().substring(1);
                event.query = exchange.getRequestURI().getQuery();
                event.subscriptionKey = exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
                event.body = new ObjectMapper().readTree(exchange.getRequestBody());
                EVENTS.add(event);
                // A length of -1 sends the 200 with no response body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
        }
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    protected static Event awaitEvent(Predicate<Event> wanted) throws InterruptedException {
        // Scans the whole list up to 100 times, 100 ms apart, so it gives up after about 10 s.
        for (int i = 0; i < 100; i++) {
            for (Event event : EVENTS) {
                if (wanted.test(event)) {
                    return event;
                }
            }
            Thread.sleep(100);
        }
        // fail throws, so this return never yields a value; the generic return type only lets the
        // method compile.
        return fail("no such event arrived");
    }

    protected static boolean noEventWithin(long millis, Predicate<Event> unwanted) throws InterruptedException {
        // Sleeps first so that late events can still arrive. With 0 it checks only what is already
        // there.
        Thread.sleep(millis);
        return EVENTS.stream().noneMatch(unwanted);
    }
}
