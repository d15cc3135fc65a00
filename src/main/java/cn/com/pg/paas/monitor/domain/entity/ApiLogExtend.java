package cn.com.pg.paas.monitor.domain.entity;

import java.util.Map;

/**
 * What an ICustomApiMetric adds to an event: an error code (-1, the default, means none) and
 * dimension entries.
 */
public class ApiLogExtend {
    private int error_code = -1;
    private Map<String, Object> dimension;

    public int getError_code() {
        return error_code;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    public Map<String, Object> getDimension() {
        return dimension;
    }

    public void setDimension(Map<String, Object> dimension) {
        this.dimension = dimension;
    }
}
