/*
 * Boots the test application on a random port and checks the events sent to the stream API. Each
 * HTTP request gives one signed event under the API event type, with the request's details, the
 * service's facts and the MDC trace id. An annotated controller method gives its own event
 * carrying its desc, timing and success or failure, even when called outside a request. KPI maps
 * go under the KPI type with app_name filled in when missing. Because events from every test share
 * one sink, each assertion waits for its own event by a distinctive field.
 */
package cn.com.pg.paas.monitor.testapp;

import cn.com.pg.paas.monitor.infrastructure.StreamingUtil;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MetricEventsTest extends StreamEventsTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private TestController controller;
    @Autowired
    private StreamingUtil streamingUtil;
    @LocalServerPort
    private int port;

    @Test
    void filterSendsOneSignedEventPerRequest() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.set("User-Agent", "test-agent");
        headers.set("X-Forwarded-For", "192.0.2.7");
        // The query holds both a marker (a=1) for finding the event and an api_key parameter that
        // should end up in the event.
        ResponseEntity<String> response = rest.exchange("/some/path?a=1&api_key=param-key", HttpMethod.GET,
                new HttpEntity<>(headers), String.class);

        Event event = awaitEvent(e -> "a=1&api_key=param-key".equals(e.body.path("query_string").asText()));
        // The event type ids and keys come from the test application's monitor.* settings:
        // "api-events" for API metrics and "test-key" as the subscription key header.
        assertEquals("api-events", event.eventTypeId);
        assertEquals("test-key", event.subscriptionKey);
        // A 64-hex-digit sign is a SHA-256 digest as SignUtil writes it, and appId travels in the
        // query beside it.
        assertTrue(event.query.matches(".*\\bsign=[0-9a-f]{64}.*") && event.query.contains("appId=test-app"), event.query);
        JsonNode body = event.body;
        assertEquals("/some/path", body.get("api_name").asText());
        assertEquals("GET /some/path", body.get("api_name_with_method").asText());
        assertEquals("GET", body.get("http_method").asText());
        assertEquals(200, body.get("http_status_code").asInt());
        assertEquals("test-agent", body.get("user_agent").asText());
        assertEquals("192.0.2.7", body.get("x_forwarded_for").asText());
        assertEquals("param-key", body.get("api_key").asText());
        assertEquals("test-app", body.get("app_name").asText());
        // The host part ends with the random port, so the port must come from local.server.port
        // and not the server.port setting.
        assertTrue(body.get("host").asText().endsWith(":" + port));
        // pod_name falls back from HOSTNAME to the host's name, so it is never empty.
        assertTrue(body.get("pod_name").asText().length() > 0);
        assertEquals("test-platform", body.get("platform").asText());
        // call_time is positive, and response_time can be 0 for a fast request but never negative.
        assertTrue(body.get("call_time").asLong() > 0 && body.get("response_time").asLong() >= 0);
        assertEquals("API_METRIC", body.get("dimension").get("monitorType").asText());
        // the trace id of the event is the one in the request's MDC
        assertTrue(response.getBody().matches("[0-9a-f]{32}"));
        assertEquals(response.getBody(), body.get("dimension").get("traceId").asText());

        HttpHeaders keyHeader = new HttpHeaders();
        keyHeader.set("apiKey", "header-key");
        // Without an api_key parameter, the apiKey header supplies the event's api_key.
        rest.exchange("/some/path?b=2", HttpMethod.GET, new HttpEntity<>(keyHeader), String.class);
        assertEquals("header-key", awaitEvent(e -> "b=2".equals(e.body.path("query_string").asText())).body.get("api_key").asText());
    }

    @Test
    void annotatedMethodSendsItsCallAndKeepsItsException() throws Exception {
        // An annotated endpoint gives two events, one from the filter and one from the annotation;
        // the desc picks out the annotation's event.
        assertEquals("done", rest.getForObject("/operation", String.class));
        JsonNode body = awaitEvent(e -> "an operation".equals(e.body.path("dimension").path("desc").asText())).body;
        assertEquals("/operation", body.get("api_name").asText());
        // A method that returns normally gets error code 0.
        assertEquals(0, body.get("error_code").asInt());
        assertTrue(body.get("response_time").asLong() >= 50);
        assertEquals("API_METRIC", body.get("dimension").get("monitorType").asText());

        // Calling the injected bean directly goes through its proxy, so the call is still
        // recorded. The method's own exception reaches the caller unchanged.
        IllegalStateException thrown = assertThrows(IllegalStateException.class, controller::failingOperation);
        assertEquals("failed on purpose", thrown.getMessage());
        body = awaitEvent(e -> "a failing operation".equals(e.body.path("dimension").path("desc").asText())).body;
        // A method that throws gets error code -1, and outside a request api_name falls back to
        // the method name.
        assertEquals(-1, body.get("error_code").asInt());
        // outside a request the method name stands for the URI
        assertEquals("failingOperation", body.get("api_name").asText());
    }

    @Test
    void kpiAddsTheAppNameOnlyWhenMissing() throws Exception {
        HashMap<String, Object> dimension = new HashMap<>();
        dimension.put("kpi", "without-name");
        // KPI maps are sent as the whole event body, without the API event fields.
        streamingUtil.sendKpiEventhub(dimension);
        Event event = awaitEvent(e -> "without-name".equals(e.body.path("kpi").asText()));
        assertEquals("kpi-events", event.eventTypeId);
        // app_name is missing from the map, so the service's name, "test-app", is added.
        assertEquals("test-app", event.body.get("app_name").asText());

        dimension = new HashMap<>();
        dimension.put("kpi", "with-name");
        // An app_name already in the map is kept, not replaced.
        dimension.put("app_name", "own-name");
        streamingUtil.sendKpiEventhub(dimension);
        assertEquals("own-name", awaitEvent(e -> "with-name".equals(e.body.path("kpi").asText())).body.get("app_name").asText());
    }
}
