/*
 * An immutable set of agent settings, built with a fluent builder from code or from JSON through
 * Jackson. Each of the sixteen builder values is required: the private constructor copies them and
 * checks each for null, so a config either has every setting or is never created. Two base URLs
 * are then derived once from protocol, host and port, and they never change afterwards. The
 * equals, hashCode and toString methods all cover the same eighteen fields, but toString masks the
 * password.
 */
package com.telralix.runtime.agent.pojo;

import com.telralix.relocated.com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.telralix.relocated.com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.telralix.runtime.agent.Utils;

import java.util.Objects;

@JsonDeserialize(builder = AgentConfig.Builder.class)
public class AgentConfig
{
    // IQ application id the agent reports to
    private final String iqApplicationId;

    // Whether the first run on startup is done in a blocking manner
    private final Boolean blockedRunOnStartup;

    // Initial delay for running the executors
    private final Long executorInitialDelaySeconds;

    // Delay between the executor runs
    private final Long executorDelaySeconds;

    // Determines if vulnerable classes should be fetched from IQ
    private final Boolean fetchVulnerableClassesFromIq;

    // Determines if we should check for vulnerable method calls
    private final Boolean vulnerableMethodDetectionEnabled;

    // Determines if the class path should be scanned
    private final Boolean scanClasspath;

    // Password for contacting the IQ server
    private final String iqPassword;

    // Username for contacting the IQ server
    private final String iqUser;

    // IQ server port to contact
    private final Integer iqPort;

    // IQ server host to contact
    private final String iqHost;

    // Http prefix https or http
    private final String iqProtocol;

    // Whether the IQ application id is a public application id
    private final Boolean iqApplicationIdPublic;

    // These next two are computed and not explicitly set
    private final String iqBaseUrl;
    /**
     * Both URLs come from the same protocol, host and port at construction time, so they always
     * match those three fields.
     */
    private final String iqExperimentalBaseUrl;

    // Whether the runtime enabled label is applied
    private final Boolean runtimeEnabledLabel;

    // Whether runtime labels are removed on startup
    private final Boolean removeRuntimeLabelsOnStartup;

    // Maximum number of HTTP threads
    private final Integer httpMaxThreads;

    /**
     * Checks run in field order, and the first null value throws a NullPointerException, so no
     * half-built config ever escapes. For example, a builder with every value set except
     * httpMaxThreads still runs the URL helpers and then fails at the last check. No defaults are
     * applied here.
     */
    private AgentConfig(final Builder builder) {
        iqApplicationId = Objects.requireNonNull(builder.iqApplicationId);
        blockedRunOnStartup = Objects.requireNonNull(builder.blockedRunOnStartup);
        executorInitialDelaySeconds = Objects.requireNonNull(builder.executorInitialDelaySeconds);
        executorDelaySeconds = Objects.requireNonNull(builder.executorDelaySeconds);
        fetchVulnerableClassesFromIq = Objects.requireNonNull(builder.fetchVulnerableClassesFromIq);
        vulnerableMethodDetectionEnabled = Objects.requireNonNull(builder.vulnerableMethodDetectionEnabled);
        scanClasspath = Objects.requireNonNull(builder.scanClasspath);
        iqPassword = Objects.requireNonNull(builder.iqPassword);
        iqUser = Objects.requireNonNull(builder.iqUser);
        iqPort = Objects.requireNonNull(builder.iqPort);
        iqHost = Objects.requireNonNull(builder.iqHost);
        iqProtocol = Objects.requireNonNull(builder.iqProtocol);
        iqApplicationIdPublic = Objects.requireNonNull(builder.iqApplicationIdPublic);
        // These lines read the fields assigned just above, not the builder, so they must stay
        // after the port, host and protocol assignments. The results are stored without a null
        // check.
        iqBaseUrl = Utils.iqBaseUrl(iqProtocol, iqHost, iqPort);
        iqExperimentalBaseUrl = Utils.iqExperimentalBaseUrl(iqProtocol, iqHost, iqPort);
        runtimeEnabledLabel = Objects.requireNonNull(builder.runtimeEnabledLabel);
        removeRuntimeLabelsOnStartup = Objects.requireNonNull(builder.removeRuntimeLabelsOnStartup);
        httpMaxThreads = Objects.requireNonNull(builder.httpMaxThreads);
    }

    /**
     * The Builder constructor is private, so outside code can only get a builder here. A new
     * builder starts with every value null, so every with-method must be called before build.
     */
    public static Builder newBuilder()
    {
        return new Builder();
    }

    public String getIqApplicationId()
    {
        return iqApplicationId;
    }

    /**
     * The getters return wrapper types, but the constructor has already rejected nulls, so callers
     * can unbox the values safely.
     */
    public Boolean getBlockedRunOnStartup()
    {
        return blockedRunOnStartup;
    }

    public Long getExecutorInitialDelaySeconds()
    {
        return executorInitialDelaySeconds;
    }

    public Long getExecutorDelaySeconds()
    {
        return executorDelaySeconds;
    }

    public Boolean getFetchVulnerableClassesFromIq()
    {
        return fetchVulnerableClassesFromIq;
    }

    public Boolean getVulnerableMethodDetectionEnabled()
    {
        return vulnerableMethodDetectionEnabled;
    }

    public Boolean getScanClasspath()
    {
        return scanClasspath;
    }

    /**
     * Returns the real value, unlike toString, which replaces it with a mask.
     */
    public String getIqPassword()
    {
        return iqPassword;
    }

    public String getIqUser()
    {
        return iqUser;
    }

    public Integer getIqPort()
    {
        return iqPort;
    }

    public String getIqHost()
    {
        return iqHost;
    }

    public String getIqProtocol()
    {
        return iqProtocol;
    }

    public Boolean getIqApplicationIdPublic()
    {
        return iqApplicationIdPublic;
    }

    /**
     * Fixed at construction, so a different host, port or protocol needs a new config built.
     */
    public String getIqBaseUrl()
    {
        return iqBaseUrl;
    }

    public String getIqExperimentalBaseUrl()
    {
        return iqExperimentalBaseUrl;
    }

    public Boolean getRuntimeEnabledLabel()
    {
        return this.runtimeEnabledLabel;
    }

    public Boolean getRemoveRuntimeLabelsOnStartup()
    {
        return this.removeRuntimeLabelsOnStartup;
    }

    public Integer getHttpMaxThreads()
    {
        return httpMaxThreads;
    }

    /**
     * Compares all eighteen fields, including the password and both derived URLs. Because of the
     * getClass check, an instance of a subclass never equals an AgentConfig.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AgentConfig that = (AgentConfig) o;
        return Objects.equals(iqApplicationId, that.iqApplicationId) &&
            Objects.equals(blockedRunOnStartup, that.blockedRunOnStartup) &&
            Objects.equals(executorInitialDelaySeconds, that.executorInitialDelaySeconds) &&
            Objects.equals(executorDelaySeconds, that.executorDelaySeconds) &&
            Objects.equals(fetchVulnerableClassesFromIq, that.fetchVulnerableClassesFromIq) &&
            Objects.equals(vulnerableMethodDetectionEnabled, that.vulnerableMethodDetectionEnabled) &&
            Objects.equals(scanClasspath, that.scanClasspath) &&
            Objects.equals(iqPassword, that.iqPassword) &&
            Objects.equals(iqUser, that.iqUser) &&
            Objects.equals(iqPort, that.iqPort) &&
            Objects.equals(iqHost, that.iqHost) &&
            Objects.equals(iqProtocol, that.iqProtocol) &&
            Objects.equals(iqApplicationIdPublic, that.iqApplicationIdPublic) &&
            Objects.equals(iqBaseUrl, that.iqBaseUrl) &&
            Objects.equals(iqExperimentalBaseUrl, that.iqExperimentalBaseUrl) &&
            Objects.equals(runtimeEnabledLabel, that.runtimeEnabledLabel) &&
            Objects.equals(removeRuntimeLabelsOnStartup, that.removeRuntimeLabelsOnStartup) &&
            Objects.equals(httpMaxThreads, that.httpMaxThreads);
    }

    /**
     * Hashes the same eighteen fields that equals compares, so two equal configs always hash the
     * same.
     */
    @Override
    public int hashCode() {
        return Objects.hash(iqApplicationId, blockedRunOnStartup, executorInitialDelaySeconds, executorDelaySeconds,
            fetchVulnerableClassesFromIq, vulnerableMethodDetectionEnabled, scanClasspath, iqPassword, iqUser, iqPort,
            iqHost, iqProtocol, iqApplicationIdPublic, iqBaseUrl, iqExperimentalBaseUrl,
            runtimeEnabledLabel, removeRuntimeLabelsOnStartup, httpMaxThreads);
    }

    /**
     * The password is always printed as the same fixed mask, whatever its length. The user, host
     * and every other value are printed as they are.
     */
    @Override
    public String toString() {
        return "AgentConfig{" +
            "iqApplicationId='" + iqApplicationId + '\'' +
            ", blockedRunOnStartup=" + blockedRunOnStartup +
            ", executorInitialDelaySeconds=" + executorInitialDelaySeconds +
            ", executorDelaySeconds=" + executorDelaySeconds +
            ", fetchVulnerableClassesFromIq=" + fetchVulnerableClassesFromIq +
            ", vulnerableMethodDetectionEnabled=" + vulnerableMethodDetectionEnabled +
            ", scanClasspath=" + scanClasspath +
            ", iqPassword='********'" +
            ", iqUser='" + iqUser + '\'' +
            ", iqPort=" + iqPort +
            ", iqHost='" + iqHost + '\'' +
            ", iqProtocol='" + iqProtocol + '\'' +
            ", iqApplicationIdPublic=" + iqApplicationIdPublic +
            ", iqBaseUrl='" + iqBaseUrl + '\'' +
            ", iqExperimentalBaseUrl='" + iqExperimentalBaseUrl + '\'' +
            ", runtimeEnabledLabel=" + runtimeEnabledLabel +
            ", removeRuntimeLabelsOnStartup=" + removeRuntimeLabelsOnStartup +
            ", httpMaxThreads=" + httpMaxThreads +
            '}';
    }

    /**
     * A mutable builder with no synchronization. Each build copies the builder's current values
     * into a new config, so changing the builder later does not affect configs already built.
     */
    @JsonPOJOBuilder
    public static final class Builder {
        private String iqApplicationId;
        private Boolean blockedRunOnStartup;
        private Long executorInitialDelaySeconds;
        private Long executorDelaySeconds;
        private Boolean fetchVulnerableClassesFromIq;
        private Boolean vulnerableMethodDetectionEnabled;
        private Boolean scanClasspath;
        private String iqPassword;
        private String iqUser;
        private Integer iqPort;
        private String iqHost;
        private String iqProtocol;
        private Boolean iqApplicationIdPublic;
        private Boolean runtimeEnabledLabel;
        private Boolean removeRuntimeLabelsOnStartup;
        private Integer httpMaxThreads;

        /**
         * Kept private so that code goes through newBuilder. Jackson creates its own instance when
         * it deserializes.
         */
        private Builder() {
        }

        /**
         * The with-methods accept null without complaint, and also accept a repeated call, where
         * the last value wins. A missing value is only detected when build is called.
         */
        public Builder withIqApplicationId(String iqApplicationId) {
            this.iqApplicationId = iqApplicationId;
            return this;
        }

        public Builder withBlockedRunOnStartup(Boolean blockedRunOnStartup) {
            this.blockedRunOnStartup = blockedRunOnStartup;
            return this;
        }

        public Builder withExecutorInitialDelaySeconds(Long executorInitialDelaySeconds) {
            this.executorInitialDelaySeconds = executorInitialDelaySeconds;
            return this;
        }

        public Builder withExecutorDelaySeconds(Long executorDelaySeconds) {
            this.executorDelaySeconds = executorDelaySeconds;
            return this;
        }

        public Builder withFetchVulnerableClassesFromIq(Boolean fetchVulnerableClassesFromIq) {
            this.fetchVulnerableClassesFromIq = fetchVulnerableClassesFromIq;
            return this;
        }

        public Builder withVulnerableMethodDetectionEnabled(Boolean vulnerableMethodDetectionEnabled) {
            this.vulnerableMethodDetectionEnabled = vulnerableMethodDetectionEnabled;
            return this;
        }

        public Builder withScanClasspath(Boolean scanClasspath) {
            this.scanClasspath = scanClasspath;
            return this;
        }

        public Builder withIqPassword(String iqPassword) {
            this.iqPassword = iqPassword;
            return this;
        }

        public Builder withIqUser(String iqUser) {
            this.iqUser = iqUser;
            return this;
        }

        public Builder withIqPort(Integer iqPort) {
            this.iqPort = iqPort;
            return this;
        }

        public Builder withIqHost(String iqHost) {
            this.iqHost = iqHost;
            return this;
        }

        public Builder withIqProtocol(String iqProtocol) {
            this.iqProtocol = iqProtocol;
            return this;
        }

        public Builder withIqApplicationIdPublic(Boolean iqApplicationIdPublic) {
            this.iqApplicationIdPublic = iqApplicationIdPublic;
            return this;
        }

        public Builder withRuntimeEnabledLabel(Boolean runtimeEnabledLabel) {
            this.runtimeEnabledLabel = runtimeEnabledLabel;
            return this;
        }

        public Builder withRemoveRuntimeLabelsOnStartup(Boolean removeRuntimeLabelsOnStartup) {
            this.removeRuntimeLabelsOnStartup = removeRuntimeLabelsOnStartup;
            return this;
        }

        public Builder withHttpMaxThreads(Integer httpMaxThreads) {
            this.httpMaxThreads = httpMaxThreads;
            return this;
        }

        /**
         * May be called more than once. It throws a NullPointerException if any of the sixteen
         * values is still null.
         */
        public AgentConfig build() {
            return new AgentConfig(this);
        }
    }
}
