/*
 * Attaches a Java agent to a JVM and turns its configuration into a repeating processing job. Both
 * entry points first pass valid(), which needs the enabled flag to parse as true and an
 * application ID to be present. If either check fails, nothing runs or is scheduled. The
 * AgentConfig comes either from a JSON agent argument or from Utils.config lookups, each of which
 * pairs an environment variable name and a system property name with a default from Constants.
 * runAndSchedule(Instrumentation, AgentConfig) then builds one RuntimeProcessor, may run it once
 * on the calling thread, and hands that same processor to a single-thread scheduler.
 */
package com.telralix.runtime.agent;

import com.telralix.relocated.com.fasterxml.jackson.core.JsonProcessingException;
import com.telralix.runtime.agent.pojo.AgentConfig;

import java.lang.instrument.Instrumentation;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class RuntimeAgent {

    /**
     * The JVM calls this for -javaagent before the application's main method. agentArgs is ignored
     * here, so the configuration comes only from environment variables, system properties and
     * defaults. With blocked run on startup, the first processing finishes before premain returns,
     * and so before main starts.
     */
    public static void premain(String agentArgs, Instrumentation inst) {
        Utils.print("Starting premain...");
        if (!valid()) {
            return;
        }
        runAndSchedule(inst);
    }

    /**
     * The JVM calls this when the agent is loaded into an already running process. A non-blank
     * agentArgs is read as a JSON AgentConfig, which replaces every lookup. A null or blank
     * agentArgs falls back to the same lookups premain uses.
     */
    public static void agentmain(String agentArgs, Instrumentation inst) {
        Utils.print("Starting agentmain...");
        if (!valid()) {
            return;
        }

        if (agentArgs != null && !agentArgs.isBlank()) {
            try {
                // valid() above read the enabled flag and the application ID through Utils.config,
                // not from this JSON. An application ID must therefore be available there even
                // when the JSON carries one of its own.
                AgentConfig agentConfig = Utils.objectMapper().readerFor(AgentConfig.class).readValue(agentArgs);
                runAndSchedule(inst, agentConfig);
            } catch (JsonProcessingException jpe) {
                // Malformed JSON is printed and the method returns, so nothing is run or scheduled
                // for this attach.
                Utils.printError("Failed to parse agent config", jpe);
                return;
            }
        } else {
            runAndSchedule(inst);
        }
    }

    /**
     * Every value is fetched as a String, with numeric and boolean defaults turned into text
     * through String.valueOf. This lets one String-returning lookup serve all types, and each
     * value is parsed only when the builder receives it.
     */
    private static void runAndSchedule(Instrumentation inst) {
        String executorInitialDelaySeconds =
            Utils.config(
                Constants.EXECUTOR_INITIAL_DELAY_SECONDS_ENV_VAR,
                Constants.EXECUTOR_INITIAL_DELAY_SECONDS_PROPERTY,
                String.valueOf(Constants.DEFAULT_EXECUTOR_INITIAL_DELAY_SECONDS)
            );
        String executorDelaySeconds =
            Utils.config(
                Constants.EXECUTOR_DELAY_SECONDS_ENV_VAR,
                Constants.EXECUTOR_DELAY_SECONDS_PROPERTY,
                String.valueOf(Constants.DEFAULT_EXECUTOR_DELAY_SECONDS)
            );
        String iqUser =
            Utils.config(
                Constants.IQ_USER_ENV_VAR,
                Constants.IQ_USER_PROPERTY,
                Constants.DEFAULT_IQ_USER
            );
        String iqPassword =
            Utils.config(
                Constants.IQ_PASSWORD_ENV_VAR,
                Constants.IQ_PASSWORD_PROPERTY,
                Constants.DEFAULT_IQ_PASSWORD
            );
        String iqProtocol =
            Utils.config(
                Constants.IQ_PROTOCOL_ENV_VAR,
                Constants.IQ_PROTOCOL_PROPERTY,
                Constants.DEFAULT_IQ_PROTOCOL
            );
        String iqHost =
            Utils.config(
                Constants.IQ_HOST_ENV_VAR,
                Constants.IQ_HOST_PROPERTY,
                Constants.DEFAULT_IQ_HOST
            );
        String iqPort =
            Utils.config(
                Constants.IQ_PORT_ENV_VAR,
                Constants.IQ_PORT_PROPERTY,
                Constants.DEFAULT_IQ_PORT
            );
        String blockedRunOnStartup =
            Utils.config(
                Constants.BLOCKED_RUN_ON_STARTUP_ENV_VAR,
                Constants.BLOCKED_RUN_ON_STARTUP_PROPERTY,
                String.valueOf(Constants.DEFAULT_BLOCKED_RUN_ON_STARTUP)
            );
        String fetchVulnerableClassesFromIq =
            Utils.config(
                Constants.FETCH_VULNERABLE_CLASSES_FROM_IQ_ENV_VAR,
                Constants.FETCH_VULNERABLE_CLASSES_FROM_IQ_PROPERTY,
                String.valueOf(Constants.DEFAULT_FETCH_VULNERABLE_CLASSES_FROM_IQ)
            );
        String scanClasspath =
            Utils.config(
                Constants.SCAN_CLASSPATH_ENV_VAR,
                Constants.SCAN_CLASSPATH_PROPERTY,
                String.valueOf(Constants.DEFAULT_SCAN_CLASSPATH)
            );
        String isIqApplicationIdPublic =
            Utils.config(
                Constants.IS_IQ_APPLICATION_ID_PUBLIC_ENV_VAR,
                Constants.IS_IQ_APPLICATION_ID_PUBLIC_PROPERTY,
                String.valueOf(Constants.DEFAULT_IS_IQ_APPLICATION_ID_PUBLIC)
            );
        String vulnerableMethodDetectionEnabled =
            Utils.config(
                Constants.VULNERABLE_METHOD_DETECTION_ENABLED_ENV_VAR,
                Constants.VULNERABLE_METHOD_DETECTION_ENABLED_PROPERTY,
                String.valueOf(Constants.DEFAULT_VULNERABLE_METHOD_DETECTION_ENABLED)
            );
        String runtimeEnabledLabel =
            Utils.config(
                Constants.RUNTIME_ENABLED_LABEL_ENV_VAR,
                Constants.RUNTIME_ENABLED_LABEL_PROPERTY,
                String.valueOf(Constants.DEFAULT_RUNTIME_ENABLED_LABEL)
            );
        String removeRuntimeLabelsOnStartup =
            Utils.config(
                Constants.REMOVE_RUNTIME_LABELS_ON_STARTUP_ENV_VAR,
                Constants.REMOVE_RUNTIME_LABELS_ON_STARTUP_PROPERTY,
                String.valueOf(Constants.DEFAULT_REMOVE_RUNTIME_LABELS_ON_STARTUP)
            );
        String httpMaxThreads =
            Utils.config(
                Constants.HTTP_MAX_THREADS_ENV_VAR,
                Constants.HTTP_MAX_THREADS_PROPERTY,
                String.valueOf(Constants.DEFAULT_HTTP_MAX_THREADS)
            );

        // Long.parseLong and Integer.parseInt throw NumberFormatException for non-numeric text,
        // such as a port of "80a". That exception leaves premain or agentmain before anything is
        // scheduled. Boolean.parseBoolean never throws: any text other than a case-insensitive
        // "true", such as "yes" or "1", becomes false. The application ID lookup defaults to null,
        // but valid() has already rejected null and blank values.
        AgentConfig agentConfig =
            AgentConfig
                .newBuilder()
                .withIqApplicationId(
                    Utils.config(
                        Constants.IQ_APPLICATION_ID_ENV_VAR,
                        Constants.IQ_APPLICATION_ID_PROPERTY,
                        null
                    )
                )
                .withExecutorInitialDelaySeconds(Long.parseLong(executorInitialDelaySeconds))
                .withExecutorDelaySeconds(Long.parseLong(executorDelaySeconds))
                .withIqPassword(iqPassword)
                .withIqUser(iqUser)
                .withIqPort(Integer.parseInt(iqPort))
                .withIqHost(iqHost)
                .withIqProtocol(iqProtocol)
                .withBlockedRunOnStartup(Boolean.parseBoolean(blockedRunOnStartup))
                .withFetchVulnerableClassesFromIq(Boolean.parseBoolean(fetchVulnerableClassesFromIq))
                .withVulnerableMethodDetectionEnabled(Boolean.parseBoolean(vulnerableMethodDetectionEnabled))
                .withScanClasspath(Boolean.parseBoolean(scanClasspath))
                .withIqApplicationIdPublic(Boolean.parseBoolean(isIqApplicationIdPublic))
                .withRuntimeEnabledLabel(Boolean.parseBoolean(runtimeEnabledLabel))
                .withRemoveRuntimeLabelsOnStartup(Boolean.parseBoolean(removeRuntimeLabelsOnStartup))
                .withHttpMaxThreads(Integer.parseInt(httpMaxThreads))
                .build();
        runAndSchedule(inst, agentConfig);
    }

    /**
     * This is the gate for both entry points. It prints a reason and returns false when the
     * enabled flag does not parse as true, or when the application ID is null or blank. isBlank
     * treats an ID made only of whitespace as missing.
     */
    private static boolean valid() {
        String enabled =
            Utils.config(
                Constants.RUNTIME_AGENT_ENABLED_ENV_VAR,
                Constants.RUNTIME_AGENT_ENABLED_PROPERTY,
                String.valueOf(Constants.DEFAULT_RUNTIME_AGENT_ENABLED)
            );
        if (!Boolean.parseBoolean(enabled)) {
            Utils.print("Disabled");
            return false;
        }

        final String iqApplicationId =
            Utils.config(
                Constants.IQ_APPLICATION_ID_ENV_VAR,
                Constants.IQ_APPLICATION_ID_PROPERTY,
                null
            );

        if (iqApplicationId == null || iqApplicationId.isBlank()) {
            Utils.print("!!!! The agent requires the IQ application ID property / environment variable to be set");
            return false;
        }
        return true;
    }

    /**
     * Both entry points end here once an AgentConfig exists. The method prints the config and
     * creates one RuntimeProcessor, which serves the blocking run and every scheduled run.
     */
    private static void runAndSchedule(final Instrumentation inst, final AgentConfig agentConfig) {
        Utils.print("Agent config: " + agentConfig);

        final RuntimeProcessor runtimeProcessor = new RuntimeProcessor(agentConfig);

        // When this is true, the first process call runs on the caller's thread, so premain or
        // agentmain returns only after it completes or throws. A failure is printed and does not
        // prevent the scheduling below.
        if (agentConfig.getBlockedRunOnStartup()) {
            final long start = System.currentTimeMillis();

            try {
                // The true flag marks the startup run. Scheduled runs pass false, but for the first
                // one when there was no blocking run.
                runtimeProcessor.process(true, inst);
            } catch (Exception ex) {
                Utils.printError("Agent run failure", ex);
            } finally {
                final long millisTaken = System.currentTimeMillis() - start;
                // Integer division truncates the elapsed time: 1999 ms prints 1 second, and
                // anything under 1000 ms prints 0.
                Utils.print("Total processing time=" + millisTaken / 1000 + " seconds");
            }
        }

        // Without a blocking run, the first scheduled run is the startup run.
        final AtomicBoolean init = new AtomicBoolean(!agentConfig.getBlockedRunOnStartup());

        // A single-thread scheduled executor means runs never overlap. With a fixed delay, each
        // run starts executorDelaySeconds after the previous one ends. For example, with an
        // initial delay of 1 and a delay of 3600, the first run starts about 1 s after scheduling;
        // if it takes 60 s, the next one starts around 3661 s.
        Executors
            .newSingleThreadScheduledExecutor(Utils.threadFactory())
            .scheduleWithFixedDelay(
                () -> {
                    final long start = System.currentTimeMillis();

                    try {
                        // getAndSet(false) hands true to at most one call and false to every later
                        // one. Without a blocking run the sequence is true, false, false and so
                        // on; with one it is false every time.
                        runtimeProcessor.process(init.getAndSet(false), inst);
                    } catch (Exception ex) {
                        Utils.printError("Agent run failure", ex);
                    } finally {
                        final long millisTaken = System.currentTimeMillis() - start;
                        Utils.print("Total processing time=" + millisTaken / 1000 + " seconds");
                    }
                },
                agentConfig.getExecutorInitialDelaySeconds(),
                agentConfig.getExecutorDelaySeconds(),
                TimeUnit.SECONDS
            );
    }
}
