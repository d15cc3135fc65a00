/*
 * Adds the running application's Spring Boot version to the actuator info output under the key
 * "springBootVersion". It holds no state.
 */
package cn.com.pg.paas.monitor.infrastructure.actuator;

import org.springframework.boot.SpringBootVersion;
import org.springframework.boot.actuate.info.Info;
import org.springframework.boot.actuate.info.InfoContributor;

/**
 * Contribute spring boot details section
 */
public class SpringInfoContributor implements InfoContributor {

    @Override
    public void contribute(Info.Builder builder) {
        builder.withDetail("springBootVersion", SpringBootVersion.getVersion());
    }
}
