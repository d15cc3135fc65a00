/*
 * Names of the two probe kinds, matched by name against the stored request path.
 */
package cn.com.pg.paas.monitor.infrastructure.health;

public enum HealthConstant {
    readiness,
    liveness;
}
