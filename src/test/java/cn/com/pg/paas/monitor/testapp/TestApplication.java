package cn.com.pg.paas.monitor.testapp;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The host application of the tests; the starter joins it through its auto-configuration.
 */
@SpringBootApplication
public class TestApplication {
}
