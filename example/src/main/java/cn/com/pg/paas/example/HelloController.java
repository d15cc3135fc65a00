/*
 * Serves one GET endpoint that greets a caller by name and reports each greeting to the monitor. A
 * request without a usable name throws IllegalArgumentException before anything is logged or sent.
 * Otherwise the name is logged, sent as a KPI dimension through the StreamingUtil bean and echoed
 * back. The @SysOperationLog mark also has the call timed and sent as an API metric event with
 * "say hello" as its desc.
 */
package cn.com.pg.paas.example;

import cn.com.pg.paas.monitor.SysOperationLog;
import cn.com.pg.paas.monitor.infrastructure.StreamingUtil;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HelloController {
    private static final Logger log = LoggerFactory.getLogger(HelloController.class);

    @Autowired
    private StreamingUtil streamingUtil;

    /**
     * Greets and counts the greeting as a KPI; without a name it fails.
     */
    @GetMapping("/hello")
    @SysOperationLog(desc = "say hello")
    public String hello(@RequestParam(required = false) String name) {
        // hasText rejects null, empty and whitespace-only values, so both "/hello" and
        // "/hello?name=%20" end in the exception.
        if (!StringUtils.hasText(name)) {
            throw new IllegalArgumentException("name is required");
        }
        log.info("greeting {}", name);
        HashMap<String, Object> kpi = new HashMap<>();
        kpi.put("greeted", name);
        // KPI events go out under the KPI event type; app_name is added when the map lacks one, as
        // MetricEventsTest checks.
        streamingUtil.sendKpiEventhub(kpi);
        return "hello " + name;
    }
}
