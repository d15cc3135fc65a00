/*
 * Boots the test application with its own ICustomApiMetric bean, which takes the place of the
 * default CustomMetric, and checks what that bean adds to the API metric events. The bean receives
 * the response body, stores it in the dimension and returns error code 42 unless the body ends in
 * "done". Events are found through StreamEventsTest's awaitEvent by their query string.
 */
package cn.com.pg.paas.monitor.testapp;

import cn.com.pg.paas.monitor.domain.entity.ApiLogExtend;
import cn.com.pg.paas.monitor.domain.services.ICustomApiMetric;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CustomMetricTest extends StreamEventsTest {

    @TestConfiguration
    static class OwnMetric {
        @Bean
        ICustomApiMetric customApiMetric() {
            return (body, request, response, handler, exception) -> {
                ApiLogExtend extend = new ApiLogExtend();
                // For "/operation" the body is "done", giving -1, which leaves the event's
                // error_code null. For "/some/path" the body is a trace id, giving 42.
                extend.setError_code(body.endsWith("done") ? -1 : 42);
                Map<String, Object> dimension = new HashMap<>();
                dimension.put("body", body);
                // monitorType and traceId are set here on purpose: the assertions below show that
                // the event keeps its own API_METRIC and real trace id, so custom entries do not
                // override them.
                dimension.put("monitorType", "OWN");
                dimension.put("traceId", "own");
                extend.setDimension(dimension);
                return extend;
            };
        }
    }

    @Autowired
    private TestRestTemplate rest;

    @Test
    void ownMetricSeesTheBodyAndAddsToTheEvent() throws Exception {
        String traceId = rest.getForObject("/some/path?custom=1", String.class);
        // "/some/path" answers with the request's trace id, 32 lowercase hex digits. The same
        // value is then expected as both the body and the traceId in the event.
        assertTrue(traceId.matches("[0-9a-f]{32}"), traceId);

        JsonNode body = awaitEvent(e -> "custom=1".equals(e.body.path("query_string").asText())).body;
        assertEquals(42, body.get("error_code").asInt());
        // The metric sees the exact body sent to the client, here the trace id.
        assertEquals(traceId, body.get("dimension").get("body").asText());
        assertEquals("API_METRIC", body.get("dimension").get("monitorType").asText());
        assertEquals(traceId, body.get("dimension").get("traceId").asText());

        // -1 leaves the event's error code unset
        assertEquals("done", rest.getForObject("/operation?custom=2", String.class));
        body = awaitEvent(e -> "custom=2".equals(e.body.path("query_string").asText())).body;
        // JSON null, not -1: the custom -1 means no error code.
        assertTrue(body.get("error_code").isNull());
        assertEquals("done", body.get("dimension").get("body").asText());
    }
}
