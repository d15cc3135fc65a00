/*
 * Serves the /readiness and /liveness probe endpoints by delegating to ApiHealthMetric. Each
 * request sets the delegate's path to the probe name and asks it for a map holding status, result
 * and contentType, chosen by the Accept header. It turns that map into a ResponseEntity with the
 * given HTTP status and content type. A text/plain result is returned as is; any other content
 * type gets the result serialized to JSON. A 500 status is also logged as a warning with the MDC
 * trace id.
 */
package cn.com.pg.paas.monitor.infrastructure;

import cn.com.pg.paas.monitor.infrastructure.health.ApiHealthMetric;
import cn.com.pg.paas.monitor.infrastructure.health.HealthConstant;
import cn.com.pg.paas.monitor.infrastructure.util.LoggerUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class PrometheusController {
    public static final String BODY_STATUS = "status";
    public static final String BODY_RESULT = "result";
    public static final String TRACE_ID = "traceId";
    public static final String CONTENT_TYPE = "contentType";

    @Autowired
    private ApiHealthMetric delegate;

    @Autowired
    private LoggerUtil loggerUtil;

    private static Logger logger = LoggerFactory.getLogger(PrometheusController.class);

    @RequestMapping("/readiness")
    public Object readinessCheck(HttpServletRequest request) {
        return getLivenessAndReadinessHealth(HealthConstant.readiness.name(), request);
    }

    @RequestMapping("/liveness")
    public Object livenessCheck(HttpServletRequest request) {
        return getLivenessAndReadinessHealth(HealthConstant.liveness.name(), request);

    }

    private Object getLivenessAndReadinessHealth(String path, HttpServletRequest request) {
        // The path is stored on the delegate rather than passed, so it must be set before
        // getLivenessAndReadinessHealth is called.
        delegate.setPath(path);

        HashMap<String, Object> result = delegate.getLivenessAndReadinessHealth(request.getHeader("Accept"));

        Object content = result.get(BODY_RESULT);

        // The status entry's string form must be a numeric code, such as 200 or "500". A
        // non-numeric or unknown code throws here.
        HttpStatus httpStatus = HttpStatus.valueOf(Integer.parseInt(result.get(BODY_STATUS).toString()));

        if (HttpStatus.INTERNAL_SERVER_ERROR.equals(httpStatus)) {

            logger.warn("traceId:{},LivenessAndReadinessHealth-path:/{},status:{},:body health:{}", MDC.get(TRACE_ID), path, httpStatus, content);

        }

        ObjectMapper mapper = new ObjectMapper();

        Object body = null;

        String contentType = result.get(CONTENT_TYPE).toString();

        try {

            body = contentType.equals(MediaType.TEXT_PLAIN_VALUE) ? content : mapper.writeValueAsString(content);

        } catch (JsonProcessingException e) {

            // If serialization fails, the response still goes out with the same status and content
            // type but a null body.
            loggerUtil.error(PrometheusController.class, e);

        }

        return ResponseEntity.status(httpStatus).header(HttpHeaders.CONTENT_TYPE, contentType).body(body);

    }
}
