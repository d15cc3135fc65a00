/*
 * Logs an object at info, debug or error level through an SLF4J logger looked up for the given
 * class on every call. An exception thrown while logging is caught and its text is logged at error
 * level, so it never reaches the caller.
 */
package cn.com.pg.paas.monitor.infrastructure.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class LoggerUtil {
    @Autowired
    private JsonUtil jsonUtil;

    public void info(Class<?> clazz, Object object) {
        Logger logger = LoggerFactory.getLogger(clazz);
        try {
            logger.info("{}", object);
        } catch (Exception ex) {
            // Only the exception's toString is logged here, and the object that was meant to be
            // logged is not written.
            logger.error(ex.toString());
        }
    }

    public void debug(Class<?> clazz, Object object) {
        Logger logger = LoggerFactory.getLogger(clazz);
        try {
            logger.debug("{}", object);
        } catch (Exception ex) {
            logger.error(ex.toString());
        }
    }

    public void error(Class<?> clazz, Object object) {
        Logger logger = LoggerFactory.getLogger(clazz);
        try {
            logger.error("error:{}", object);
        } catch (Exception ex) {
            logger.error(ex.toString());
        }
    }
}
