/*
 * Kinds of monitored metric; LogPoint tags intercepted API calls as API_METRIC.
 */
package cn.com.pg.paas.monitor.domain.enums;

public enum MonitorType {
    API_METRIC , KPI_METRIC
}
