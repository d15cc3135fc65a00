package cn.com.pg.paas.monitor.infrastructure.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

/**
 * Facts about this service for the metric events, read when asked.
 */
public class ServiceInfoUtil {
    @Autowired
    private Environment environment;
    private final InetAddress localHost = findLocalHost();

    public String getIpAddress() {
        return localHost.getHostAddress();
    }

    /**
     * The port the web server listens on once started, else server.port (default 8080).
     */
    public String getPort() {
        return environment.getProperty("local.server.port", environment.getProperty("server.port", "8080"));
    }

    public String getAppName() {
        return environment.getProperty("spring.application.name");
    }

    /**
     * The pod name, which HOSTNAME holds in a pod; elsewhere this host's name.
     */
    public String getPodName() {
        return StringUtils.defaultIfBlank(System.getenv("HOSTNAME"), localHost.getHostName());
    }

    public String getPlatform() {
        return environment.getProperty("monitor.platform");
    }

    private static InetAddress findLocalHost() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }
}
