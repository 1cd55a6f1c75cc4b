/*
 * Scans the running application's classpath, looks up each jar and supported resource on the IQ
 * server by SHA-1, and builds two maps: vulnerable class names to component hashes, and dotted
 * vulnerable class names to vulnerable method names. process drives the run. It resolves the
 * application ID and report endpoint, fills the maps from classpath files and resources, and also
 * from the application report when nothing was found or the config asks for it. It then optionally
 * removes or assigns component labels through a thread pool it creates and shuts down itself. When
 * any vulnerable class was found, it fetches method signatures and registers a
 * VulnerableClassloaderListener as a class-file transformer; on a non-init run it also removes the
 * listener from the previous run. The static helpers turn IQ implicated paths into entries in
 * these maps.
 */
package com.telralix.runtime.agent;

import com.telralix.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.relocated.io.github.classgraph.ClassGraph;
import com.telralix.relocated.io.github.classgraph.ResourceList;
import com.telralix.relocated.io.github.classgraph.ScanResult;
import com.telralix.runtime.agent.iq.ApplicationInternalIdIqApi;
import com.telralix.runtime.agent.iq.ApplicationReportEndpointIqApi;
import com.telralix.runtime.agent.iq.ApplicationReportIqApi;
import com.telralix.runtime.agent.iq.AssignComponentLabelIqApi;
import com.telralix.runtime.agent.iq.ComponentDetailsIqApi;
import com.telralix.runtime.agent.iq.RemoveComponentLabelIqApi;
import com.telralix.runtime.agent.iq.VulnerabilitiesIqApi;
import com.telralix.runtime.agent.iq.VulnerabilitySignaturesIqApi;
import com.telralix.runtime.agent.pojo.AgentConfig;
import com.telralix.runtime.agent.pojo.IqComponent;
import com.telralix.runtime.agent.pojo.IqComponentDetail;
import com.telralix.runtime.agent.pojo.IqComponentDetailsResponse;
import com.telralix.runtime.agent.pojo.IqComponentIdentifier;
import com.telralix.runtime.agent.pojo.IqSecurityData;
import com.telralix.runtime.agent.pojo.IqSecurityIssue;
import com.telralix.runtime.agent.pojo.RootCause;
import com.telralix.runtime.agent.pojo.VulnerabilityResponse;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runtime scanner and analysis agent.
 */
public final class RuntimeProcessor {
  private final AgentConfig agentConfig;
  private final HttpClient httpClient;
  private final ObjectMapper objectMapper;
  private final String encodedIqUserPassword;
  /**
   * Holds the listener registered by the latest process run, so that a later non-init run can
   * remove it from the Instrumentation. It starts empty in each instance.
   */
  private final AtomicReference<VulnerableClassloaderListener> classloaderListenerRef;
  private final ComponentDetailsIqApi componentDetailsIqApi;
  private final VulnerabilitiesIqApi vulnerabilitiesIqApi;
  private final ApplicationInternalIdIqApi applicationInternalIdIqApi;
  private final ApplicationReportEndpointIqApi applicationReportEndpointIqApi;
  private final ApplicationReportIqApi applicationReportIqApi;
  private final VulnerabilitySignaturesIqApi vulnerabilitySignaturesIqApi;
  private final AssignComponentLabelIqApi assignComponentLabelIqApi;
  private final HashProvider hashProvider;

  /**
   * Builds every IQ client from the config, sharing one HttpClient, ObjectMapper and encoded
   * credential string. The signatures client is pointed at the experimental base URL, and the
   * label-assign client takes no mapper.
   */
  public RuntimeProcessor(final AgentConfig agentConfig) {
    this.agentConfig = Objects.requireNonNull(agentConfig, "agentConfig");
    this.classloaderListenerRef = new AtomicReference<>();
    this.encodedIqUserPassword = Utils.encodedUserPassword(agentConfig);
    this.objectMapper = Utils.objectMapper();
    this.httpClient = Utils.httpClient();

    final String iqBaseUrl = agentConfig.getIqBaseUrl();
    this.componentDetailsIqApi = new ComponentDetailsIqApi(httpClient, objectMapper, iqBaseUrl, encodedIqUserPassword);
    this.vulnerabilitiesIqApi = new VulnerabilitiesIqApi(httpClient, objectMapper, iqBaseUrl, encodedIqUserPassword);
    this.applicationInternalIdIqApi =
        new ApplicationInternalIdIqApi(httpClient, objectMapper, iqBaseUrl, encodedIqUserPassword);
    this.applicationReportEndpointIqApi =
        new ApplicationReportEndpointIqApi(httpClient, objectMapper, iqBaseUrl, encodedIqUserPassword);
    this.applicationReportIqApi =
        new ApplicationReportIqApi(httpClient, objectMapper, iqBaseUrl, encodedIqUserPassword);
    this.vulnerabilitySignaturesIqApi = new VulnerabilitySignaturesIqApi(
        httpClient, objectMapper, agentConfig.getIqExperimentalBaseUrl(), encodedIqUserPassword);
    this.assignComponentLabelIqApi = new AssignComponentLabelIqApi(httpClient, iqBaseUrl, encodedIqUserPassword);
    this.hashProvider = new DefaultHashProvider();
  }

  /**
   * Lets the IQ clients and the hash provider be injected. Only the component-details client, the
   * vulnerabilities client and the hash provider are null-checked. The other clients are stored as
   * given, so a null one is only workable if the step of process that calls it is never reached.
   */
  RuntimeProcessor(final AgentConfig agentConfig,
                   final ComponentDetailsIqApi componentDetailsIqApi,
                   final VulnerabilitiesIqApi vulnerabilitiesIqApi,
                   final ApplicationInternalIdIqApi applicationInternalIdIqApi,
                   final ApplicationReportEndpointIqApi applicationReportEndpointIqApi,
                   final ApplicationReportIqApi applicationReportIqApi,
                   final VulnerabilitySignaturesIqApi vulnerabilitySignaturesIqApi,
                   final AssignComponentLabelIqApi assignComponentLabelIqApi,
                   final HashProvider hashProvider)
  {
    this.agentConfig = Objects.requireNonNull(agentConfig, "agentConfig");
    this.componentDetailsIqApi = Objects.requireNonNull(componentDetailsIqApi);
    this.vulnerabilitiesIqApi = Objects.requireNonNull(vulnerabilitiesIqApi);
    this.applicationInternalIdIqApi = applicationInternalIdIqApi;
    this.applicationReportEndpointIqApi = applicationReportEndpointIqApi;
    this.applicationReportIqApi = applicationReportIqApi;
    this.vulnerabilitySignaturesIqApi = vulnerabilitySignaturesIqApi;
    this.assignComponentLabelIqApi = assignComponentLabelIqApi;
    this.hashProvider = Objects.requireNonNull(hashProvider);

    // The shared HTTP client, mapper and credentials are still built from Utils here.
    // removeLabelsOnStartup and the listener use them directly rather than going through the
    // injected clients.
    this.classloaderListenerRef = new AtomicReference<>();
    this.encodedIqUserPassword = Utils.encodedUserPassword(agentConfig);
    this.objectMapper = Utils.objectMapper();
    this.httpClient = Utils.httpClient();
  }

  /**
   * init marks a first run. Only then are labels removed or assigned, and only then is the
   * previously registered listener kept. Any exception from the steps below is caught and printed
   * rather than thrown, and the pool is shut down in finally.
   */
  public void process(final boolean init, final Instrumentation inst) {
    // The pool is created on every call and sized by httpMaxThreads. It is used only by the two
    // label steps.
    final ExecutorService executorService = Executors.newFixedThreadPool(agentConfig.getHttpMaxThreads(),
        Utils.threadFactory());
    try {
      // A ConcurrentHashMap is used so that the slash-name cleanup below can remove keys while
      // forEach is traversing the same map. The hash map is also handed to the listener as the
      // same object.
      final Map<String, Set<String>> allVulnerableClassByMethodsMap = new ConcurrentHashMap<>();
      final Map<String, Set<String>> componentHashByVulnerableClassMap = new ConcurrentHashMap<>();
      // This sorted set removes duplicate hashes. It is filled only by
      // retrieveVulnerableClassesFromIq, so with IQ fetching disabled it stays empty, the label
      // steps submit no tasks, and the printed component count is 0.
      final Set<String> allComponentHashes = new TreeSet<>();

      String applicationId = agentConfig.getIqApplicationId();
      // When the configured ID is public, the internal ID returned by IQ replaces it. If the
      // lookup returns null, the configured ID is kept.
      if (agentConfig.getIqApplicationIdPublic()) {
        Utils.print("Retrieving internal application ID...");
        String internalApplicationId = applicationInternalIdIqApi.call(applicationId);
        if (internalApplicationId != null) {
          applicationId = internalApplicationId;
        }
      }

      // The report endpoint is fetched whether or not the classpath is scanned. It feeds the
      // report lookup and the report ID used for signatures.
      final String applicationReportEndpoint = applicationReportEndpointIqApi.call(applicationId);

      if (agentConfig.getScanClasspath()) {
        final long classpathScanStart = System.currentTimeMillis();
        Utils.print("Scanning classpath...");

        // Class, field and method visibility are ignored so that non-public entries are included,
        // and parent module layers are left out of the scan.
        final ScanResult scanResult = new ClassGraph()
            .removeTemporaryFilesAfterScan()
            .ignoreClassVisibility()
            .ignoreFieldVisibility()
            .ignoreMethodVisibility()
            .ignoreParentModuleLayers()
            .verbose(false)
            .scan();

        final String classpath = scanResult.getClasspath();

        final long classpathScanMillis = System.currentTimeMillis() - classpathScanStart;
        // Integer division truncates the time, so a 1500 ms scan prints 1 second and anything
        // under 1000 ms prints 0.
        Utils.print("Classpath scanned: " + classpath + " (" + (classpathScanMillis/1000) + " seconds)");

        // Process classpath files
        final List<File> classpathFiles = scanResult.getClasspathFiles();
        // With no classpath files, the report is the only source. When fetching is enabled, the
        // call further down runs too and the report is read again; when it is disabled, both calls
        // return at once.
        if (classpathFiles == null || classpathFiles.isEmpty()) {
          Utils.printDebug("No classpath files found, retrieving vulernable classes from IQ");
          retrieveVulnerableClassesFromIq(
              componentHashByVulnerableClassMap,
              allVulnerableClassByMethodsMap,
              allComponentHashes,
              applicationId,
              applicationReportEndpoint);
        } else {
          processClasspathFiles(componentHashByVulnerableClassMap, allVulnerableClassByMethodsMap, classpathFiles);
        }

        // Process classpath resources
        final ResourceList allResources = scanResult.getAllResources();
        // Resources in supported non-Java formats are hashed and looked up. Only the class-to-hash
        // map is updated, because the per-file method map is discarded.
        processResources(componentHashByVulnerableClassMap, allResources);
        // The ResourceList comes from this scan result, so it is closed only after the resources
        // have been processed.
        scanResult.close();
      }

      //Retrieve vulnerable classes from IQ if none have been found yet or fetching from IQ is enabled
      if (componentHashByVulnerableClassMap.isEmpty() || agentConfig.getFetchVulnerableClassesFromIq()) {
        // If fetching is disabled and nothing was found, this call returns at once and leaves the
        // maps empty.
        retrieveVulnerableClassesFromIq(
            componentHashByVulnerableClassMap,
            allVulnerableClassByMethodsMap,
            allComponentHashes,
            applicationId,
            applicationReportEndpoint);
      }

      // Done before the listener below is registered, which may label classes loaded earlier at
      // once. The Boolean getters may return null, so null is checked before unboxing. A null
      // value counts as false.
      if (init && agentConfig.getRemoveRuntimeLabelsOnStartup() != null && agentConfig.getRemoveRuntimeLabelsOnStartup()) {
        // Removal also strips the Runtime-Enabled label. Running it before the assignment below
        // means the newly assigned label is not removed again.
        removeLabelsOnStartup(executorService, allComponentHashes, applicationId);
      }

      if (init && agentConfig.getRuntimeEnabledLabel() != null && agentConfig.getRuntimeEnabledLabel()) {
        assignRuntimeEnabledLabel(executorService, allComponentHashes, applicationId);
      }

      //Make sure to remove all classnames w/ "/" in it
      if (!allVulnerableClassByMethodsMap.isEmpty()) {
        // Keys added by the helpers here are already dotted, so this pass drops only slash-form
        // names inserted by some other route. Removing during ConcurrentHashMap.forEach is
        // permitted.
        allVulnerableClassByMethodsMap.forEach((k, v) -> {
          if (k.contains("/")) {
            Utils.printDebug("Removing " + k + ", since it is not a dotted class name");
            allVulnerableClassByMethodsMap.remove(k);
          }
        });

        printAllVulnerableClassByMethodsMap(allVulnerableClassByMethodsMap);

        // The report ID is derived from the endpoint fetched earlier, so signatures refer to the
        // same report.
        final VulnerabilitySignaturesIqApi.Args args =
            new VulnerabilitySignaturesIqApi.Args(
                applicationId,
                Utils.reportId(applicationReportEndpoint));

        final VulnerabilitySignaturesIqApi.ComponentWithSignaturesList componentWithSignaturesList =
            vulnerabilitySignaturesIqApi.call(args);
        // The result is nested as class name, then method name, then a set of descriptors, as the
        // print method below walks it.
        final var methodDescriptorsByNameByClassNameMap =
            Utils.methodDescriptorsByNameByClassNameMap(componentWithSignaturesList);

        // The listener receives the class-to-hash map as the same object and the resolved,
        // possibly internal, application ID.
        final VulnerableClassloaderListener vulnerableClassloaderListener =
            new VulnerableClassloaderListener(
                methodDescriptorsByNameByClassNameMap,
                componentHashByVulnerableClassMap,
                httpClient,
                objectMapper,
                encodedIqUserPassword,
                agentConfig.getIqBaseUrl(),
                applicationId,
                init,
                agentConfig.getBlockedRunOnStartup(),
                agentConfig.getVulnerableMethodDetectionEnabled(),
                inst);

        // The listener is registered before its signatures are printed, so class loads that happen
        // during printing are already seen.
        registerVulnerableClassloaderListener(vulnerableClassloaderListener, init, inst);

        printMethodDescriptorsByNameByClassNameMap(methodDescriptorsByNameByClassNameMap);
      }

      Utils.print("** Found " + allComponentHashes.size() + " components in the application");

      printAllComponentHashes(allComponentHashes);
      printComponentHashByVulnerableClassMap(componentHashByVulnerableClassMap);
    } catch (Exception ex) {
      Utils.printError("!!! Error running agent analysis", ex);
    } finally {
      // Both label steps wait on their futures, so on the normal path nothing is still queued when
      // shutdown runs.
      if (!executorService.isShutdown()) {
        executorService.shutdown();
      }
    }
  }

  /**
   * Submits four removal tasks per hash, one for each runtime label, so 10 hashes give 40 tasks.
   * It then waits on them in order. The first failed task surfaces as an ExecutionException, which
   * ends the waiting and propagates to the catch in process. The elapsed time is printed even on
   * failure.
   */
  void removeLabelsOnStartup(final ExecutorService executorService,
                             final Set<String> allComponentHashes,
                             final String applicationInternalId) throws ExecutionException, InterruptedException {
    Utils.print("Removing runtime labels on all components...");

    final long start = System.currentTimeMillis();
    try {
      // A fresh removal client is built for each call from the config and the shared HTTP client,
      // rather than being kept in a field.
      final RemoveComponentLabelIqApi removeComponentLabelIqApi =
          new RemoveComponentLabelIqApi(
              httpClient,
              agentConfig.getIqBaseUrl(),
              encodedIqUserPassword);
      final List<Future<?>> futures = new ArrayList<>();
      allComponentHashes.forEach(componentHash -> {
        futures.add(executorService.submit(
            () -> removeComponentLabel(removeComponentLabelIqApi, componentHash, Constants.RUNTIME_ENABLED, applicationInternalId)));
        futures.add(executorService.submit(
            () -> removeComponentLabel(removeComponentLabelIqApi, componentHash, Constants.RUNTIME_METHOD_CALLED, applicationInternalId)));
        futures.add(executorService.submit(
            () -> removeComponentLabel(removeComponentLabelIqApi, componentHash, Constants.RUNTIME_METHOD_LOADED, applicationInternalId)));
        futures.add(executorService.submit(
            () -> removeComponentLabel(removeComponentLabelIqApi, componentHash, Constants.RUNTIME_CLASS_LOADED, applicationInternalId)));
      });
      for (Future<?> future : futures) {
        future.get();
      }
    } finally {
      final long millisTaken = System.currentTimeMillis() - start;
      Utils.print("Removing runtime labels took " + (millisTaken / 1000) + " seconds");
    }
  }

  /**
   * Any value the removal call returns is ignored; only exceptions reach the waiting future.
   */
  void removeComponentLabel(final RemoveComponentLabelIqApi removeComponentLabelIqApi,
                            final String componentHash,
                            final String label,
                            final String applicationInternalId) {
    final RemoveComponentLabelIqApi.Args args = new RemoveComponentLabelIqApi.Args(componentHash, label, applicationInternalId);
    removeComponentLabelIqApi.call(args);
  }

  /**
   * Assigns Runtime-Enabled to every hash in parallel through the shared field client. Error
   * logging on that client is turned off for the whole run and turned back on in finally, even if
   * waiting fails. Any other user of the same client during this window also runs without error
   * logging.
   */
  void assignRuntimeEnabledLabel(final ExecutorService executorService,
                                 final Set<String> allComponentHashes,
                                 final String applicationInternalId) throws ExecutionException, InterruptedException {
    Utils.print("Assigning 'Runtime-Enabled' label to all components...");
    this.assignComponentLabelIqApi.setLogError(false);
    final long start = System.currentTimeMillis();
    try {
      final List<Future<?>> futures = new ArrayList<>();
      allComponentHashes.forEach(componentHash -> futures.add(executorService.submit(() -> {
        final AssignComponentLabelIqApi.Args args = new AssignComponentLabelIqApi.Args(componentHash, Constants.RUNTIME_ENABLED, applicationInternalId);
        this.assignComponentLabelIqApi.call(args);
      })));
      for (final Future<?> future : futures) {
        future.get();
      }
    } finally {
      this.assignComponentLabelIqApi.setLogError(true);
      final long millisTaken = System.currentTimeMillis() - start;
      Utils.print("Assigning 'Runtime-Enabled' label took " + (millisTaken / 1000) + " seconds");
    }
  }

  /**
   * Prints one line per class, method and descriptor triple. Null inner maps and null descriptor
   * sets are skipped rather than failing.
   */
  void printMethodDescriptorsByNameByClassNameMap(final Map<String, Map<String, Set<String>>> methodDescriptorsByNameByClassNameMap) {
    Utils.print("** Vulnerable method signatures [size=" + methodDescriptorsByNameByClassNameMap.size() + "]");
    methodDescriptorsByNameByClassNameMap.forEach((className, methodDescriptorsByNameMap) -> {
      if (methodDescriptorsByNameMap != null) {
        methodDescriptorsByNameMap.forEach((methodName, methodDescriptors) -> {
          if (methodDescriptors != null) {
            methodDescriptors.forEach(descriptor -> Utils.print(
                "    [Class='" + className + "', Method='" + methodName + "', Descriptor='" + descriptor + "']"));
          }
        });
      }
    });
  }


  /**
   * Does nothing when fetching is disabled. A null or blank endpoint skips straight to the timing
   * line. Each report component with an identifier, security data and a hash is counted, even if
   * it has no issues. It is wrapped into an IqComponentDetail so that the same processSecurityData
   * path used for classpath files applies. Vulnerable methods go straight into the shared method
   * map with dotted keys.
   */
  void retrieveVulnerableClassesFromIq(final Map<String, Set<String>> componentHashByVulnerableClassMap,
                                       final Map<String, Set<String>> allVulnerableClassByMethodsMap,
                                       final Set<String> allComponentHashes,
                                       final String internalApplicationId,
                                       final String applicationReportEndpoint) {
    if (!agentConfig.getFetchVulnerableClassesFromIq()) {
      Utils.printDebug("Fetching vulnerable classes from IQ is disabled");
      return;
    }
    final long start = System.currentTimeMillis();
    Utils.print("Retrieving vulnerable classes from IQ [applicationId=" + internalApplicationId + "]...");
    if (applicationReportEndpoint != null && !applicationReportEndpoint.isBlank()) {
      final ApplicationReportIqApi.Response applicationReportIqApiResponse =
          applicationReportIqApi.call(applicationReportEndpoint);
      if (applicationReportIqApiResponse != null) {
        final List<ApplicationReportIqApi.Component> components = applicationReportIqApiResponse.getComponents();
        if (components != null) {
          for (ApplicationReportIqApi.Component component : components) {
            final IqComponentIdentifier componentIdentifier = component.getComponentIdentifier();
            final IqSecurityData securityData = component.getSecurityData();
            final String hash = component.getHash();
            Utils.printDebug("Processing component: " + component);

            //Vulnerable and non-vulnerable components
            if (componentIdentifier != null && securityData != null && hash != null) {
              // This is the only place component hashes are collected for the label steps and the
              // final count.
              allComponentHashes.add(hash);

              // Fetch detailed vulnerability information
              final IqComponent iqComponent = new IqComponent();
              iqComponent.setHash(hash);
              iqComponent.setComponentIdentifier(componentIdentifier);
              iqComponent.setPackageUrl(component.getPackageUrl());

              final IqComponentDetail iqComponentDetail = new IqComponentDetail();
              iqComponentDetail.setComponent(iqComponent);
              iqComponentDetail.setSecurityData(securityData);

              processSecurityData(iqComponentDetail, componentHashByVulnerableClassMap, allVulnerableClassByMethodsMap);
            }
          }
        }
      }
    }

    final long millisTaken = System.currentTimeMillis() - start;
    Utils.print("Retrieving vulnerable classes from IQ took " + (millisTaken / 1000) + " seconds");
  }

  /**
   * A directory contributes only the jar files directly inside it, because listFiles does not
   * recurse; other entries in it are ignored. A file is kept only if Utils.isJar accepts it.
   * listFiles returns null for an unreadable directory, which is skipped.
   */
  void processClasspathFiles(final Map<String, Set<String>> componentHashByVulnerableClassMap,
                             final Map<String, Set<String>> allVulnerableClassByMethodsMap,
                             final List<File> classpathFiles)
  {
    final long start = System.currentTimeMillis();
    final List<File> finalJarFiles = new ArrayList<>();
    classpathFiles.forEach((file) -> {
      if (file.isDirectory()) {
        File[] jarFiles = file.listFiles((dir, name) -> Utils.isJarFileName(name));
        if (jarFiles != null) {
          finalJarFiles.addAll(Arrays.asList(jarFiles));
        }
      } else if (Utils.isJar(file)) {
        finalJarFiles.add(file);
      }
    });

    finalJarFiles.forEach((file) -> {
      Utils.printDebug("Processing jar file: " + file.getAbsolutePath());
      processJarFile(file, componentHashByVulnerableClassMap, allVulnerableClassByMethodsMap);
    });

    final long millisTaken = System.currentTimeMillis() - start;
    Utils.print("Processing classpath took " + (millisTaken / 1000) + " seconds");
  }

  /**
   * Analyses one jar and merges its vulnerable classes into the shared method map under dotted
   * names.
   */
  void processJarFile(final File file,
                      final Map<String, Set<String>> componentHashByVulnerableClassMap,
                      final Map<String, Set<String>> allVulnerableClassByMethodsMap) {
    final Map<String, Set<String>> vulnerableClassByMethods = analyzeFile(componentHashByVulnerableClassMap, file);
    Utils.printDebug("Vulnerable classes and methods in file " + file.getAbsolutePath() + ": " + vulnerableClassByMethods);
    addAllVulnerableClassByMethodsMap(allVulnerableClassByMethodsMap, vulnerableClassByMethods);
  }

  /**
   * Merges one file's class-to-methods map into the shared one. For a class that is already
   * present, a new TreeSet of the union replaces the stored set, so the stored set itself is never
   * changed. For example, {a} merged with {b} stores a new {a, b}. A key such as com/x/Y is stored
   * as com.x.Y.
   */
  static void addAllVulnerableClassByMethodsMap(final Map<String, Set<String>> allVulnerableClassByMethodsMap,
                                                final Map<String, Set<String>> vulnerableClassByMethods) {
    vulnerableClassByMethods.forEach((className, methodNames) ->  {
      //Convert to a dotted class name, as the cleanup in process() keeps only dotted names
      className = className.replaceAll("/", ".");
      if (allVulnerableClassByMethodsMap.containsKey(className)) {
        Set<String> methods = allVulnerableClassByMethodsMap.get(className);
        Set<String> newMethods = new TreeSet<>(methods);
        newMethods.addAll(methodNames);
        allVulnerableClassByMethodsMap.replace(className, newMethods);
      } else {
        // The name was already converted above, so this second replaceAll finds no slashes left. The
        // caller's method set is stored as is, not copied.
        allVulnerableClassByMethodsMap.put(className.replaceAll("/", "."), methodNames);
      }
    });
  }

  /**
   * The map returned by analyzeFile is dropped here, so resources only add class-to-hash entries.
   */
  private void processResources(final Map<String, Set<String>> componentHashByVulnerableClassMap,
                                final ResourceList allResources)
  {
    allResources.forEach(resource -> {
      File file = resource.getClasspathElementFile();
      if (file != null && Utils.isSupportedNonJavaFormat(file)) {
        Utils.printDebug("Processing resource: " + file.getAbsolutePath());
        analyzeFile(componentHashByVulnerableClassMap, file);
      }
    });
  }

  /**
   * The new transformer is added before the old one is removed, so there is no window without a
   * listener. On an init run the previous listener stays registered, and on the first run there is
   * none.
   */
  void registerVulnerableClassloaderListener(final VulnerableClassloaderListener vulnerableClassloaderListener,
                                             final boolean init,
                                             final Instrumentation inst) {
    final VulnerableClassloaderListener prevVulnerableClassloaderListener = this.classloaderListenerRef.get();

    inst.addTransformer(vulnerableClassloaderListener);
    this.classloaderListenerRef.set(vulnerableClassloaderListener);

    if (!init && prevVulnerableClassloaderListener != null) {
      inst.removeTransformer(prevVulnerableClassloaderListener);
    }
  }

  /**
   * Returns an empty map when the hash is null, when an IOException occurs, or when no detail
   * matches. A detail matches when the file's SHA-1 starts with the component's hash, so a shorter
   * stored hash still matches. Only the first matching detail is used.
   */
  Map<String, Set<String>> analyzeFile(final Map<String, Set<String>> componentHashByVulnerableClassMap,
                                       final File file) {
    final Map<String, Set<String>> vulnerableMethodsByClass = new TreeMap<>();
    try {
      final String sha1 = hashProvider.sha1(file);
      Utils.printDebug("[sha1=" + sha1 + ", file=" + file.getAbsolutePath() + "]");
      if (sha1 == null) {
        return vulnerableMethodsByClass;
      }

      final IqComponentDetailsResponse iqComponentDetailsResponse = componentDetailsIqApi.call(sha1);

      if (iqComponentDetailsResponse != null) {
        final List<IqComponentDetail> componentDetails = iqComponentDetailsResponse.getComponentDetails();
        if (componentDetails != null && !componentDetails.isEmpty()) {
          IqComponentDetail foundComponentDetail = null;
          for (final IqComponentDetail componentDetail : componentDetails) {
            if (sha1.startsWith(componentDetail.getComponent().getHash())) {
              foundComponentDetail = componentDetail;
              break;
            }
          }
          if (foundComponentDetail != null) {
            Utils.printDebug("Found matching component: " + foundComponentDetail);
            processSecurityData(foundComponentDetail, componentHashByVulnerableClassMap, vulnerableMethodsByClass);
          } else {
            Utils.print("!!! No component details found for sha1: " + sha1);
          }
        } else {
          Utils.print("!!! No component details exists for sha1: " + sha1);
        }
      } else {
        Utils.print("!!! null component details response for sha1: " + sha1);
      }
    } catch (IOException exception) {
      Utils.printError("Error while analyzing file: " + file.getName(), exception);
    }

    return vulnerableMethodsByClass;
  }

  /**
   * Makes one vulnerabilities call per security issue that has a reference, one after another on
   * the calling thread. A null response skips that issue.
   */
  void processSecurityData(final IqComponentDetail iqComponentDetail,
                           final Map<String, Set<String>> componentHashByVulnerableClassMap,
                           final Map<String, Set<String>> vulnerableMethodsByClass) {
    final IqSecurityData securityData = iqComponentDetail.getSecurityData();
    Utils.printDebug("Processing security data: " + securityData);
    if (securityData != null) {
      final List<IqSecurityIssue> securityIssues = securityData.getSecurityIssues();
      if (securityIssues != null && !securityIssues.isEmpty()) {
        securityIssues.forEach((securityIssue) -> {
          final String reference = securityIssue.getReference();
          if (reference != null) {
            Utils.printDebug("Fetching vulnerability details for reference: " + reference);
            final VulnerabilitiesIqApi.Request request = new VulnerabilitiesIqApi.Request(iqComponentDetail, securityIssue);
            final VulnerabilityResponse vulnerabilityResponse = vulnerabilitiesIqApi.call(request);
            if (vulnerabilityResponse != null) {
              processVulnerabilityResponse(iqComponentDetail, vulnerabilityResponse, componentHashByVulnerableClassMap, vulnerableMethodsByClass);
            }
          }
        });
      }
    }
  }

  /**
   * Each implicated path is trimmed. A class path adds to the method map under a dotted name and
   * to the hash map under the slash form. For example, org/foo/Bar followed by CLASS_EXT and #baz
   * stores baz under org.foo.Bar and the component hash under org/foo/Bar. A path in a supported
   * non-Java format, other than a jar, is only reported.
   */
  static void processVulnerabilityResponse(final IqComponentDetail iqComponentDetail,
                                           final VulnerabilityResponse vulnerabilityResponse,
                                           final Map<String, Set<String>> componentHashByVulnerableClassMap,
                                           final Map<String, Set<String>> vulnerableMethodsByClass) {
    final List<RootCause> rootCauses = vulnerabilityResponse.getRootCauses();
    if (rootCauses != null) {
      rootCauses.forEach((rootCause) -> {
        final List<String> listOfPaths = rootCause.getListOfPaths();
        if (listOfPaths != null) {
          listOfPaths.forEach((implicatedPath) -> {
            if (implicatedPath == null) {
              return;
            }
            implicatedPath = implicatedPath.trim();
            Utils.printDebug("Found implicated path: " + implicatedPath);
            if (implicatedPath.endsWith(Constants.CLASS_EXT) || implicatedPath.contains(Constants.CLASS_EXT + "#")) {
              final String hash = iqComponentDetail.getComponent().getHash();

              final String fullClassName =
                  addVulnerableMethodsByClass(implicatedPath, vulnerableMethodsByClass);
              Utils.printDebug("Add componentHashByVulnerableClassMap [class=" + fullClassName + ", hash=" + hash + "]");

              // The hash set is created on the first hash for a class. Later hashes are added to
              // the same sorted set, so repeated hashes collapse.
              if (componentHashByVulnerableClassMap.containsKey(fullClassName)) {
                componentHashByVulnerableClassMap.get(fullClassName).add(hash);
              } else {
                Set<String> hashes = new TreeSet<>();
                hashes.add(hash);
                componentHashByVulnerableClassMap.put(fullClassName, hashes);
              }
            } else if (!implicatedPath.endsWith(Constants.JAR_EXT) && Utils.isSupportedNonJavaFormat(implicatedPath)) {
              Utils.printVulnerableNonJavaComponentLoaded(implicatedPath, iqComponentDetail);
            }
          });
        }
      });
    }
  }

  /**
   * A path with '#' names a method; a path without one names a whole class.
   */
  static String addVulnerableMethodsByClass(final String implicatedPath,
                                            final Map<String, Set<String>> vulnerableMethodsByClass) {

    if (implicatedPath.contains("#")) {
      return addVulnerableMethod(implicatedPath, vulnerableMethodsByClass);
    } else {
      return addVulnerableClass(implicatedPath, vulnerableMethodsByClass);
    }
  }

  /**
   * Splits at the last '#'. The class part is cut at the last CLASS_EXT, and the method name is
   * the text after the '#'. An existing method set is extended in place. It returns the slash form
   * of the class name, which the hash map uses as its key.
   */
  static String addVulnerableMethod(final String implicatedPath,
                             final Map<String, Set<String>> vulnerableMethodsByClass)
  {
    //Add vulnerable methods by class
    String fullClassNameWithExt = implicatedPath.substring(0, implicatedPath.lastIndexOf("#"));
    String fullClassName = fullClassNameWithExt.substring(0, fullClassNameWithExt.lastIndexOf(Constants.CLASS_EXT));
    String dottedFullClassName = fullClassName.replaceAll("/", ".");

    String methodName = implicatedPath.substring(implicatedPath.lastIndexOf("#") + 1);

    if (vulnerableMethodsByClass.containsKey(dottedFullClassName)) {
      Utils.printDebug("Adding [method=" + methodName + ", class=" + dottedFullClassName + "]");
      vulnerableMethodsByClass.get(dottedFullClassName).add(methodName);
    } else {
      Utils.printDebug("Adding new method [method= " + methodName + ", class=" + dottedFullClassName + "]");
      TreeSet<String> methodNames = new TreeSet<>();
      methodNames.add(methodName);
      vulnerableMethodsByClass.put(dottedFullClassName, methodNames);
    }
    return fullClassName;
  }

  /**
   * Stores an empty method set for the dotted class name. This replaces any method set already
   * stored for that class. It returns the slash form, as the method variant does.
   */
  static String addVulnerableClass(final String implicatedPath,
                             final Map<String, Set<String>> vulnerableMethodsByClass)
  {
    String fullClassName = implicatedPath.substring(0, implicatedPath.lastIndexOf(Constants.CLASS_EXT));
    String dottedFullClassName = fullClassName.replaceAll("/", ".");
    vulnerableMethodsByClass.put(dottedFullClassName, new TreeSet<>());
    Utils.printDebug("Adding [class=" + dottedFullClassName + "]");
    return fullClassName;
  }

  /**
   * Hashes are printed only at debug level, whereas the count in process is always printed.
   */
  private static void printAllComponentHashes(final Set<String> allComponentHashes) {
    allComponentHashes.forEach(hash -> Utils.printDebug("    " + hash));
  }

  /**
   * Keys here are the slash form produced by the add helpers, and each value prints as the whole
   * hash set.
   */
  private static void printComponentHashByVulnerableClassMap(final Map<String, Set<String>> componentHashByVulnerableClassMap) {
    Utils.print("** " + componentHashByVulnerableClassMap.size() + " vulnerable classes and component hashes in classpath: ");
    componentHashByVulnerableClassMap.forEach((vulnerableClass, componentHash) -> Utils.print("    [" + vulnerableClass + ", " + componentHash + "]"));
  }

  /**
   * Each method entry is printed as stored; a whole-class entry has an empty set and prints only
   * its class line.
   */
  private static void printAllVulnerableClassByMethodsMap(final Map<String, Set<String>> allVulnerableClassByMethodsMap) {
    Utils.print("** " + allVulnerableClassByMethodsMap.size() + " vulnerable classes (and methods) in classpath:");

    allVulnerableClassByMethodsMap.forEach((className, methodNames) -> {
      Utils.print("    [Vulnerable classname=" + className + "]");
      methodNames.forEach(methodNameAndSignature ->
          Utils.print("        Vulnerable method=" + methodNameAndSignature));
    });
  }

}
