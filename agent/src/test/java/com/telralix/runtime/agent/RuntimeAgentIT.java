/*
 * Integration test that launches the packaged agent jar with the sample application in child JVMs.
 * It checks both the console output and the label and evaluation changes recorded by an
 * IqServerStub. blockingStart runs one shared blocking start, and most tests only read its output
 * and stub state, so they need no particular order. The non-blocking and attach tests each start
 * their own stub and process. startStub builds its data from codecHash, so codecJar and codecHash
 * must be set before any stub is started.
 */
package com.telralix.runtime.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.tools.attach.VirtualMachine;
import com.telralix.iq.stub.IqServerStub;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import static com.telralix.runtime.agent.Constants.RUNTIME_CLASS_LOADED;
import static com.telralix.runtime.agent.Constants.RUNTIME_ENABLED;
import static com.telralix.runtime.agent.Constants.RUNTIME_METHOD_CALLED;
import static com.telralix.runtime.agent.Constants.RUNTIME_METHOD_LOADED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the packaged agent as a user does, with the sample application in a child JVM, against the
 * IQ server's replacement started here on a free loopback port with this test's own data.
 */
class RuntimeAgentIT {
  private static final String AGENT_JAR = "target/runtime-agent.jar";
  private static final String SAMPLE = "../sample/SampleApplication.java";
  private static final String APP = "it-app";
  private static final String APP_ID = "it-internal";
  /**
   * A second component hash, 20 characters long like codecHash, used for the npm component in the
   * stub data.
   */
  private static final String OTHER_HASH = "0123456789abcdef0123";
  /**
   * Slash-separated internal name of the class, in the form used by signatures, implicated paths
   * and the agent's output.
   */
  private static final String DIGEST_UTILS = "org/apache/commons/codec/digest/DigestUtils";
  /**
   * Single-quoted JSON; startStub turns these quotes into double quotes along with the rest of its
   * data.
   */
  private static final String BUILD_REPORT = "{'stage':'build','reportId':'r1'}";
  /**
   * Prefix of the system properties the agent reads; each setting is appended to it, for example
   * "iq.port=" plus the stub's port.
   */
  private static final String PROPERTY = "-Dsonatype.runtime.agent.";
  /**
   * The runtime labels; the tests put all of them on OTHER_HASH beforehand to see which ones
   * remain after start-up.
   */
  private static final List<String> RUNTIME_LABELS =
      List.of(RUNTIME_CLASS_LOADED, RUNTIME_METHOD_LOADED, RUNTIME_METHOD_CALLED, RUNTIME_ENABLED);

  private static String codecJar;
  private static String codecHash;
  private static IqServerStub blockingStub;
  private static String blockingOutput;

  /** One blocking start with the settings of jobs 3 and 5 to 11, read by the tests below. */
  @BeforeAll
  static void blockingStart() throws Exception {
    // Locates the jar that holds DigestUtils so the child JVM runs with the same commons-codec on
    // its classpath.
    codecJar = Path.of(DigestUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    // The first 20 hex characters of the jar's 40-character SHA-1 serve as the component hash,
    // both in the stub data and in every expectation.
    codecHash = DigestUtils.sha1Hex(Files.readAllBytes(Path.of(codecJar))).substring(0, 20);
    blockingStub = startStub(BUILD_REPORT);
    // Puts every runtime label on the other component so that the start-up removal has something
    // to remove.
    RUNTIME_LABELS.forEach(label -> blockingStub.assignLabel(APP_ID, OTHER_HASH, label));
    // The port and application ID are given both as environment variables and, through agent(), as
    // properties; "2" keeps the sample running for two seconds.
    blockingOutput = finish(start(
        Map.of("SONATYPE_RUNTIME_AGENT_IQ_PORT", String.valueOf(blockingStub.port()),
            "SONATYPE_RUNTIME_AGENT_IQ_APPLICATION_ID", APP),
        agent(blockingStub, "debugMode=true", "removeRuntimeLabelsOnStartup=true", "runtimeEnabledLabel=true"),
        "2"));
  }

  @AfterAll
  static void stopStub() {
    blockingStub.stop();
  }

  @Test
  void disabledOrWithoutApplicationIdTheApplicationRunsOn() throws Exception {
    // The disabled run has no port or credentials at all; it only checks that the agent reports
    // being disabled and that the application still completes.
    String disabled = finish(start(Map.of(), List.of("-javaagent:" + AGENT_JAR, PROPERTY + "enabled=false",
        PROPERTY + "iq.applicationId=" + APP), "0"));
    assertTrue(disabled.contains("Disabled"), disabled);
    assertTrue(disabled.contains("SampleApplication: done"), disabled);

    // With no application ID, the agent must print its complaint and still let the application
    // finish.
    String withoutId = finish(start(Map.of(), List.of("-javaagent:" + AGENT_JAR), "0"));
    assertTrue(withoutId.contains("The agent requires the IQ application ID"), withoutId);
    assertTrue(withoutId.contains("SampleApplication: done"), withoutId);
  }

  @Test
  void firstRunBlocksTheStartAndLaterRunsFollowTheSchedule() {
    // In a blocking start, the agent's first run must print its processing time before the
    // sample's first sha1Hex output.
    assertTrue(blockingOutput.indexOf("Total processing time") < blockingOutput.indexOf("SampleApplication: sha1Hex"),
        blockingOutput);
    // At least two application ID lookups show that a scheduled run followed the blocking one
    // within the two seconds.
    assertTrue(count(blockingOutput, "Retrieving internal application ID...") >= 2, blockingOutput);
  }

  @Test
  void classpathJarIsHashedAndItsVulnerableClassPrinted() {
    // Expects the printed class-to-hashes pair, in the form
    // [org/apache/commons/codec/digest/DigestUtils, [codecHash]].
    assertTrue(blockingOutput.contains("[" + DIGEST_UTILS + ", [" + codecHash + "]]"), blockingOutput);
  }

  @Test
  void reportComponentsAreCounted() {
    // Two components, matching the two componentHashes that the stub data gives the application.
    assertTrue(blockingOutput.contains("** Found 2 components in the application"), blockingOutput);
  }

  @Test
  void loadedClassAndMethodAndFirstCallAreLabelledAndEvaluated() {
    assertTrue(blockingStub.labels(APP_ID, codecHash)
        .containsAll(Set.of(RUNTIME_CLASS_LOADED, RUNTIME_METHOD_LOADED, RUNTIME_METHOD_CALLED)));
    // Exactly one report of the call; if the same call were reported again, this count would fail.
    assertEquals(1, count(blockingOutput, "*** Vulnerable METHOD CALLED [className=" + DIGEST_UTILS
        + ", methodName=sha1Hex"), blockingOutput);
    // The recorded evaluation must name codecHash and the internal application id.
    assertTrue(blockingStub.changes().stream().anyMatch(change ->
        change.startsWith("evaluation ") && change.endsWith("[" + codecHash + "] in application " + APP_ID)));
  }

  @Test
  void startUpRemovesRuntimeLabelsAndAssignsRuntimeEnabled() {
    // Only RUNTIME_ENABLED must remain: the other three are removed at start-up, and
    // runtimeEnabledLabel=true assigns this one.
    assertEquals(Set.of(RUNTIME_ENABLED), blockingStub.labels(APP_ID, OTHER_HASH));
    assertTrue(blockingStub.changes().contains(
        "label '" + RUNTIME_METHOD_CALLED + "' removed from component " + OTHER_HASH + " in application " + APP_ID));
  }

  @Test
  void nonJavaImplicatedPathIsPrintedWithItsDetails() {
    // The root cause of IT-2 is the path dist/widget.js, and the output must name it together with
    // the component's hash and package URL.
    assertTrue(blockingOutput.contains("** Vulnerable non-java component dist/widget.js detected"), blockingOutput);
    assertTrue(blockingOutput.contains("Details: [Hash=" + OTHER_HASH + ", PackageURL=pkg:npm/widget@1.0.0"),
        blockingOutput);
  }

  @Test
  void debugModePrintsRequestsAndResponsesWithAuthorizationMasked() {
    // The debug lines must show the stub's URIs, a POST for the details request and a 200 response
    // for IT-1.
    assertTrue(blockingOutput.contains("HttpRequest: [URI=http://localhost:" + blockingStub.port()
        + "/api/v2/components/details, Method=POST"), blockingOutput);
    assertTrue(blockingOutput.contains("HttpResponse: [URI=http://localhost:" + blockingStub.port()
        + "/api/v2/vulnerabilities/IT-1, StatusCode=200"), blockingOutput);
    // The Base64 form of the test credentials must not appear anywhere in the output; only the
    // mask may.
    assertTrue(blockingOutput.contains("Authorization=********"), blockingOutput);
    assertFalse(blockingOutput.contains(Base64.getEncoder().encodeToString("it-user:it-secret".getBytes())));
  }

  @Test
  void nonBlockingStartReportsClassesLoadedBeforeTheFirstRun() throws Exception {
    IqServerStub stub = startStub(BUILD_REPORT);
    try {
      RUNTIME_LABELS.forEach(label -> stub.assignLabel(APP_ID, OTHER_HASH, label));
      // blockedRunOnStartup=false and a four-second initial delay, given after agent()'s
      // one-second value, let the sample load DigestUtils before the first run; "6" keeps the
      // sample up past that delay.
      String output = finish(start(Map.of(), agent(stub, "blockedRunOnStartup=false", "executor.initialDelaySeconds=4",
          "removeRuntimeLabelsOnStartup=true", "runtimeEnabledLabel=true"), "6"));
      assertTrue(output.indexOf("SampleApplication: sha1Hex") < output.indexOf(
          "Found a vulnerable class that was loaded earlier: " + DIGEST_UTILS), output);
      assertTrue(stub.labels(APP_ID, codecHash).contains(RUNTIME_CLASS_LOADED));
      assertEquals(Set.of(RUNTIME_ENABLED), stub.labels(APP_ID, OTHER_HASH));
    } finally {
      stub.stop();
    }
  }

  /** Also an application with no report: the classpath's vulnerable class is still labelled when loaded. */
  @Test
  void attachReadsTheJsonAgentConfig() throws Exception {
    // An empty string gives the application an empty reports array.
    IqServerStub stub = startStub("");
    // Started without -javaagent; only the application ID property is set, and "30" keeps the
    // sample up long enough to attach.
    Process application = start(Map.of(), List.of(PROPERTY + "iq.applicationId=" + APP), "30");
    try {
      // Output is read on a separate thread because finish would block until the process exits.
      List<String> output = readAsync(application.getInputStream());
      // Attaching only after the first sha1Hex output means DigestUtils is already loaded when the
      // agent arrives.
      await(() -> String.join("\n", output).contains("SampleApplication: sha1Hex"));
      VirtualMachine virtualMachine = VirtualMachine.attach(String.valueOf(application.pid()));
      try {
        // This truncated JSON makes the first load fail with the parse message checked below; the
        // second load must still work afterwards.
        virtualMachine.loadAgent(AGENT_JAR, "{\"iqApplicationId\": ");
        // The full configuration is given as JSON keys; executorDelaySeconds of 3600 leaves only
        // the initial run inside the test's time.
        virtualMachine.loadAgent(AGENT_JAR, "{\"iqApplicationId\":\"" + APP + "\",\"iqApplicationIdPublic\":true,"
            + "\"iqProtocol\":\"http\",\"iqHost\":\"localhost\",\"iqPort\":" + stub.port() + ","
            + "\"iqUser\":\"it-user\",\"iqPassword\":\"it-secret\",\"blockedRunOnStartup\":false,"
            + "\"executorInitialDelaySeconds\":0,\"executorDelaySeconds\":3600,\"scanClasspath\":true,"
            + "\"fetchVulnerableClassesFromIq\":true,\"vulnerableMethodDetectionEnabled\":true,"
            + "\"runtimeEnabledLabel\":false,\"removeRuntimeLabelsOnStartup\":false,\"httpMaxThreads\":2}");
      } finally {
        // Detaching in finally releases the attach connection even if a load throws.
        virtualMachine.detach();
      }
      // Polls for up to about 30 seconds for the label on the class that was already loaded.
      await(() -> stub.labels(APP_ID, codecHash).contains(RUNTIME_CLASS_LOADED));
      assertTrue(String.join("\n", output).contains("Failed to parse agent config"), String.join("\n", output));
    } finally {
      application.destroy();
      stub.stop();
    }
  }

  private static IqServerStub startStub(String reports) throws IOException {
    // Single quotes keep the JSON readable inside Java strings; replace turns every one of them
    // into a double quote, so no value may contain an apostrophe.
    String data = ("{'user':'it-user','password':'it-secret',"
        + "'applications':[{'publicId':'" + APP + "','id':'" + APP_ID + "','reports':[" + reports + "],"
        + "'componentHashes':['" + codecHash + "','" + OTHER_HASH + "']}],"
        + "'components':[{'hash':'" + codecHash + "','packageUrl':'pkg:maven/commons-codec/commons-codec',"
        + "'componentIdentifier':{'format':'maven','coordinates':{'groupId':'commons-codec'}},'securityIssues':['IT-1'],"
        + "'signatures':['" + DIGEST_UTILS + ".sha1Hex(Ljava/lang/String;)Ljava/lang/String;']},"
        + "{'hash':'" + OTHER_HASH + "','packageUrl':'pkg:npm/widget@1.0.0','componentIdentifier':{'format':'npm'},"
        + "'securityIssues':['IT-2']}],"
        + "'vulnerabilities':[{'reference':'IT-1','rootCauses':[{'listOfPaths':['" + DIGEST_UTILS + ".class#sha1Hex']}]},"
        + "{'reference':'IT-2','rootCauses':[{'listOfPaths':['dist/widget.js']}]}]}").replace('\'', '"');
    // Parses with the test classpath's own Jackson, not the agent's relocated copy.
    return IqServerStub.start(new ObjectMapper().readTree(data), 0);
  }

  /** The -javaagent option and the settings, as system properties, that point it at the stub. */
  private static List<String> agent(IqServerStub stub, String... settings) {
    // Every run gets the stub's port, credentials, application ID and a one-second initial delay;
    // the extra settings are appended after these.
    List<String> options = new ArrayList<>(List.of("-javaagent:" + AGENT_JAR, PROPERTY + "iq.port=" + stub.port(),
        PROPERTY + "iq.user=it-user", PROPERTY + "iq.password=it-secret", PROPERTY + "iq.applicationId=" + APP,
        PROPERTY + "executor.initialDelaySeconds=1"));
    for (String setting : settings) {
      options.add(PROPERTY + setting);
    }
    return options;
  }

  /** The sample application, staying up for the given seconds, with commons-codec on its classpath. */
  private static Process start(Map<String, String> environment, List<String> options, String seconds)
      throws IOException {
    // Uses the java launcher of the JVM running the test, so the child runs on the same
    // installation.
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
    command.addAll(options);
    // SAMPLE is a source file that the java launcher runs directly; seconds is its only argument.
    command.addAll(List.of("-cp", codecJar, SAMPLE, seconds));
    // Merges stderr into stdout so that one stream holds all the output and no unread pipe can
    // fill up.
    ProcessBuilder processBuilder = new ProcessBuilder(command).redirectErrorStream(true);
    processBuilder.environment().putAll(environment);
    return processBuilder.start();
  }

  private static String finish(Process process) throws Exception {
    try (InputStream in = process.getInputStream()) {
      // readAllBytes returns only at end of stream, normally when the child exits; waitFor then
      // confirms that the process ended within 60 seconds.
      String output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(process.waitFor(60, TimeUnit.SECONDS));
      return output;
    }
  }

  private static List<String> readAsync(InputStream in) {
    // A thread-safe list, because the reader thread appends to it while the test thread joins its
    // contents.
    List<String> lines = new CopyOnWriteArrayList<>();
    Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(in)).lines().forEach(lines::add));
    // A daemon thread, so a reader still blocked on the stream cannot keep the test JVM alive.
    reader.setDaemon(true);
    reader.start();
    return lines;
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Checks up to 300 times, 100 ms apart, about 30 seconds in all, then asserts once more so
    // that a timeout fails the test.
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean());
  }

  private static int count(String text, String part) {
    // Limit -1 keeps trailing empty pieces so that every occurrence counts; for example, "a-b-"
    // split on "-" gives 3 pieces, a count of 2, and Pattern.quote makes brackets and dots match
    // literally.
    return text.split(Pattern.quote(part), -1).length - 1;
  }
}
