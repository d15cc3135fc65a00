/*
 * Logback JSON layout that adds a traceId field to each logged event, with the value produced by
 * the SkyWalking pattern converter for that event. Starting the layout also sets the system
 * property logging.layout to JsonLayout.
 */
package cn.com.pg.paas.monitor.infrastructure.skywalking;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.contrib.json.classic.JsonLayout;

import java.util.Map;

import org.apache.skywalking.apm.toolkit.log.logback.v1.x.LogbackPatternConverter;

public class TraceIdJsonLayout extends JsonLayout {

    public static final String TRACEID_ATTR_NAME = "traceId";
    public static final String SYSTEM_ENV_PROP_KEY = "logging.layout";
    public static final String SYSTEM_ENV_PROP_VALUE = "JsonLayout";
    protected boolean includeTraceId = true;

    private LogbackPatternConverter skywalkingLogbackPatternConverter = new LogbackPatternConverter();

    @Override
    public void start() {
        super.start();
        System.setProperty(SYSTEM_ENV_PROP_KEY, SYSTEM_ENV_PROP_VALUE);
    }

    @Override
    protected void addCustomDataToJsonMap(Map<String, Object> map, ILoggingEvent event) {
        // The include flag passed to add is includeTraceId, so setting it to false leaves traceId
        // out of the JSON map.
        add(TRACEID_ATTR_NAME, includeTraceId, skywalkingLogbackPatternConverter.convert(event), map);
    }

    public boolean isIncludeTraceId() {
        return includeTraceId;
    }

    public void setIncludeTraceId(boolean includeTraceId) {
        this.includeTraceId = includeTraceId;
    }

}
