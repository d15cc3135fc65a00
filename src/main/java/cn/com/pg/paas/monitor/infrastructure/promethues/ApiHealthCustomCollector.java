/*
 * Publishes a Spring Boot actuator Health snapshot as Prometheus gauges. A caller stores the
 * snapshot through setHealth, and each scrape's collect call turns it into one overall gauge plus
 * one gauge per detail entry. The snapshot must be set before the first collect, and every detail
 * value must itself be a Health.
 */
package cn.com.pg.paas.monitor.infrastructure.promethues;

import cn.com.pg.paas.monitor.infrastructure.util.JsonUtil;

import io.prometheus.client.Collector;
import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;

public class ApiHealthCustomCollector extends Collector {


    @Autowired
    private JsonUtil jsonUtil;
    /**
     * The snapshot is read on every scrape and replaced as a whole by setHealth.
     */
    private Health health;

    public void setHealth(Health health) {
        this.health = health;
    }


    @Override
    public List<MetricFamilySamples> collect() {
        List<MetricFamilySamples> totalHealthGauge = new ArrayList<>();
        // Each gauge reads 1.0 only when its status is neither UP nor UNKNOWN, so DOWN or
        // OUT_OF_SERVICE gives 1.0 while UP and UNKNOWN both give 0.0.
        totalHealthGauge.add(new GaugeMetricFamily(
                "total_health_status",
                "app's total health status.where 0.0 is healthy and 1.0 is unhealthy",
                !health.getStatus().equals(Status.UP) && !health.getStatus().equals(Status.UNKNOWN)?1.0:0.0
        ));

        for (Map.Entry<String, Object> details : health.getDetails().entrySet()) {
            getTotalHealthGauge(totalHealthGauge, details);
        }
        return totalHealthGauge;
    }

    private void getTotalHealthGauge(List<MetricFamilySamples> totalHealthGauge, Map.Entry<String, Object> details) {
        // The detail key becomes the metric name. The help text embeds that component's own
        // details as JSON, so the help string changes whenever those details change.
        Health currentHealth = (Health) details.getValue();
        GaugeMetricFamily detailsGauge = new GaugeMetricFamily(
                details.getKey(),
                String.format("health status.where 0.0 is healthy and 1.0 is unhealthy." +
                                "details: %s",
                        jsonUtil.toJson(currentHealth.getDetails())),
                !currentHealth.getStatus().equals(Status.UP) && !currentHealth.getStatus().equals(Status.UNKNOWN)?1.0:0.0
        );
        totalHealthGauge.add(detailsGauge);
    }
}
