/*
 * Hook that LogPoint calls after each annotated API call, passing the serialized result and the
 * current request, and that returns an ApiLogExtend.
 */
package cn.com.pg.paas.monitor.domain.services;

import cn.com.pg.paas.monitor.domain.entity.ApiLogExtend;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ICustomApiMetric {
    ApiLogExtend getCustomMetric(String returnArgs, HttpServletRequest request,HttpServletResponse response ,Object handler,Exception ex);
}
