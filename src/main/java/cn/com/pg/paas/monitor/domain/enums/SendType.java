/*
 * Delivery channels for metric events: STREAM_API posts over HTTP, STREAM_SDK uses StreamTemplate.
 */
package cn.com.pg.paas.monitor.domain.enums;

public enum SendType {
    STREAM_API, STREAM_SDK
}
