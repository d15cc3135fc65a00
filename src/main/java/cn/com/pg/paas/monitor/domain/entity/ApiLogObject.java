/*
 * Holds one API metric event as a mutable bean, which JsonUtil's Jackson mapper writes field by
 * field. Request events and @SysOperationLog events both use it, so some fields stay null for one
 * kind; a field left null is written as JSON null.
 */
package cn.com.pg.paas.monitor.domain.entity;

import java.util.Map;

/**
 * One metric event. JsonUtil writes it under these property names as the event body.
 */
public class ApiLogObject {
    /**
     * Jackson takes each JSON name from the getter, so getApp_name gives "app_name". Renaming a
     * getter renames that field in every event sent.
     */
    private String app_name;
    /**
     * Ends with ":" and the port the server really listens on, which MetricEventsTest checks
     * against the random port.
     */
    private String host;
    /**
     * The request path without its query string, e.g. "/some/path". An annotated method called
     * outside a request puts its method name here.
     */
    private String api_name;
    /**
     * The HTTP method, a space and the path, e.g. "GET /some/path".
     */
    private String api_name_with_method;
    private long call_time;
    private long response_time;
    /**
     * Boxed so it can be absent. A custom metric returning -1 leaves it null, a successful
     * annotated call gives 0 and one that throws gives -1.
     */
    private Integer error_code;
    private Integer http_status_code;
    private String http_method;
    /**
     * The raw query without "?", e.g. "a=1&api_key=param-key"; the tests find their events by it.
     */
    private String query_string;
    private String user_agent;
    private String x_forwarded_for;
    /**
     * Taken from the api_key query parameter or, without one, from the apiKey header.
     */
    private String api_key;
    private String pod_name;
    private String platform;
    /**
     * Always carries monitorType API_METRIC and the request's traceId in the tests; a custom
     * metric's entries with those keys do not replace them.
     */
    private Map<String, Object> dimension;

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getApi_name() {
        return api_name;
    }

    public void setApi_name(String api_name) {
        this.api_name = api_name;
    }

    public String getApi_name_with_method() {
        return api_name_with_method;
    }

    public void setApi_name_with_method(String api_name_with_method) {
        this.api_name_with_method = api_name_with_method;
    }

    public long getCall_time() {
        return call_time;
    }

    public void setCall_time(long call_time) {
        this.call_time = call_time;
    }

    public long getResponse_time() {
        return response_time;
    }

    public void setResponse_time(long response_time) {
        this.response_time = response_time;
    }

    public Integer getError_code() {
        return error_code;
    }

    public void setError_code(Integer error_code) {
        this.error_code = error_code;
    }

    public Integer getHttp_status_code() {
        return http_status_code;
    }

    public void setHttp_status_code(Integer http_status_code) {
        this.http_status_code = http_status_code;
    }

    public String getHttp_method() {
        return http_method;
    }

    public void setHttp_method(String http_method) {
        this.http_method = http_method;
    }

    public String getQuery_string() {
        return query_string;
    }

    public void setQuery_string(String query_string) {
        this.query_string = query_string;
    }

    public String getUser_agent() {
        return user_agent;
    }

    public void setUser_agent(String user_agent) {
        this.user_agent = user_agent;
    }

    public String getX_forwarded_for() {
        return x_forwarded_for;
    }

    public void setX_forwarded_for(String x_forwarded_for) {
        this.x_forwarded_for = x_forwarded_for;
    }

    public String getApi_key() {
        return api_key;
    }

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }

    public String getPod_name() {
        return pod_name;
    }

    public void setPod_name(String pod_name) {
        this.pod_name = pod_name;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public Map<String, Object> getDimension() {
        return dimension;
    }

    public void setDimension(Map<String, Object> dimension) {
        this.dimension = dimension;
    }
}
