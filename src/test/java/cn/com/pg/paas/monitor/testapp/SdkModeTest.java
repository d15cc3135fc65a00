/*
 * Runs the application with monitor.eventhub-type set to STREAM_SDK and checks that request and
 * KPI events land in files written by StreamTemplate, not at the HTTP endpoint that the base class
 * records. StreamTemplate appends each message as one line to a file named after the event type
 * id, inside the folder given by stream.sdk.dir. So this class points that property at a JUnit
 * temporary folder before any test runs, then polls the files.
 */
package cn.com.pg.paas.monitor.testapp;

import cn.com.pg.paas.monitor.infrastructure.StreamingUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "monitor.eventhub-type=STREAM_SDK")
class SdkModeTest extends StreamEventsTest {

    @TempDir
    static Path folder;

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private StreamingUtil streamingUtil;

    @BeforeAll
    static void sdkFolder() {
        System.setProperty("stream.sdk.dir", folder.toString());
    }

    @AfterAll
    static void clearSdkFolder() {
        // Cleared so that later test classes in the same JVM fall back to StreamTemplate's default
        // folder, the system temporary folder.
        System.clearProperty("stream.sdk.dir");
    }

    @Test
    void eventsGoThroughTheStreamTemplateInsteadOfHttp() throws Exception {
        rest.getForObject("/some/path?sdk=1", String.class);
        HashMap<String, Object> dimension = new HashMap<>();
        dimension.put("kpi", "sdk");
        streamingUtil.sendKpiEventhub(dimension);

        assertTrue(awaitLine(folder.resolve("api-events"), "\"query_string\":\"sdk=1\""));
        assertTrue(awaitLine(folder.resolve("kpi-events"), "\"app_name\":\"test-app\""));
        // Checks at once that neither marker reached the HTTP endpoint; the markers sdk=1 and kpi
        // sdk set this test's events apart from other classes' events in the shared list.
        assertTrue(noEventWithin(0, e -> "sdk=1".equals(e.body.path("query_string").asText()) || "sdk".equals(e.body.path("kpi").asText())));
    }

    private static boolean awaitLine(Path file, String part) throws Exception {
        // Tries up to 100 times with a 100 ms pause after each miss, so about 10 s in all. The
        // file does not exist until the first send.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            if (Files.exists(file) && Files.readAllLines(file).stream().anyMatch(line -> line.contains(part))) {
                return true;
            }
        }
        return false;
    }
}
