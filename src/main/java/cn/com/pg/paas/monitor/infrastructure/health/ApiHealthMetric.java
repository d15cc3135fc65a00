/*
 * Builds a readiness or liveness health result from the application's HealthIndicator beans and
 * renders it either as Prometheus text or as a JSON health object. A caller first stores the probe
 * kind with setPath on its own thread. It then calls getLivenessAndReadinessHealth(String), which
 * aggregates the selected indicators, picks an HTTP status code and builds the body. Readiness
 * runs every indicator except those on an exclude list, while liveness runs only those on an
 * include list. The text rendering shares one collector, registry and writer, so that step is
 * synchronized.
 */
package cn.com.pg.paas.monitor.infrastructure.health;

import cn.com.pg.paas.monitor.domain.entity.OverwriteHealth;
import cn.com.pg.paas.monitor.infrastructure.promethues.ApiHealthCustomCollector;
import cn.com.pg.paas.monitor.infrastructure.util.LoggerUtil;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthAggregator;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.actuate.health.Status;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;

public class ApiHealthMetric {
    //exclude by default
    private static final String DISCOVERY_COMPOSITE = "discoveryComposite";
    private static final String DISKSPACE = "diskSpace";

    private ApiHealthCustomCollector apiHealthCustomCollector;
    /**
     * Keyed by bean name, e.g. "dbHealthIndicator". Names are shortened before they are matched
     * against the configured lists.
     */
    private final Map<String, HealthIndicator> healthIndicators;
    @Value("${health.group.liveness.include:}")
    private final String[] livenessItem = new String[0];
    @Value("${health.group.readiness.exclude:}")
    private final String[] readinessItem = new String[0];
    private final HealthAggregator healthAggregator;
    private final CollectorRegistry registry;
    private StringWriter writer;
    private final LoggerUtil loggerUtil;
    // Per request thread, so a readiness and a liveness request at the same time keep their own path.
    private final ThreadLocal<String> path = new ThreadLocal<>();

    public void setPath(String path){
        this.path.set(path);
    }
    @Autowired
    public ApiHealthMetric(LoggerUtil loggerUtil, ApiHealthCustomCollector apiHealthCustomCollector,
                           Map<String, HealthIndicator> healthIndicators, HealthAggregator healthAggregator){
        this.apiHealthCustomCollector = apiHealthCustomCollector;
        this.registry = new CollectorRegistry();
        this.loggerUtil = loggerUtil;
        this.healthIndicators = healthIndicators;
        this.healthAggregator = healthAggregator;
    }

    public Health getLivenessAndReadinessHealth() {
        return getUnhealthyAgg();
    }

    private Health getUnhealthyAgg() {
        // LinkedHashMap hands the results to the aggregator in the order the indicators were
        // visited.
        Map<String, Health> healths = new LinkedHashMap<>();
        List<String> readinessList = Arrays.asList(readinessItem);
        readinessList = getExcludeDependencies(readinessList);
        List<String> livenessList = Arrays.asList(livenessItem);
        //judge outer health
        for(Map.Entry<String, HealthIndicator> entry: healthIndicators.entrySet()) {
            // If the path is neither "readiness" nor "liveness", or was never set on this thread,
            // no indicator is added.
            getLivenessOrReadinessHealth(healths,readinessList,livenessList,entry,path.get());
        }
        return healthAggregator.aggregate(healths);
    }

    private List<String> getExcludeDependencies(List<String> readinessList) {
        // With no readiness exclusions configured, discoveryComposite and diskSpace are excluded
        // instead. A new ArrayList is needed because a list from Arrays.asList cannot grow.
        if(readinessList.size()==0){
            readinessList = new ArrayList<>();
            readinessList.add(DISCOVERY_COMPOSITE);
            readinessList.add(DISKSPACE);
        }
        return readinessList;
    }

    public HashMap<String, Object> getLivenessAndReadinessHealth(String contentType){
        HashMap<String,Object> map = new HashMap<>(2);
        Object result= "";
        // Any status other than UP or UNKNOWN, such as DOWN or OUT_OF_SERVICE, leads to 500 below.
        // UNKNOWN counts as healthy and gives 200.
        Health health = getLivenessAndReadinessHealth();
        //Get result
        result = getBodyContent(contentType, result, health);
        //Organization data object
        map.put("status",!health.getStatus().equals(Status.UP) && !health.getStatus().equals(Status.UNKNOWN)?
                HttpStatus.INTERNAL_SERVER_ERROR.value(): HttpStatus.OK.value());
        map.put("result", result);
        // A content type containing "text/plain" is answered as text/plain. Anything else,
        // including null or empty, is answered as application/json, which matches the branch taken
        // in getBodyContent.
        map.put("contentType",(!StringUtils.isEmpty(contentType) &&
                contentType.contains("text/plain"))?
                "text/plain": "application/json");
        return map;
    }

    /**
     * Synchronized because writer and the collector's health are fields shared by all requests. A
     * fresh writer on each call keeps earlier output out. If writing fails, the passed-in result
     * is returned unchanged.
     */
    private synchronized Object getBodyContent(String contentType, Object result, Health health) {
        writer = new StringWriter();
        if (!StringUtils.isEmpty(contentType) && contentType.contains("text/plain")) {
            apiHealthCustomCollector.setHealth(health);
            apiHealthCustomCollector.register(registry);
            try {
                // Writes every sample in the registry in the Prometheus text format version 0.0.4.
                TextFormat.write004(writer, registry.metricFamilySamples());
                result = writer.toString();
            } catch (IOException e) {
                loggerUtil.error(ApiHealthMetric.class, e);
            }
        } else {
            OverwriteHealth overwriteHealth = new OverwriteHealth();
            overwriteHealth.setDetails(health.getDetails());
            // UNKNOWN is reported as UP in the JSON body, matching the 200 status chosen for it.
            overwriteHealth.setStatus(health.getStatus().equals(Status.UNKNOWN)?Status.UP:health.getStatus());
            result = overwriteHealth;
        }
        return result;
    }

    private void getLivenessOrReadinessHealth(Map<String, Health> healths, List<String> readinessList,
                                             List<String> livenessList,
                                             Map.Entry<String, HealthIndicator> entry,String path) {
        // For example, "diskSpaceHealthIndicator" becomes "diskSpace", the form used in the
        // configured lists and as the key in the aggregated result.
        String indicatorName = entry.getKey().replace("HealthIndicator", "");
        // A skipped indicator is never invoked. For liveness, an empty include list therefore
        // yields no indicators at all.
        if(HealthConstant.readiness.name().equals(path)){
            if(readinessList.size() > 0) {
                if(!readinessList.contains(indicatorName)){
                    healths.put(indicatorName, entry.getValue().health());
                }
            }else{
                healths.put(indicatorName, entry.getValue().health());
            }
        }else if(HealthConstant.liveness.name().equals(path)) {
            if (livenessList.contains(indicatorName)) {
                healths.put(indicatorName, entry.getValue().health());
            }
        }

    }

}
