/*
 * Registers the monitor in the host application's context. It creates the stream API pieces
 * (StreamingUtil, SignUtil, JsonUtil, ServiceInfoUtil and the bound StreamApiProperties), the
 * request filter, the health metric behind the probes, the actuator info contributors and a
 * default custom metric. LogPoint, HttpUtil and PrometheusController arrive through @Import
 * instead of @Bean methods. The class runs after Spring's task execution auto-configuration, turns
 * on @Async and adds its own thread pool for the EventHub sends.
 */
package cn.com.pg.paas.monitor;

import cn.com.pg.paas.monitor.domain.properties.StreamApiProperties;
import cn.com.pg.paas.monitor.domain.services.ICustomApiMetric;
import cn.com.pg.paas.monitor.infrastructure.CustomMetric;
import cn.com.pg.paas.monitor.infrastructure.LogPoint;
import cn.com.pg.paas.monitor.infrastructure.PrometheusController;
import cn.com.pg.paas.monitor.infrastructure.StreamingUtil;
import cn.com.pg.paas.monitor.infrastructure.actuator.DependencyList;
import cn.com.pg.paas.monitor.infrastructure.actuator.JarInfoContributor;
import cn.com.pg.paas.monitor.infrastructure.actuator.SpringInfoContributor;
import cn.com.pg.paas.monitor.infrastructure.health.ApiHealthMetric;
import cn.com.pg.paas.monitor.infrastructure.monitor.ApiMetricFilter;
import cn.com.pg.paas.monitor.infrastructure.promethues.ApiHealthCustomCollector;
import cn.com.pg.paas.monitor.infrastructure.util.HttpUtil;
import cn.com.pg.paas.monitor.infrastructure.util.JsonUtil;
import cn.com.pg.paas.monitor.infrastructure.util.LoggerUtil;
import cn.com.pg.paas.monitor.infrastructure.util.ServiceInfoUtil;
import cn.com.pg.paas.monitor.infrastructure.util.SignUtil;

import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.health.HealthAggregator;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.boot.autoconfigure.task.TaskExecutionAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The starter's start: creates every part of the monitor and joins it to the application.
 */
@Configuration
@EnableAsync
@EnableConfigurationProperties(StreamApiProperties.class)
@AutoConfigureAfter(TaskExecutionAutoConfiguration.class)
@Import({LogPoint.class, HttpUtil.class, PrometheusController.class})
public class MonitorAutoConfiguration {
    // A single placeholder serves both the resource condition and the injected location, so both
    // look at the same file. The default is classpath:dependencies.txt, and
    // monitor.dependency-file overrides it.
    private static final String DEPENDENCY_FILE = "${monitor.dependency-file:classpath:dependencies.txt}";

    @Bean
    public StreamingUtil streamingUtil() {
        return new StreamingUtil();
    }

    @Bean
    public LoggerUtil loggerUtil() {
        return new LoggerUtil();
    }

    @Bean
    public JsonUtil jsonUtil() {
        return new JsonUtil();
    }

    @Bean
    public ServiceInfoUtil serviceInfoUtil() {
        return new ServiceInfoUtil();
    }

    // SignUtil and ServiceInfoUtil get their settings through @Autowired fields. They work only as
    // beans made here; an instance built with new elsewhere keeps those fields null.
    @Bean
    public SignUtil signUtil() {
        return new SignUtil();
    }

    @Bean
    public ApiHealthCustomCollector apiHealthCustomCollector() {
        return new ApiHealthCustomCollector();
    }

    // Spring fills healthIndicators with every HealthIndicator bean, keyed by bean name. The
    // probes therefore include indicators that the application itself declares, such as the
    // switchable one in ProbesAndInfoTest.
    @Bean
    public ApiHealthMetric apiHealthMetric(LoggerUtil loggerUtil, ApiHealthCustomCollector apiHealthCustomCollector,
                                           Map<String, HealthIndicator> healthIndicators, HealthAggregator healthAggregator) {
        return new ApiHealthMetric(loggerUtil, apiHealthCustomCollector, healthIndicators, healthAggregator);
    }

    @Bean
    public ApiMetricFilter apiMetricFilter() {
        return new ApiMetricFilter();
    }

    @Bean
    public SpringInfoContributor springInfoContributor() {
        return new SpringInfoContributor();
    }

    /**
     * Only when the dependency file, which the application's build writes, is there.
     */
    @Bean
    @ConditionalOnResource(resources = DEPENDENCY_FILE)
    public JarInfoContributor jarInfoContributor(@Value(DEPENDENCY_FILE) String location) throws IOException {
        // loadFrom reads the file once at startup. An IOException here fails creation of this bean
        // and with it the context.
        return new JarInfoContributor(DependencyList.loadFrom(location));
    }

    // An application that declares its own ICustomApiMetric replaces this default, as
    // CustomMetricTest's bean does.
    @Bean
    @ConditionalOnMissingBean(ICustomApiMetric.class)
    public CustomMetric customMetric() {
        return new CustomMetric();
    }

    // Only the thread name prefix is set, so a thread dump shows the send threads as
    // sendEventHub-1 and so on. Pool sizes and queue keep ThreadPoolTaskExecutor's defaults.
    @Bean
    public ThreadPoolTaskExecutor sendEventHubExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix("sendEventHub-");
        return executor;
    }
}
