/*
 * Boots the test application with one extra health indicator that a static flag can switch DOWN.
 * It checks the readiness and liveness probes in JSON and in Prometheus text, and the actuator
 * info endpoint. The property in the annotation puts only that indicator in the liveness group,
 * while readiness aggregates every indicator except the left-out ones. Each DOWN check resets the
 * flag in a finally block so later tests see UP.
 */
package cn.com.pg.paas.monitor.testapp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootVersion;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "health.group.liveness.include=switchable")
class ProbesAndInfoTest extends StreamEventsTest {

    /**
     * Static so the indicator bean's lambda can read it. Volatile because server threads read it
     * while the test thread flips it.
     */
    private static volatile boolean down;

    @TestConfiguration
    static class Indicators {
        @Bean
        HealthIndicator switchableHealthIndicator() {
            // The bean name "switchableHealthIndicator" appears in the probes as "switchable".
            return () -> down ? Health.down().withDetail("reason", "switched").build() : Health.up().build();
        }
    }

    @Autowired
    private TestRestTemplate rest;

    private ResponseEntity<String> get(String uri, String accept) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.ACCEPT, accept);
        return rest.exchange(uri, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    private JsonNode json(String uri) throws Exception {
        return new ObjectMapper().readTree(get(uri, "application/json").getBody());
    }

    @Test
    void readinessAggregatesAllButTheExcludedIndicators() throws Exception {
        JsonNode health = json("/readiness");
        assertEquals("UP", health.get("status").asText());
        assertTrue(health.get("details").has("switchable"));
        // diskSpace, an indicator Spring Boot registers by default, must not be part of readiness.
        assertFalse(health.get("details").has("diskSpace"));

        down = true;
        try {
            ResponseEntity<String> response = get("/readiness", "application/json");
            // One DOWN indicator makes readiness DOWN, and DOWN is answered with HTTP 500.
            assertEquals(500, response.getStatusCodeValue());
            assertEquals("DOWN", new ObjectMapper().readTree(response.getBody()).get("status").asText());

            // Asking twice checks that a repeated text request still gives 500 and the same gauge
            // lines. The metrics made for the first answer must not break the second.
            for (int ask = 0; ask < 2; ask++) {
                response = get("/readiness", "text/plain");
                assertEquals(500, response.getStatusCodeValue());
                assertTrue(response.getHeaders().getContentType().toString().startsWith("text/plain"));
                // In the text format a DOWN status shows as the value 1.0, both for the total and
                // for the indicator.
                assertTrue(response.getBody().contains("total_health_status 1.0"), response.getBody());
                // The leading newline makes "switchable" match only at the start of a line, not
                // inside another metric's name.
                assertTrue(response.getBody().contains("\nswitchable 1.0"), response.getBody());
            }
        } finally {
            down = false;
        }
    }

    @Test
    void livenessTakesOnlyTheIncludedIndicators() throws Exception {
        // fieldNames follows the order of the JSON object; exactly one name, "switchable", must be
        // there.
        Iterator<String> names = json("/liveness").get("details").fieldNames();
        assertEquals("switchable", names.next());
        assertFalse(names.hasNext());
    }

    @Test
    void infoListsTheNonTestJarsAndTheSpringBootVersion() throws Exception {
        JsonNode info = json("/actuator/info");
        assertEquals(SpringBootVersion.getVersion(), info.get("springBootVersion").asText());
        // Only jars listed in the test dependency file and not marked as test scope appear, in
        // file order, as groupId, artifactId and version objects. Any change of order or field
        // names breaks this exact string match.
        assertEquals("[{\"groupId\":\"org.example\",\"artifactId\":\"kept-lib\",\"version\":\"1.2\"},"
                + "{\"groupId\":\"org.example\",\"artifactId\":\"nested-lib\",\"version\":\"0.3\"}]", info.get("jar").toString());
    }
}
