/*
 * Starts the application with monitor.open=false. It checks that neither a request nor a KPI event
 * reaches the base class's recording endpoint, while the request itself still gets a 200.
 */
package cn.com.pg.paas.monitor.testapp;

import cn.com.pg.paas.monitor.infrastructure.StreamingUtil;

import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "monitor.open=false")
class SwitchOffTest extends StreamEventsTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private StreamingUtil streamingUtil;

    @Test
    void nothingIsSentAndTheApplicationStillAnswers() throws Exception {
        assertEquals(HttpStatus.OK, rest.getForEntity("/some/path?off=1", String.class).getStatusCode());
        HashMap<String, Object> dimension = new HashMap<>();
        dimension.put("kpi", "off");
        streamingUtil.sendKpiEventhub(dimension);

        // Waits 1.5 s for any late event. The markers off=1 and kpi off keep other classes' events
        // in the shared list from counting.
        assertTrue(noEventWithin(1500, e -> "off=1".equals(e.body.path("query_string").asText()) || "off".equals(e.body.path("kpi").asText())));
    }
}
