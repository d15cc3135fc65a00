/*
 * Unit-tests ApiHealthMetric built by hand with a single indicator that reports UNKNOWN, no
 * LoggerUtil and Spring's ordered aggregator. setPath chooses readiness or liveness for the next
 * getLivenessAndReadinessHealth call. That call returns a map holding status, contentType and an
 * OverwriteHealth result. The tests show UNKNOWN counting as UP and liveness with no indicator
 * giving an empty UP. They also show that setPath on another thread does not change this thread's
 * path.
 */
package cn.com.pg.paas.monitor.infrastructure.health;

import cn.com.pg.paas.monitor.domain.entity.OverwriteHealth;
import cn.com.pg.paas.monitor.infrastructure.promethues.ApiHealthCustomCollector;

import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.actuate.health.OrderedHealthAggregator;
import org.springframework.boot.actuate.health.Status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiHealthMetricTest {

    /**
     * The only indicator is named "unknownHealthIndicator"; the result lists it under "unknown",
     * without the HealthIndicator suffix.
     */
    private final ApiHealthMetric metric = new ApiHealthMetric(null, new ApiHealthCustomCollector(),
            Collections.<String, HealthIndicator>singletonMap("unknownHealthIndicator", () -> Health.unknown().build()),
            new OrderedHealthAggregator());

    @Test
    void unknownCountsAsUpAndNoLivenessIndicatorGivesAnEmptyUp() {
        metric.setPath(HealthConstant.readiness.name());
        HashMap<String, Object> readiness = metric.getLivenessAndReadinessHealth("application/json");
        // UNKNOWN does not fail readiness: the HTTP status is 200 and the aggregated status is UP.
        assertEquals(200, readiness.get("status"));
        assertEquals(Status.UP, ((OverwriteHealth) readiness.get("result")).getStatus());
        assertTrue(((OverwriteHealth) readiness.get("result")).getDetails().containsKey("unknown"));

        metric.setPath(HealthConstant.liveness.name());
        // With a null accept type the answer falls back to application/json, as the contentType
        // assertion shows.
        HashMap<String, Object> liveness = metric.getLivenessAndReadinessHealth(null);
        assertEquals(200, liveness.get("status"));
        assertEquals("application/json", liveness.get("contentType"));
        assertEquals(Status.UP, ((OverwriteHealth) liveness.get("result")).getStatus());
        // No liveness group includes the one indicator here, so liveness aggregates nothing and
        // still reports UP.
        assertTrue(((OverwriteHealth) liveness.get("result")).getDetails().isEmpty());
    }

    @Test
    void aLivenessRequestOnAnotherThreadDoesNotChangeThePathOfAReadinessRequest() throws InterruptedException {
        metric.setPath(HealthConstant.readiness.name());
        // join makes the other thread's setPath finish before the readiness call. If the path were
        // shared, the call would answer for liveness and "unknown" would be missing.
        Thread liveness = new Thread(() -> metric.setPath(HealthConstant.liveness.name()));
        liveness.start();
        liveness.join();
        HashMap<String, Object> readiness = metric.getLivenessAndReadinessHealth(null);
        assertTrue(((OverwriteHealth) readiness.get("result")).getDetails().containsKey("unknown"));
    }
}
