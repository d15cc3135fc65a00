package cn.com.pg.paas.monitor.infrastructure.util;

import java.util.UUID;

import org.apache.skywalking.apm.toolkit.trace.TraceContext;

/**
 * Holds one id per thread. Pooled threads keep the value until remove() is called.
 */
public class ThreadLocalUtil {
    private static final ThreadLocal<String> UNIQUE_ID = new ThreadLocal<>();

    public static String get() {
        return UNIQUE_ID.get();
    }

    public static void set(String uniqueId) {
        UNIQUE_ID.set(uniqueId);
    }

    public static void remove() {
        UNIQUE_ID.remove();
    }

    // Uses the SkyWalking trace id, or a random id when no trace id is available
    public static String generate() {
        String traceId = TraceContext.traceId();
        // The fallback is 32 hex characters: the 36-character UUID minus its 4 dashes.
        return traceId.isEmpty() ? UUID.randomUUID().toString().replace("-", "") : traceId;
    }
}
