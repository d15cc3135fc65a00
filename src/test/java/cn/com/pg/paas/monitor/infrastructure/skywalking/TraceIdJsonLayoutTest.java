/*
 * Checks that TraceIdJsonLayout, once started with a context and a Jackson formatter, sets the
 * system property logging.layout to JsonLayout. It also checks that the layout renders an event as
 * one JSON object carrying the message and a traceId field.
 */
package cn.com.pg.paas.monitor.infrastructure.skywalking;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.contrib.jackson.JacksonJsonFormatter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TraceIdJsonLayoutTest {

    @Test
    void writesJsonLinesWithTheTraceIdAndMarksTheLayoutInUse() throws Exception {
        // A fresh LoggerContext keeps the test's logger out of the application's logging setup.
        LoggerContext context = new LoggerContext();
        TraceIdJsonLayout layout = new TraceIdJsonLayout();
        layout.setContext(context);
        layout.setJsonFormatter(new JacksonJsonFormatter());
        // start is what sets logging.layout, so the property is checked only afterwards.
        layout.start();
        assertEquals("JsonLayout", System.getProperty("logging.layout"));

        LoggingEvent event = new LoggingEvent("test", context.getLogger("test"), Level.INFO, "hello", null, null);
        // doLayout's whole output must parse as a single JSON object for readTree to find the
        // fields.
        JsonNode line = new ObjectMapper().readTree(layout.doLayout(event));
        assertEquals("hello", line.get("message").asText());
        // without a trace agent the toolkit gives no trace id
        assertEquals("TID: N/A", line.get("traceId").asText());
    }
}
