/*
 * Implementation of ICustomApiMetric that contributes no extra metric data: getCustomMetric
 * ignores all its arguments and returns null for every call.
 */
package cn.com.pg.paas.monitor.infrastructure;

import cn.com.pg.paas.monitor.domain.entity.ApiLogExtend;
import cn.com.pg.paas.monitor.domain.services.ICustomApiMetric;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CustomMetric implements ICustomApiMetric {
    @Override
    public ApiLogExtend getCustomMetric(String returnArgs, HttpServletRequest request, HttpServletResponse response, Object handler, Exception exception) {
        return null;
    }
}
