/*
 * Reads a classpath text file of dependency-tree lines and turns each line after the first into a
 * Dependency. It keeps only those that are not test-scoped and are packaged as jar. loadFrom is
 * the only way to build a list, since the constructor is private, and getDependencies then exposes
 * that list. Dependency strips the tree-drawing prefixes and spaces from a line and splits it on
 * colons into its coordinates. In JSON only group, artifact and version appear.
 */
package cn.com.pg.paas.monitor.infrastructure.actuator;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * dependencies list
 */
public class DependencyList {
    private List<Dependency> dependencies;

    private DependencyList(List<Dependency> dependencies) {
        this.dependencies = dependencies;
    }

    /**
     * Load list of dependencies from designated file path
     *
     * @param location dependencies file path
     * @return DependencyList
     * @throws IOException if the file cannot be read
     */
    public static DependencyList loadFrom(String location) throws IOException {
        List<Dependency> dependencies = new ArrayList<>();
        // ClassPathResource expects a bare path, so a leading "classpath:" is removed;
        // "classpath:deps.txt" and "deps.txt" then load the same file.
        Resource resource = new ClassPathResource(location.replace("classpath:",""));
        try (InputStream is = resource.getInputStream()) {
            List<String> lines = IOUtils.readLines(is, Charset.defaultCharset());
            // skip first line - project dependencies
            lines.remove(0);
            for(String line: lines) {
                Dependency dependency = new Dependency(line);
                if (dependency.isIgnore()) {
                    continue;
                }
                dependencies.add(dependency);
            }
        }

        return new DependencyList(dependencies);
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    /**
     * Dependency pojo
     */
    public static class Dependency {
        String groupId;
        String artifactId;
        String version;
        @JsonIgnore
        String scope;
        @JsonIgnore
        String suffix;
        @JsonIgnore
        String source;

        public Dependency(String source) {
            // Removes every "+-", "\-" and "|", then all spaces, so "|  +-
            // org.a:b:jar:1.0:compile" becomes "org.a:b:jar:1.0:compile".
            this.source = source.replaceAll("\\+\\-|\\\\\\-|\\|", "").replaceAll(" ", "");
            // Fields are taken by position: group, artifact, packaging, version, then an optional
            // scope. The example gives scope "compile", and a line with only four parts gets an
            // empty scope. Fewer than four parts throws ArrayIndexOutOfBoundsException.
            String[] properties = this.source.split(":");
            this.groupId = properties[0];
            this.artifactId = properties[1];
            this.suffix = properties[2];
            this.version = properties[3];
            this.scope = properties.length > 4 ? properties[4]: "";
        }

        @JsonIgnore
        public boolean isIgnore() {
            // True for scope "test" in any letter case, or for any packaging other than jar, such
            // as "pom". A jar with an empty scope is kept.
            return "test".equalsIgnoreCase(this.scope) || !"jar".equalsIgnoreCase(this.suffix);
        }

        public String getGroupId() {
            return groupId;
        }

        public String getArtifactId() {
            return artifactId;
        }

        public String getVersion() {
            return version;
        }

        public String getScope() {
            return scope;
        }

        public String getSuffix() {
            return suffix;
        }

        public String getSource() {
            return source;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setArtifactId(String artifactId) {
            this.artifactId = artifactId;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public void setScope(String scope) {
            this.scope = scope;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        public void setSource(String source) {
            this.source = source;
        }
    }
}
