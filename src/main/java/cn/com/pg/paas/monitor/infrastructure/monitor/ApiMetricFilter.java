/*
 * Times each HTTP request passing through it and, after the chain finishes, sends one API metric
 * event describing the call. doFilterInternal puts a trace id into the logging MDC and runs the
 * chain. In a finally block it calls getApiMetric, which fills an ApiLogObject from the request,
 * the response and the service info. When the response was wrapped in a copier, its body goes to
 * the custom metric service, whose error code and extra dimensions are merged in before the event
 * is handed to StreamingUtil.
 */
package cn.com.pg.paas.monitor.infrastructure.monitor;

import cn.com.pg.paas.monitor.domain.entity.ApiLogExtend;
import cn.com.pg.paas.monitor.domain.entity.ApiLogObject;
import cn.com.pg.paas.monitor.domain.enums.MonitorType;
import cn.com.pg.paas.monitor.domain.services.ICustomApiMetric;
import cn.com.pg.paas.monitor.infrastructure.StreamingUtil;
import cn.com.pg.paas.monitor.infrastructure.util.ServiceInfoUtil;
import cn.com.pg.paas.monitor.infrastructure.util.ThreadLocalUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.web.filter.OncePerRequestFilter;

public class ApiMetricFilter extends OncePerRequestFilter implements Ordered {

	private static final Logger log = LoggerFactory.getLogger(ApiMetricFilter.class);
	private final String CUSTOM_METRIC = "cn.com.pg.paas.monitor.infrastructure.CustomMetric";
	@Autowired
	private StreamingUtil streamingUtil;
	@Autowired
	private ServiceInfoUtil serviceInfoUtil;
	@Autowired
	private ICustomApiMetric customApiMetric;
	/**
	 * Integer.MAX_VALUE is the lowest precedence, so this filter is placed after other ordered
	 * filters.
	 */
	private int order = Integer.MAX_VALUE;

	public int getOrder() {
		return order;
	}

	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
			FilterChain filterChain) throws ServletException, IOException {
		HttpServletResponse resp = response;
		String traceId = ThreadLocalUtil.generate();
		MDC.put("traceId", traceId);
		long beginTime = System.currentTimeMillis();
		// UTF-8 is set only when no encoding was set, so an encoding chosen earlier is kept.
		if (resp.getCharacterEncoding() == null) {
			resp.setCharacterEncoding("UTF-8");
		}
		try {
            // When the metric service is exactly the named CustomMetric class, the response is
            // left unwrapped. No body is captured then, and the custom metric step is skipped.
            if(customApiMetric.getClass().getTypeName().equals(CUSTOM_METRIC)){
                filterChain.doFilter(request, resp);
            }else {
                // wrap the response so its body can be read after the chain
                resp = new HttpServletResponseCopier(resp);
                filterChain.doFilter(request, resp);
            }
		} finally {
			// In finally, so a metric is sent even when the chain throws. The status recorded is
			// whatever the response holds at that point.
			getApiMetric(request, resp, beginTime, traceId);
		}
	}

	public void getApiMetric(HttpServletRequest request, HttpServletResponse response, long beginTime,
			String traceId) {
		String responseBody = "";
		long endTime = System.currentTimeMillis();
		// Elapsed wall-clock milliseconds, e.g. a begin of 1000 and an end of 1250 give 250.
		long interval = endTime - beginTime;
		ApiLogObject apiLogObject = new ApiLogObject();
		apiLogObject.setCall_time(beginTime);
		apiLogObject.setApp_name(serviceInfoUtil.getAppName());
		apiLogObject.setApi_name(request.getRequestURI());
		apiLogObject.setApi_name_with_method(request.getMethod().toUpperCase() + " " + request.getRequestURI());
		apiLogObject.setResponse_time(interval);
		apiLogObject.setHttp_status_code(response.getStatus());
		apiLogObject.setPod_name(serviceInfoUtil.getPodName());
		apiLogObject.setPlatform(serviceInfoUtil.getPlatform());
		apiLogObject.setHttp_method(request.getMethod().toUpperCase());
		apiLogObject.setQuery_string(request.getQueryString());
		String userAgent = request.getHeader("user-agent");
		if (StringUtils.isNotBlank(userAgent)) {
			apiLogObject.setUser_agent(userAgent);
		}
		String xff = request.getHeader("x-forwarded-for");
		if (StringUtils.isNotBlank(xff)) {
			apiLogObject.setX_forwarded_for(xff);
		}
		// The api_key parameter wins. The apiKey header is used only when the parameter is blank.
		String apiKey = request.getParameter("api_key");
		if (StringUtils.isNotBlank(apiKey)) {
			apiLogObject.setApi_key(apiKey);
		}else {
			apiKey = request.getHeader("apiKey");
			if (StringUtils.isNotBlank(apiKey)) {
				apiLogObject.setApi_key(apiKey);
			}
		}
		Map<String, Object> map = new HashMap<>();
		apiLogObject.setHost(serviceInfoUtil.getIpAddress() + ":" + serviceInfoUtil.getPort());
		if (response instanceof HttpServletResponseCopier) {
			HttpServletResponseCopier copier = (HttpServletResponseCopier) response;
			responseBody = new String(copier.getCopy());
		}
		// Skipped when no body was captured or the body is only whitespace.
		if (StringUtils.isNotBlank(responseBody)) {
			try {
				ApiLogExtend apiLogExtend = customApiMetric.getCustomMetric(responseBody, request, response, null, null);
				if (apiLogExtend != null) {
					// -1 means no error code, so the object keeps its own value.
					if (apiLogExtend.getError_code() != -1) {
						apiLogObject.setError_code(apiLogExtend.getError_code());
					}
					if (apiLogExtend.getDimension() != null) {
						map.putAll(apiLogExtend.getDimension());
					}
				}
			} catch (Exception e) {
				// Failures in the custom metric are logged and swallowed so the event is still
				// sent.
				log.error(e.getMessage(),e);
			}
		}
		// These two keys are put after the custom dimensions, so they override any keys of the
		// same name from them.
		map.put("monitorType", MonitorType.API_METRIC);
		map.put("traceId", traceId);
		apiLogObject.setDimension(map);
		streamingUtil.sendEventhub(apiLogObject);
	}
}
