/*
 * Turns vulnerable-class events into server calls. A class name is looked up in
 * componentHashByVulnerableClassMap, and for each matching component hash the label for the event
 * kind is assigned and a component evaluation is run. A per-label cache of processed hashes turns
 * a repeat event for the same hash and label into a logged no-op. Method-call events are also
 * deduplicated per class, name and descriptor before they reach that path. When the handler is
 * built with init true, blockedRunOnStartup false and an Instrumentation, the constructor first
 * runs the same path for classes that are already loaded.
 */
package com.telralix.runtime.agent;

import com.telralix.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.relocated.javax.annotation.Nullable;
import com.telralix.runtime.agent.iq.AssignComponentLabelIqApi;
import com.telralix.runtime.agent.iq.RunComponentEvaluationIqApi;

import java.lang.instrument.Instrumentation;
import java.net.http.HttpClient;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.telralix.runtime.agent.Constants.RUNTIME_CLASS_LOADED;
import static com.telralix.runtime.agent.Constants.RUNTIME_METHOD_CALLED;
import static com.telralix.runtime.agent.Constants.RUNTIME_METHOD_LOADED;
import static com.telralix.runtime.agent.Utils.print;
import static com.telralix.runtime.agent.Utils.printAlreadyProcessed;
import static com.telralix.runtime.agent.Utils.printError;
import static java.util.Objects.requireNonNull;

/**
 * {@link VulnerableClassLoadHandler} implementation which handles vulnerable class loads
 * by associating a component with a label and invoking a component evaluation.
 */
public class IqLabelVulnerableClassLoadHandler
    implements VulnerableClassLoadHandler
{

  /**
   * Stores vulnerable classes which were already processed (a label was assigned to a component) by their component hash and label.
   * In the second level of the map structure:
   * - key is a component hash
   * - value is a vulnerable class name
   */
  private final Map<String, Map<String, String>> processedVulnerableClassByComponentHashByLabelCache;

  /**
   * Keyed by slash-delimited class name; one class may belong to several components, and each of
   * their hashes is processed in turn.
   */
  private final Map<String, Set<String>> componentHashByVulnerableClassMap;

  private final AssignComponentLabelIqApi assignComponentLabelIqApi;

  private final RunComponentEvaluationIqApi runComponentEvaluationIqApi;

  /**
   * Together with blockedRunOnStartup and inst, this decides whether the constructor scans the
   * classes already loaded.
   */
  private final boolean init;

  private final boolean blockedRunOnStartup;

  private final Instrumentation inst;

  /**
   * Set once the startup scan has run, even if the scan ended in an exception.
   */
  private final AtomicBoolean initHandledRef = new AtomicBoolean(false);

  /**
   * Concurrent set, as application threads call vulnerable methods concurrently; adding is the
   * check, so only the first call of a method is reported.
   */
  private final Set<String> onVulnerableMethodCalledCache;

  /**
   * Sent with each label assignment; the public constructor also gives the same id to the
   * evaluation client.
   */
  private final String iqInternalApplicationId;

  /**
   * Builds both server clients from the shared HttpClient, base URL and encoded credentials, then
   * delegates to the constructor below.
   */
  public IqLabelVulnerableClassLoadHandler(final Map<String, Set<String>> componentHashByVulnerableClassMap,
                                           final HttpClient httpClient,
                                           final ObjectMapper objectMapper,
                                           final String encodedIqUserPassword,
                                           final String iqBaseUrl,
                                           final String iqInternalApplicationId,
                                           final boolean init,
                                           final boolean blockedRunOnStartup,
                                           @Nullable final Instrumentation inst)
  {
    this(componentHashByVulnerableClassMap,
        new AssignComponentLabelIqApi(httpClient, iqBaseUrl, encodedIqUserPassword),
        new RunComponentEvaluationIqApi(httpClient, objectMapper, iqBaseUrl, iqInternalApplicationId, encodedIqUserPassword),
        init, blockedRunOnStartup, iqInternalApplicationId, inst);
  }

  /**
   * Package-private form that takes prebuilt clients; every field is assigned before
   * handleBlockedRunOnStartup runs, because the scan uses the map, the clients and the caches.
   */
  IqLabelVulnerableClassLoadHandler(final Map<String, Set<String>> componentHashByVulnerableClassMap,
                                    final AssignComponentLabelIqApi assignComponentLabelIqApi,
                                    final RunComponentEvaluationIqApi runComponentEvaluationIqApi,
                                    final boolean init,
                                    final boolean blockedRunOnStartup,
                                    final String iqInternalApplicationId,
                                    @Nullable final Instrumentation inst)
  {
    this.processedVulnerableClassByComponentHashByLabelCache = new ConcurrentHashMap<>();
    this.componentHashByVulnerableClassMap = requireNonNull(componentHashByVulnerableClassMap, "componentHashByVulnerableClassMap");
    this.onVulnerableMethodCalledCache = ConcurrentHashMap.newKeySet();
    this.assignComponentLabelIqApi = assignComponentLabelIqApi;
    this.runComponentEvaluationIqApi = runComponentEvaluationIqApi;
    this.init = init;
    this.blockedRunOnStartup = blockedRunOnStartup;
    this.inst = inst; // may be absent
    this.iqInternalApplicationId = iqInternalApplicationId;
    handleBlockedRunOnStartup();
  }

  private void handleBlockedRunOnStartup() {
    // The scan runs only when initializing without a blocked startup run and with instrumentation
    // present; a null inst skips it.
    if (init && !blockedRunOnStartup && !initHandledRef.get() && inst != null) {
      try {
        final Class<?>[] allLoadedClasses = inst.getAllLoadedClasses();
        if (allLoadedClasses != null) {
          for (Class<?> loadedClass : allLoadedClasses) {
            // Slash-delimited, as the map is keyed and as the transformer receives class names
            final String className = loadedClass.getName().replace('.', '/');
            // Loaded classes absent from the map are ignored; for example, java.lang.String
            // becomes java/lang/String and is simply not found.
            final Set<String> componentHashes = componentHashByVulnerableClassMap.get(className);
            if (componentHashes != null) {
              print("Found a vulnerable class that was loaded earlier: " + className);
              // Reported with the class-loaded label, because only the fact that the class is
              // loaded is known here.
              onVulnerableClassLoadedImpl(className, RUNTIME_CLASS_LOADED);
            }
          }
        }
      } finally {
        initHandledRef.set(true);
      }
    }
  }

  @Override
  public void onVulnerableClassLoaded(final String className) {
    print("*** Vulnerable CLASS LOADED [className=" + className + "] by the JVM");
    onVulnerableClassLoadedImpl(className, RUNTIME_CLASS_LOADED);
  }

  @Override
  public void onVulnerableClassWithMethodLoaded(final String className,
                                                final String methodName,
                                                final String methodDescriptor)
  {
    print("*** Class with vulnerable METHOD LOADED [className=" + className + ", methodName=" + methodName + ", methodDescriptor=" + methodDescriptor + "] by the JVM");
    // A class that declares a watched method is reported under its own label, distinct from the
    // plain class-load label, so the same hash can be processed once per label.
    onVulnerableClassLoadedImpl(className, RUNTIME_METHOD_LOADED);
  }

  @Override
  public void onVulnerableMethodCalled(final String className,
                                       final String methodName,
                                       final String methodDescriptor)
  {
    // Set.add returns false when the key already exists; for example, a/B + run + ()V gives
    // a/Brun()V, and a second call with that key returns here before logging.
    if (!onVulnerableMethodCalledCache.add(className + methodName + methodDescriptor)) {
      return;
    }
    print("*** Vulnerable METHOD CALLED [className=" + className + ", methodName=" + methodName + ", methodDescriptor=" + methodDescriptor + "]");
    onVulnerableClassLoadedImpl(className, RUNTIME_METHOD_CALLED);
  }

  private void onVulnerableClassLoadedImpl(final String className, final String label) {
    // A null class name or label is dropped without logging.
    if (className == null || label == null) {
      return;
    }
    try {
      final Set<String> componentHashes = componentHashByVulnerableClassMap.get(className);
      // A class with no entry in the map is logged and skipped, and no server call is made.
      if (componentHashes == null) {
        print("!!! Failed to handle vulnerable class load. No component hash found for it: " + className);
        return;
      }
      // If one hash throws, the remaining hashes of this class are skipped and the exception is
      // logged below; none of it reaches the caller.
      componentHashes.forEach(
          componentHash -> processComponentHash(componentHash, className, label));
    } catch (final Exception ex) {
      printError("Error while handling vulnerable class loaded", ex);
    }
  }

  private void processComponentHash(final String componentHash, final String className, final String label) {
    // Suppose hash h1 is cached under the class-loaded label for a/B; a later class-loaded event
    // for a/C with h1 logs it as already processed and returns, while a method-called event for h1
    // still goes to the server.
    final Map<String, String> processedVulnerableClassByComponentHashMap = processedVulnerableClassByComponentHashByLabelCache.get(label);
    if (processedVulnerableClassByComponentHashMap != null) {
      final String cachedVulnerableClass = processedVulnerableClassByComponentHashMap.get(componentHash);
      if (cachedVulnerableClass != null) {
        printAlreadyProcessed(label, componentHash, cachedVulnerableClass, className);
        return;
      }
    }
    assignComponentLabelIqApi.call(new AssignComponentLabelIqApi.Args(componentHash, label, iqInternalApplicationId));
    runComponentEvaluationIqApi.call(componentHash);
    // Caching comes after both server calls, so if either throws the component is not marked and a
    // later event retries it. The check and put are not atomic, so parallel events may both call
    // the server; the label's map is created atomically, so no event's entry is lost.
    processedVulnerableClassByComponentHashByLabelCache
        .computeIfAbsent(label, key -> new ConcurrentHashMap<>()).put(componentHash, className);
  }

  public Map<String, Map<String, String>> getProcessedVulnerableClassByComponentHashByLabelCache()
  {
    // Returns a read-only view of the outer map that reflects later puts; the per-label inner maps
    // come back as the live concurrent maps.
    return Collections.unmodifiableMap(processedVulnerableClassByComponentHashByLabelCache);
  }
}
