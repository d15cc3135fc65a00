/*
 * Gives the readiness and liveness probes a JSON body with the same shape as Spring's Health:
 * {"status":"UP","details":{...}}.
 */
package cn.com.pg.paas.monitor.domain.entity;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.Map;

import org.springframework.boot.actuate.health.Status;

/**
 * JSON body of the probes, shaped like Spring's Health: {"status":"UP","details":{...}}.
 */
public class OverwriteHealth {
    private Status status;
    private Map<String, Object> details;

    /**
     * Unwrapping writes the Status code as a top-level "status" string, the way Spring's own
     * Health does, and avoids a nested status object.
     */
    @JsonUnwrapped
    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Map<String, Object> getDetails() {
        return details;
    }

    public void setDetails(Map<String, Object> details) {
        this.details = details;
    }
}
