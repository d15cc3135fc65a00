/*
 * Adds the dependency list held by the given DependencyList to the actuator info output under the
 * key "jar" each time info is built.
 */
package cn.com.pg.paas.monitor.infrastructure.actuator;

import org.springframework.boot.actuate.info.Info;
import org.springframework.boot.actuate.info.InfoContributor;

/**
 * contribute jar dependencies list section
 */
public class JarInfoContributor implements InfoContributor {
    private DependencyList dependencyList;

    public JarInfoContributor(DependencyList dependencyList) {
        this.dependencyList = dependencyList;
    }

    @Override
    public void contribute(Info.Builder builder) {
        builder.withDetail("jar", this.dependencyList.getDependencies());
    }
}
