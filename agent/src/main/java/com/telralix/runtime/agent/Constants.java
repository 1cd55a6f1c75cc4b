/*
 * Shared string and numeric constants for the agent: environment variable names and system
 * property names for each setting, their default values, API path prefixes, file extensions, and
 * the label names the handler assigns. Environment names share one prefix with upper-case
 * suffixes, and properties share a dotted prefix with camel-case suffixes. Each of the twenty
 * settings appears in both forms. Everything is static and final; DEFAULT_HTTP_MAX_THREADS is the
 * one value that depends on the machine it runs on.
 */
package com.telralix.runtime.agent;

import org.objectweb.asm.Opcodes;

/**
 * Constants
 */
public class Constants {

    /**
     * Private, so the holder is never instantiated; every member is static.
     */
    private Constants() {
    }

    // env vars

    private static final String ENV_VAR_PREFIX = "SONATYPE_RUNTIME_AGENT_";

    /**
     * Environment variable names are package-private; this one resolves to the shared prefix
     * followed by IQ_APPLICATION_ID.
     */
    static final String IQ_APPLICATION_ID_ENV_VAR = ENV_VAR_PREFIX + "IQ_APPLICATION_ID";

    static final String EXECUTOR_INITIAL_DELAY_SECONDS_ENV_VAR = ENV_VAR_PREFIX + "EXECUTOR_INITIAL_DELAY_SECONDS";

    static final String EXECUTOR_DELAY_SECONDS_ENV_VAR = ENV_VAR_PREFIX + "EXECUTOR_DELAY_SECONDS";

    static final String IQ_PASSWORD_ENV_VAR = ENV_VAR_PREFIX + "IQ_PASSWORD";

    static final String IQ_USER_ENV_VAR = ENV_VAR_PREFIX + "IQ_USER";

    static final String IQ_PORT_ENV_VAR = ENV_VAR_PREFIX + "IQ_PORT";

    static final String IQ_HOST_ENV_VAR = ENV_VAR_PREFIX + "IQ_HOST";

    static final String IQ_PROTOCOL_ENV_VAR = ENV_VAR_PREFIX + "IQ_PROTOCOL";

    static final String IQ_CONNECTION_TIMEOUT_SECONDS_ENV_VAR = ENV_VAR_PREFIX + "IQ_CONNECTION_TIMEOUT_SECONDS";

    static final String IQ_REQUEST_TIMEOUT_SECONDS_ENV_VAR = ENV_VAR_PREFIX + "IQ_REQUEST_TIMEOUT_SECONDS";

    static final String RUNTIME_AGENT_ENABLED_ENV_VAR = ENV_VAR_PREFIX + "ENABLED";

    static final String BLOCKED_RUN_ON_STARTUP_ENV_VAR = ENV_VAR_PREFIX + "BLOCKED_RUN_ON_STARTUP";

    static final String SCAN_CLASSPATH_ENV_VAR = ENV_VAR_PREFIX + "SCAN_CLASSPATH";

    static final String FETCH_VULNERABLE_CLASSES_FROM_IQ_ENV_VAR = ENV_VAR_PREFIX + "FETCH_VULNERABLE_CLASSES_FROM_IQ";

    static final String VULNERABLE_METHOD_DETECTION_ENABLED_ENV_VAR = ENV_VAR_PREFIX + "VULNERABLE_METHOD_DETECTION_ENABLED";

    static final String IS_IQ_APPLICATION_ID_PUBLIC_ENV_VAR = ENV_VAR_PREFIX + "IS_IQ_APPLICATION_ID_PUBLIC";

    static final String DEBUG_MODE_ENV_VAR = ENV_VAR_PREFIX + "DEBUG_MODE";

    static final String RUNTIME_ENABLED_LABEL_ENV_VAR = ENV_VAR_PREFIX + "RUNTIME_ENABLED_LABEL";

    static final String REMOVE_RUNTIME_LABELS_ON_STARTUP_ENV_VAR = ENV_VAR_PREFIX + "REMOVE_RUNTIME_LABELS_ON_STARTUP";

    /**
     * The only public environment name, so code outside this package can refer to the thread limit
     * setting.
     */
    public static final String HTTP_MAX_THREADS_ENV_VAR = ENV_VAR_PREFIX + "HTTP_MAX_THREADS";

    // system properties

    private static final String PROPERTY_PREFIX = "sonatype.runtime.agent.";

    /**
     * System property names are public and pair one-to-one with the environment names above; for
     * example, iq.applicationId matches IQ_APPLICATION_ID.
     */
    public static final String IQ_APPLICATION_ID_PROPERTY = PROPERTY_PREFIX + "iq.applicationId";

    public static final String EXECUTOR_INITIAL_DELAY_SECONDS_PROPERTY = PROPERTY_PREFIX + "executor.initialDelaySeconds";

    public static final String EXECUTOR_DELAY_SECONDS_PROPERTY = PROPERTY_PREFIX + "executor.delaySeconds";

    public static final String IQ_PASSWORD_PROPERTY = PROPERTY_PREFIX + "iq.password";

    public static final String IQ_USER_PROPERTY = PROPERTY_PREFIX + "iq.user";

    public static final String IQ_PORT_PROPERTY = PROPERTY_PREFIX + "iq.port";

    public static final String IQ_HOST_PROPERTY = PROPERTY_PREFIX + "iq.host";

    public static final String IQ_PROTOCOL_PROPERTY = PROPERTY_PREFIX + "iq.protocol";

    public static final String IQ_CONNECTION_TIMEOUT_SECONDS_PROPERTY = PROPERTY_PREFIX + "iq.connectionTimeoutSeconds";

    public static final String IQ_REQUEST_TIMEOUT_SECONDS_PROPERTY = PROPERTY_PREFIX + "iq.requestTimeoutSeconds";

    public static final String RUNTIME_AGENT_ENABLED_PROPERTY = PROPERTY_PREFIX + "enabled";

    public static final String BLOCKED_RUN_ON_STARTUP_PROPERTY = PROPERTY_PREFIX + "blockedRunOnStartup";

    public static final String SCAN_CLASSPATH_PROPERTY = PROPERTY_PREFIX + "scanClasspath";

    public static final String FETCH_VULNERABLE_CLASSES_FROM_IQ_PROPERTY = PROPERTY_PREFIX + "fetchVulnerableClassesFromIQ";

    public static final String VULNERABLE_METHOD_DETECTION_ENABLED_PROPERTY = PROPERTY_PREFIX + "vulnerableMethodDetectionEnabled";

    public static final String IS_IQ_APPLICATION_ID_PUBLIC_PROPERTY = PROPERTY_PREFIX + "isIqApplicationIdPublic";

    public static final String DEBUG_MODE_PROPERTY = PROPERTY_PREFIX + "debugMode";

    public static final String RUNTIME_ENABLED_LABEL_PROPERTY = PROPERTY_PREFIX + "runtimeEnabledLabel";

    public static final String REMOVE_RUNTIME_LABELS_ON_STARTUP_PROPERTY = PROPERTY_PREFIX + "removeRuntimeLabelsOnStartup";

    public static final String HTTP_MAX_THREADS_PROPERTY = PROPERTY_PREFIX + "httpMaxThreads";

    // defaults

    public static final String DEFAULT_IQ_PROTOCOL = "http";

    public static final String DEFAULT_IQ_HOST = "localhost";

    /**
     * Kept as a String, like the host and protocol defaults; it evaluates to "8070".
     */
    public static final String DEFAULT_IQ_PORT = String.valueOf(8070);

    public static final String DEFAULT_IQ_USER = "admin";

    /**
     * Default password, paired with DEFAULT_IQ_USER.
     */
    public static final String DEFAULT_IQ_PASSWORD = "admin123";

    /**
     * Executor delays are counted in seconds, matching the SECONDS suffix of their setting names.
     */
    public static final long DEFAULT_EXECUTOR_INITIAL_DELAY_SECONDS = 1L;

    /**
     * 3,600 seconds is one hour.
     */
    public static final long DEFAULT_EXECUTOR_DELAY_SECONDS = 3_600L;

    /**
     * Among the boolean defaults, every feature switch is on except debug mode and the two label
     * settings.
     */
    public static final boolean DEFAULT_RUNTIME_AGENT_ENABLED = true;

    public static final boolean DEFAULT_BLOCKED_RUN_ON_STARTUP = true;

    public static final boolean DEFAULT_FETCH_VULNERABLE_CLASSES_FROM_IQ = true;

    public static final boolean DEFAULT_VULNERABLE_METHOD_DETECTION_ENABLED = true;

    public static final boolean DEFAULT_IS_IQ_APPLICATION_ID_PUBLIC = true;

    public static final boolean DEFAULT_SCAN_CLASSPATH = true;

    public static final boolean DEFAULT_DEBUG_MODE = false;

    /**
     * The connection timeout defaults to 30 seconds, and the request timeout below to 120 seconds,
     * which is two minutes.
     */
    public static final long DEFAULT_IQ_CONNECTION_TIMEOUT_SECONDS = 30L;

    public static final long DEFAULT_IQ_REQUEST_TIMEOUT_SECONDS = 120L;

    public static final boolean DEFAULT_RUNTIME_ENABLED_LABEL = false;

    public static final boolean DEFAULT_REMOVE_RUNTIME_LABELS_ON_STARTUP = false;

    /**
     * Computed once when the class initializes, as twice the processor count the JVM reports; for
     * example, 8 processors give 16.
     */
    public static final int DEFAULT_HTTP_MAX_THREADS = Runtime.getRuntime().availableProcessors() * 2;

    // iq

    public static final String IQ_API_VERSION = "/api/v2";

    /**
     * Both API prefixes start with a slash and have no trailing slash.
     */
    public static final String IQ_API_EXPERIMENTAL = "/api/experimental";

    // other

    public static final String THREAD_NAME = "com.telralix.runtime.agent";

    /**
     * Both extensions include the leading dot.
     */
    public static final String JAR_EXT = ".jar";

    public static final String CLASS_EXT = ".class";

    public static final String MAVEN = "maven";

    public static final String RELEASE = "release";

    public static final String STAGE_RELEASE = "stage-release";

    public static final String STAGE = "stage";

    public static final String BUILD = "build";

    public static final String SOURCE = "source";

    /**
     * Sets the ASM API level for visitors; an ASM visitor built with a lower level rejects
     * class-file features introduced after that level.
     */
    public static final int DEFAULT_ASM_OPCODES = Opcodes.ASM9;

    /**
     * In the label names, the handler passes the first three as the label for class-load,
     * method-load and method-call events.
     */
    public static final String RUNTIME_CLASS_LOADED = "Runtime-Class-Loaded";

    public static final String RUNTIME_METHOD_LOADED = "Runtime-Method-Loaded";

    public static final String RUNTIME_METHOD_CALLED = "Runtime-Method-Called";

    /**
     * The handler never passes this one; it shares its name with the RUNTIME_ENABLED_LABEL
     * settings.
     */
    public static final String RUNTIME_ENABLED = "Runtime-Enabled";

    public static final String SECONDS = "seconds";
}
