/*
 * Sends metric events to a streaming endpoint, either as an HTTP POST or through a StreamTemplate
 * bean, as chosen by monitor.eventhub-type. sendEventhub sends an ApiLogObject and sendKpiEventhub
 * sends a KPI dimension map. Both build the target URL from the configured base URL plus the
 * matching event type id and return a short result string. Both are annotated to run on the
 * sendEventHubExecutor executor, and monitor.open, which defaults to true, turns sending off.
 * Exceptions thrown during the send are logged and leave a null result.
 */
package cn.com.pg.paas.monitor.infrastructure;

import cn.com.pg.paas.monitor.domain.entity.ApiLogObject;
import cn.com.pg.paas.monitor.domain.enums.SendType;
import cn.com.pg.paas.monitor.domain.properties.StreamApiProperties;
import cn.com.pg.paas.monitor.infrastructure.util.HttpUtil;
import cn.com.pg.paas.monitor.infrastructure.util.JsonUtil;
import cn.com.pg.paas.monitor.infrastructure.util.LoggerUtil;
import cn.com.pg.paas.stream.framework.StreamTemplate;

import java.util.HashMap;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.annotation.Async;

public class StreamingUtil implements ApplicationContextAware {

    @Value("${spring.application.name}")
    private String applicationName;

    /**
     * Keeps the first context it is given; later calls to setApplicationContext are ignored.
     */
    private ApplicationContext applicationContext = null;

    /**
     * Must be exactly a SendType name, because SendType.valueOf throws for any other text.
     */
    @Value("${monitor.eventhub-type:STREAM_API}")
    private String eventhubType;

    @Value("${monitor.open:true}")
    private boolean isOpen;

    @Autowired
    private StreamApiProperties streamApiProperties;

    @Autowired
    private LoggerUtil loggerUtil;

    @Autowired
    private JsonUtil jsonUtil;

    @Autowired
    private HttpUtil httpUtil;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        if (this.applicationContext == null) {
            this.applicationContext = applicationContext;
        }
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    public String getEventhubType() {
        return eventhubType;
    }

    public void setEventhubType(String eventhubType) {
        this.eventhubType = eventhubType;
    }

    @Async("sendEventHubExecutor")
    public String sendEventhub(ApiLogObject object) {

        // When closed, returns a message without sending, for example "API Metric Send Event
        // isOpen Isfalse!".
        if (!isOpen) {
            return "API Metric Send Event isOpen Is" + isOpen + "!";
        }

        // Parsed outside the try block, so an unknown type propagates to the caller instead of
        // being logged.
        SendType sendType = SendType.valueOf(eventhubType);

        loggerUtil.debug(StreamingUtil.class, "pre sendEventhub");

        String result = null;
        boolean isSuccess = false;

        StringBuilder url = new StringBuilder();

        try {

            // Uses the API metric event type id. The URL is the base URL followed directly by the
            // id, e.g. "B/" and "7" give "B/7".
            String eventTypeId = streamApiProperties.getApiMetricEventTypeId();
            url.append(streamApiProperties.getUrl()).append(eventTypeId);

            if (sendType == SendType.STREAM_API) {

                result = httpUtil.restPost(url.toString(), object) + " STREAM_API EventTypeId:%s "+ eventTypeId;

            } else if (sendType == SendType.STREAM_SDK) {

                // The template is looked up from the context on each send, so a StreamTemplate
                // bean is needed only when STREAM_SDK is selected.
                StreamTemplate streamTemplate = applicationContext.getBean(StreamTemplate.class);

                // The object is sent as JSON, and isSuccess is the template's own report of the
                // send.
                isSuccess = streamTemplate.send(eventTypeId, jsonUtil.toJson(object));

                result = String.format("{‘result’: '%s',‘message’: ‘EventTypeId:%s send STREAM_SDK %s ’}", isSuccess, eventTypeId, isSuccess);

            }

            loggerUtil.debug(StreamingUtil.class, String.format("after sendEventhub API Metric Execution result：%s，Execution parameters：%s", result,jsonUtil.toJson(object))
            );

        } catch (Exception ex) {

            // A failure before result is set returns null. A failure in the debug log only keeps
            // the result already built.
            loggerUtil.error(StreamingUtil.class, ex);
        }

        return result;
    }

    @Async("sendEventHubExecutor")
    public String sendKpiEventhub(HashMap<String, Object> dimension) {

        String result = null;
        String appName = "app_name";
        StringBuilder url = new StringBuilder();

        try {
            // Unlike sendEventhub, the open check and type parsing sit inside the try block, so an
            // unknown type is logged and null is returned.
            if (!isOpen) {

                return "KPI Metric Send Event isOpen Is" + isOpen + "!";

            }

            SendType sendType = SendType.valueOf(eventhubType);

            // Adds app_name from spring.application.name only when the caller did not supply one;
            // this writes into the caller's map.
            if (!dimension.containsKey(appName)) {

                dimension.put(appName, applicationName);

            }

            loggerUtil.debug(StreamingUtil.class, " pre sendEventhub ");

            // Same URL rule as for API metrics, but with the KPI event type id.
            String eventTypeId = streamApiProperties.getKpiMetricEventTypeId();
            url.append(streamApiProperties.getUrl()).append(eventTypeId);

            if (sendType == SendType.STREAM_API) {

                result = httpUtil.restPost(url.toString(), dimension) + " STREAM_API EventTypeId:%s "+ eventTypeId;

            } else if (sendType == SendType.STREAM_SDK) {

                StreamTemplate streamTemplate = applicationContext.getBean(StreamTemplate.class);

                boolean isSuccess = streamTemplate.send(eventTypeId, jsonUtil.toJson(dimension));

                result = String.format("{‘result’: '%s',‘message’: ‘EventTypeId:%s send STREAM_SDK %s ’}", isSuccess, eventTypeId, isSuccess);

            }

            loggerUtil.debug(StreamingUtil.class, String.format("after sendEventhub KPI Metric Execution result：%s，Execution parameters：%s", result,jsonUtil.toJson(dimension))
            );

        } catch (Exception ex) {

            loggerUtil.error(StreamingUtil.class, ex);
        }

        return result;
    }
}
