package cn.com.pg.paas.monitor.domain.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Stream API settings under "monitor.". An event goes to url + the event type id of its kind.
 */
@ConfigurationProperties(prefix = "monitor")
public class StreamApiProperties {
    private String url;
    private String apiMetricEventTypeId;
    private String kpiMetricEventTypeId;
    /**
     * Sent as the Ocp-Apim-Subscription-Key header.
     */
    private String subscriptionKey;
    /**
     * Sent with every request as a signed parameter.
     */
    private String appId;
    /**
     * Signs the parameters; never sent.
     */
    private String secret;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getApiMetricEventTypeId() {
        return apiMetricEventTypeId;
    }

    public void setApiMetricEventTypeId(String apiMetricEventTypeId) {
        this.apiMetricEventTypeId = apiMetricEventTypeId;
    }

    public String getKpiMetricEventTypeId() {
        return kpiMetricEventTypeId;
    }

    public void setKpiMetricEventTypeId(String kpiMetricEventTypeId) {
        this.kpiMetricEventTypeId = kpiMetricEventTypeId;
    }

    public String getSubscriptionKey() {
        return subscriptionKey;
    }

    public void setSubscriptionKey(String subscriptionKey) {
        this.subscriptionKey = subscriptionKey;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
