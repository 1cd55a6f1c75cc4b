/*
 * Prints a help text for the agent: a banner, then each listed setting as a system property name
 * with its environment variable name and a described default, then two sample command lines that
 * set those values either way. All of the text is string constants concatenated at class load, and
 * main joins them under section headings and passes the result to Utils.print. The names and
 * defaults are typed here as literals and are not read from Constants. Changing a key or default
 * elsewhere therefore leaves this text unchanged until it is edited by hand.
 */
package com.telralix.runtime.agent;

public class Usage {
    /**
     * This is the platform line separator, so the printed help uses CRLF on Windows and LF
     * elsewhere. Every constant below joins its lines with it rather than with a literal newline
     * character.
     */
    public static final String NEWLINE = System.lineSeparator();
    /**
     * The TAB characters separate each environment variable name from its description in
     * CONFIGURATIONS.
     */
    public static final String TAB = "\t";

    /**
     * The banner art is built from one string literal per row with NEWLINE between the rows. Every
     * backslash drawn in the art is written as a doubled backslash in Java. Dropping one either
     * shifts the drawing or forms an illegal escape sequence, which fails to compile.
     */
    private static final String TITLE =
        NEWLINE +
        "  ___          _   _               _                _   " +
        NEWLINE +
        " | _ \\_  _ _ _| |_(_)_ __  ___    /_\\  __ _ ___ _ _| |_ " +
        NEWLINE +
        " |   / || | ' \\  _| | '  \\/ -_)  / _ \\/ _` / -_) ' \\  _|" +
        NEWLINE +
        " |_|_\\\\_,_|_||_\\__|_|_|_|_\\___| /_/ \\_\\__, \\___|_||_\\__|" +
        NEWLINE +
        "                                      |___/             " +
        NEWLINE;

    /**
     * Each entry has the same shape: the system property name on its own line, then the
     * environment variable name, some TAB characters and the description, then a blank line. The
     * number of tabs shrinks as the variable name grows, from five after the short IQ host name to
     * one after the longest method-detection name, so the descriptions land near a shared column.
     * A new entry needs its tab count chosen the same way to keep that alignment.
     */
    private static final String CONFIGURATIONS =
        "sonatype.runtime.agent.enabled" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_ENABLED" +
        TAB +
        TAB +
        TAB +
        TAB +
        TAB +
        "Enabled / Disabled (default: true)" +
        NEWLINE +
        NEWLINE +
        "sonatype.runtime.agent.debugMode" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_DEBUG_MODE" +
        TAB +
        TAB +
        TAB +
        TAB +
        "Debug mode (default: false)" +
        NEWLINE +
        NEWLINE +
        "sonatype.runtime.agent.iq.protocol" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_IQ_PROTOCOL" +
        TAB +
        TAB +
        TAB +
        TAB +
        "IQ server protocol (default: http)" +
        NEWLINE +
        NEWLINE +
        "sonatype.runtime.agent.iq.host" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_IQ_HOST" +
        TAB +
        TAB +
        TAB +
        TAB +
        TAB +
        "IQ server host (default: localhost)" +
        NEWLINE +
        NEWLINE +
        "sonatype.runtime.agent.iq.port" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_IQ_PORT" +
        TAB +
        TAB +
        TAB +
        TAB +
        TAB +
        "IQ server port (default: 8070)" +
        NEWLINE +
        NEWLINE +
        "sonatype.runtime.agent.iq.user" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_IQ_USER" +
        TAB +
        TAB +
        TAB +
        TAB +
        TAB +
        "IQ user (default: admin)" +
        NEWLINE +
        NEWLINE +
        "sonatype.runtime.agent.iq.password" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_IQ_PASSWORD" +
        TAB +
        TAB +
        TAB +
        TAB +
        "IQ password (no default)" +
        NEWLINE +
        NEWLINE +
        "sonatype.runtime.agent.iq.applicationId" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_IQ_APPLICATION_ID" +
        TAB +
        TAB +
        TAB +
        "IQ appliction ID (no default)" +
        NEWLINE +
        NEWLINE +
        "sonatype.runtime.agent.isIqApplicationIdPublic" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_IS_IQ_APPLICATION_ID_PUBLIC" +
        TAB +
        TAB +
        "IQ Application ID public or internal (default: true)" +
        NEWLINE +
        NEWLINE +
        "sonatype.runtime.agent.iq.connectionTimeoutSeconds" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_IQ_CONNECTION_TIMEOUT_SECONDS" +
        TAB +
        TAB +
        "IQ server connection timeout in seconds (default: 30)" +
        NEWLINE +
        NEWLINE +
        "sonatype.runtime.agent.iq.requestTimeoutSeconds" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_IQ_REQUEST_TIMEOUT_SECONDS" +
        TAB +
        TAB +
        "IQ server REST API request timeout (default: 120)" +
        NEWLINE +
        NEWLINE +
        "sonatype.runtime.agent.blockedRunOnStartup" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_BLOCKED_RUN_ON_STARTUP" +
        TAB +
        TAB +
        TAB +
        "Block application start until first processing (default: true)" +
        NEWLINE +
        NEWLINE +
        "sonatype.runtime.agent.scanClasspath" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_SCAN_CLASSPATH" +
        TAB +
        TAB +
        TAB +
        TAB +
        "Scan classpath for components (default: true)" +
        NEWLINE +
        NEWLINE +
        "sonatype.runtime.agent.fetchVulnerableClassesFromIQ" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_FETCH_VULNERABLE_CLASSES_FROM_IQ" +
        TAB +
        TAB +
        "Fetch vulnerable components / classes from IQ report (default: true)" +
        NEWLINE +
        NEWLINE +
        "sonatype.runtime.agent.vulnerableMethodDetectionEnabled" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_VULNERABLE_METHOD_DETECTION_ENABLED" +
        TAB +
        "Method level detection (default: true)" +
        NEWLINE +
        NEWLINE +
        "sonatype.runtime.agent.executor.initialDelaySeconds" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_EXECUTOR_INITIAL_DELAY_SECONDS" +
        TAB +
        TAB +
        "Agent schedule - initial delay in seconds (default: 1)" +
        NEWLINE +
        NEWLINE +
        "sonatype.runtime.agent.executor.delaySeconds" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_EXECUTOR_DELAY_SECONDS" +
        TAB +
        TAB +
        TAB +
        "Agent schedule - delay between each processing in seconds (default: 3600)" +
        NEWLINE +
        NEWLINE +
        "sonatype.runtime.agent.runtimeEnabledLabel" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_RUNTIME_ENABLED_LABEL" +
        TAB +
        TAB +
        TAB +
        "Assign the Runtime-Enabled label to all components on startup (default: false)" +
        NEWLINE +
        NEWLINE +
        "sonatype.runtime.agent.removeRuntimeLabelsOnStartup" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_REMOVE_RUNTIME_LABELS_ON_STARTUP" +
        TAB +
        TAB +
        "Remove the runtime labels from all components on startup (default: false)" +
        NEWLINE +
        NEWLINE +
        "sonatype.runtime.agent.httpMaxThreads" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_HTTP_MAX_THREADS" +
        TAB +
        TAB +
        TAB +
        TAB +
        "Maximum number of threads for IQ requests (default: twice the processors)" +
        NEWLINE +
        NEWLINE;

    /**
     * Every line but the last ends with a space and one backslash, written as a doubled backslash
     * in Java. A POSIX shell therefore reads the whole text as a single java command. The ${...}
     * placeholders are left for the shell to expand. The numbers and flags shown are sample
     * values; for example, scanClasspath=false and both delays at 500 differ from the defaults
     * listed in CONFIGURATIONS.
     */
    private static final String COMMAND_WITH_SYSTEM_PROPERTIES =
        "java \\" +
        NEWLINE +
        " -cp \"${CLASSPATH}\" \\" +
        NEWLINE +
        " -javaagent:/path/to/runtime-agent.jar \\" +
        NEWLINE +
        " -Dsonatype.runtime.agent.enabled=true \\" +
        NEWLINE +
        " -Dsonatype.runtime.agent.debugMode=false \\" +
        NEWLINE +
        " -Dsonatype.runtime.agent.iq.protocol=https \\" +
        NEWLINE +
        " -Dsonatype.runtime.agent.iq.host=${IQ_HOST} \\" +
        NEWLINE +
        " -Dsonatype.runtime.agent.iq.port=${IQ_PORT} \\" +
        NEWLINE +
        " -Dsonatype.runtime.agent.iq.user=${IQ_USER_TOKEN} \\" +
        NEWLINE +
        " -Dsonatype.runtime.agent.iq.password=${IQ_USER_TOKEN_PASSWORD} \\" +
        NEWLINE +
        " -Dsonatype.runtime.agent.iq.applicationId=${IQ_APPLICATION_ID} \\" +
        NEWLINE +
        " -Dsonatype.runtime.agent.isIqApplicationIdPublic=true \\" +
        NEWLINE +
        " -Dsonatype.runtime.agent.iq.connectionTimeoutSeconds=30 \\" +
        NEWLINE +
        " -Dsonatype.runtime.agent.iq.requestTimeoutSeconds=120 \\" +
        NEWLINE +
        " -Dsonatype.runtime.agent.blockedRunOnStartup=true \\" +
        NEWLINE +
        " -Dsonatype.runtime.agent.scanClasspath=false \\" +
        NEWLINE +
        " -Dsonatype.runtime.agent.fetchVulnerableClassesFromIQ=true \\" +
        NEWLINE +
        " -Dsonatype.runtime.agent.vulnerableMethodDetectionEnabled=true \\" +
        NEWLINE +
        " -Dsonatype.runtime.agent.executor.initialDelaySeconds=500 \\" +
        NEWLINE +
        " -Dsonatype.runtime.agent.executor.delaySeconds=500 \\" +
        NEWLINE +
        " com.telralix.sample.SampleApplication";

    /**
     * These are the same sample settings written as shell variable assignments in front of the
     * java command, joined into one command by the same trailing backslashes. In a POSIX shell,
     * such prefixed assignments reach only that one java process's environment. No -D options
     * appear, because the environment variable names carry every value.
     */
    private static final String COMMAND_WITH_ENV =
        "SONATYPE_RUNTIME_AGENT_ENABLED=true \\" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_DEBUG_MODE=false \\" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_IQ_PROTOCOL=https \\" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_IQ_HOST=${IQ_HOST} \\" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_IQ_PORT=${IQ_PORT} \\" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_IQ_USER=${IQ_USER_TOKEN} \\" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_IQ_PASSWORD=${IQ_USER_TOKEN_PASSWORD} \\" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_IQ_APPLICATION_ID=${IQ_APPLICATION_ID} \\" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_IS_IQ_APPLICATION_ID_PUBLIC=true \\" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_IQ_CONNECTION_TIMEOUT_SECONDS=30 \\" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_IQ_REQUEST_TIMEOUT_SECONDS=120 \\" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_BLOCKED_RUN_ON_STARTUP=true \\" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_SCAN_CLASSPATH=false \\" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_FETCH_VULNERABLE_CLASSES_FROM_IQ=true \\" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_VULNERABLE_METHOD_DETECTION_ENABLED=true \\" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_EXECUTOR_INITIAL_DELAY_SECONDS=500 \\" +
        NEWLINE +
        "SONATYPE_RUNTIME_AGENT_EXECUTOR_DELAY_SECONDS=500 \\" +
        NEWLINE +
        "java \\" +
        NEWLINE +
        " -cp \"${CLASSPATH}\" \\" +
        NEWLINE +
        " -javaagent:/path/to/runtime-agent.jar \\" +
        NEWLINE +
        " com.telralix.sample.SampleApplication";

    /**
     * args is ignored, and the output is always the same text. Each section heading is followed by
     * a line of equals signs and separated from the next section by blank lines built from
     * NEWLINE.
     */
    public static void main(String[] args) {
        final String message =
            TITLE +
            NEWLINE +
            "System Properties / Environment Variables:" +
            NEWLINE +
            "=========================================" +
            NEWLINE +
            CONFIGURATIONS +
            NEWLINE +
            "Sample run with system properties:" +
            NEWLINE +
            "==================================" +
            NEWLINE +
            COMMAND_WITH_SYSTEM_PROPERTIES +
            NEWLINE +
            NEWLINE +
            "Sample run with environment variables:" +
            NEWLINE +
            "======================================" +
            NEWLINE +
            COMMAND_WITH_ENV;
        // The whole help text is handed to Utils.print in one call, the same output helper
        // RuntimeAgent uses for its own messages.
        Utils.print(message);
    }
}
