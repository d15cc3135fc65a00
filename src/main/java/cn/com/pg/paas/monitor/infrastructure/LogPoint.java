/*
 * Times each method annotated with SysOperationLog and reports it as an API metric event. The
 * around advice builds an ApiLogObject through getMethodInfo, which sets app name, host:port,
 * method name, the annotation's desc and monitorType. It then runs the method and records the
 * error code and duration. In the finally block it swaps in the request URI when a servlet request
 * is bound to the thread, calls the custom metric hook, and hands the object to
 * StreamingUtil.sendEventhub.
 */
package cn.com.pg.paas.monitor.infrastructure;

import cn.com.pg.paas.monitor.SysOperationLog;
import cn.com.pg.paas.monitor.domain.entity.ApiLogObject;
import cn.com.pg.paas.monitor.domain.enums.MonitorType;
import cn.com.pg.paas.monitor.domain.services.ICustomApiMetric;
import cn.com.pg.paas.monitor.infrastructure.util.JsonUtil;
import cn.com.pg.paas.monitor.infrastructure.util.LoggerUtil;
import cn.com.pg.paas.monitor.infrastructure.util.ServiceInfoUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class LogPoint {

    @Autowired
    private LoggerUtil loggerUtil;

    @Autowired
    private JsonUtil jsonUtil;

    @Autowired
    private ServiceInfoUtil serviceInfoUtil;

    @Autowired
    private ICustomApiMetric customApiMetric;

    @Autowired
    private StreamingUtil streamingUtil;

    @Value("${spring.application.name}")
    private String applicationName;

    @Pointcut("@annotation(cn.com.pg.paas.monitor.SysOperationLog)")
    public void controllerAspect() {

    }

    /**
     * Finds the annotated method by reflecting over the target's public methods. It throws if the
     * target class name cannot be loaded, and desc stays absent when no method matches.
     */
    public ApiLogObject getMethodInfo(JoinPoint joinPoint) throws Exception {

        ApiLogObject object = new ApiLogObject();
        object.setApp_name(applicationName);
        Map<String,Object> dimension = new HashMap<>();
        object.setHost(serviceInfoUtil.getIpAddress()+":"+serviceInfoUtil.getPort());

        String targetName = joinPoint.getTarget().getClass().getName();
        String methodName = joinPoint.getSignature().getName();
        Object[] args = joinPoint.getArgs();
        Class targetClass = Class.forName(targetName);
        Method[] methods = targetClass.getMethods();

        object.setApi_name(methodName);

        // Matches by name, argument count and the annotation. Among annotated overloads with the
        // same arity, the first public method returned wins.
        for (Method method : methods) {

            if (method.getName().equals(methodName)) {

                Class[] classes = method.getParameterTypes();

                if (classes.length == args.length && method.isAnnotationPresent(SysOperationLog.class)) {

                    dimension.put("desc",method.getAnnotation(SysOperationLog.class).desc());
                    break;

                }

            }

        }

        dimension.put("monitorType",MonitorType.API_METRIC);

        object.setDimension(dimension);

        return object;

    }

    @Around("controllerAspect()")
    public Object controllerFilter(ProceedingJoinPoint point) throws Throwable {

        HttpServletRequest request = null;

        Object result = null;

        ApiLogObject object = getMethodInfo(point);

        // invoke api , error code : 0 : success ; -1:failed
        object.setError_code(0);

        object.setCall_time(System.currentTimeMillis());

        // Only an Exception sets the error code to -1. Errors and other Throwables leave it at 0
        // but still pass through the finally block.
        try {
            result = point.proceed();
        } catch (Exception ex) {

            object.setError_code(-1);
            throw ex;
        } finally {

            long endTime = System.currentTimeMillis();

            // Duration is in milliseconds; for example, a call at 1000 that ends at 1250 gives
            // 250.
            object.setResponse_time(endTime - object.getCall_time());

            // Outside a web request no attributes are bound, so api_name keeps the Java method
            // name.
            if (RequestContextHolder.getRequestAttributes() != null) {

                request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
                object.setApi_name(request.getRequestURI());

            }

            // Passes the JSON of the result, which is still null if proceed threw. The response,
            // handler and exception arguments are passed as null.
            customApiMetric.getCustomMetric(jsonUtil.toJson(result),request,null,null,null);

            // Errors while logging or sending are caught and logged here, so they do not replace
            // the method's result or exception.
            try {
                loggerUtil.debug(LogPoint.class,object);

                streamingUtil.sendEventhub(object);

            } catch (Exception e) {

                loggerUtil.error(LogPoint.class,e);
            }
        }

        return result;
    }
}
