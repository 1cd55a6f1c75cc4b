/*
 * Watches class loading through the JVM instrumentation hook and acts on classes named in the
 * vulnerable-class map. Each such load is reported to the handler. When method detection is on and
 * the class has listed method names and descriptors, the class bytes are rewritten with ASM.
 * During that rewrite the visitor reports each matching method and wraps it in an adapter that
 * injects a static call at method entry. That injected call reaches a handler through a static
 * field that every rewrite overwrites, so the handler set last receives all runtime method-call
 * reports.
 */
package com.telralix.runtime.agent;

import com.telralix.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.relocated.javax.annotation.Nullable;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.http.HttpClient;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.commons.AdviceAdapter;

import static com.telralix.runtime.agent.Constants.DEFAULT_ASM_OPCODES;
import static com.telralix.runtime.agent.Utils.printDebug;
import static com.telralix.runtime.agent.Utils.printError;
import static org.objectweb.asm.ClassReader.EXPAND_FRAMES;
import static org.objectweb.asm.ClassWriter.COMPUTE_FRAMES;
import static org.objectweb.asm.ClassWriter.COMPUTE_MAXS;

public final class VulnerableClassloaderListener implements ClassFileTransformer {
  /**
   * When false, listed classes are only reported on load and their bytecode is always kept
   * unchanged.
   */
  private final boolean vulnerableMethodDetectionEnabled;
  private final VulnerableClassLoadHandler vulnerableClassLoadHandler;
  /**
   * Optional factory for the rewriting visitor; when it is null, ClassVisitorImpl is used instead.
   */
  @Nullable
  private final ClassVisitorProvider classVisitorProvider;
  /**
   * Maps class name to method name to the accepted descriptors; it is consulted only for classes
   * that are also keys of componentHashByVulnerableClassMap.
   */
  private final Map<String, Map<String, Set<String>>> methodDescriptorsByNameByClassNameMap;
  /**
   * Keys are matched against the class name that the transform callbacks receive, which is in
   * slash-separated internal form; the presence of a key alone decides whether a load is handled.
   */
  private final Map<String, Set<String>> componentHashByVulnerableClassMap;

  /**
   * Convenience constructor that builds an IqLabelVulnerableClassLoadHandler from the IQ
   * connection settings and leaves the visitor provider null, so ClassVisitorImpl does the
   * rewriting.
   */
  public VulnerableClassloaderListener(
      Map<String, Map<String, Set<String>>> methodDescriptorsByNameByClassNameMap,
      Map<String, Set<String>> componentHashByVulnerableClassMap,
      HttpClient httpClient,
      ObjectMapper objectMapper,
      String encodedIqUserPassword, String iqBaseUrl,
      String iqInternalApplicationId, boolean init, boolean blockedRunOnStartup,
      boolean vulnerableMethodDetectionEnabled, Instrumentation inst) {
    this(methodDescriptorsByNameByClassNameMap,
        componentHashByVulnerableClassMap,
        new IqLabelVulnerableClassLoadHandler(
            Objects.requireNonNullElse(componentHashByVulnerableClassMap, Map.of()),
            httpClient, objectMapper, encodedIqUserPassword, iqBaseUrl, iqInternalApplicationId,
            init, blockedRunOnStartup, inst),
        vulnerableMethodDetectionEnabled,
        null);
  }

  public VulnerableClassloaderListener(
      Map<String, Map<String, Set<String>>> methodDescriptorsByNameByClassNameMap,
      Map<String, Set<String>> componentHashByVulnerableClassMap,
      VulnerableClassLoadHandler vulnerableClassLoadHandler,
      boolean vulnerableMethodDetectionEnabled, @Nullable ClassVisitorProvider classVisitorProvider
  ) {
    // Null maps become empty immutable maps, so later lookups need no null checks; only the
    // handler is mandatory.
    this.methodDescriptorsByNameByClassNameMap =
        Objects.requireNonNullElse(methodDescriptorsByNameByClassNameMap, Map.of());
    this.componentHashByVulnerableClassMap =
        Objects.requireNonNullElse(componentHashByVulnerableClassMap, Map.of());
    this.vulnerableClassLoadHandler =
        Objects.requireNonNull(vulnerableClassLoadHandler);
    this.vulnerableMethodDetectionEnabled = vulnerableMethodDetectionEnabled;
    this.classVisitorProvider = classVisitorProvider;
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                          ProtectionDomain protectionDomain, byte[] classfileBuffer) {
    // Loader, redefinition and protection domain are ignored; only the class name and bytes decide
    // the result.
    return checkLoadedClass(className, classfileBuffer);
  }

  @Override
  public byte[] transform(Module module, ClassLoader loader, String className,
                          Class<?> classBeingRedefined,
                          ProtectionDomain protectionDomain, byte[] classfileBuffer) {
    // Same path as the other overload; the module is ignored as well.
    return checkLoadedClass(className, classfileBuffer);
  }

  /**
   * Returns rewritten bytes only for a listed class, with detection on, that has at least one
   * listed method and is read without error; every other path returns null. For example, a listed
   * class with no entry in the method map is reported as loaded but left unchanged.
   */
  private byte[] checkLoadedClass(String className, byte[] classfileBuffer) {
    if (componentHashByVulnerableClassMap.containsKey(className)) {
      printDebug("Handling vulnerable class load: " + className);
      // Reported before the detection flag is checked, so loads are reported even when rewriting
      // is off.
      vulnerableClassLoadHandler.onVulnerableClassLoaded(className);

      if (!vulnerableMethodDetectionEnabled) {
        return null; // null tells the instrumentation to keep the original bytecode
      }

      Map<String, Set<String>> methodDescriptorByNameMap =
          methodDescriptorsByNameByClassNameMap.get(className);
      if (methodDescriptorByNameMap != null && !methodDescriptorByNameMap.isEmpty()) {
        try {
          ClassReader reader = new ClassReader(classfileBuffer);
          // Passing the reader lets ASM copy unchanged methods directly. COMPUTE_FRAMES recomputes
          // stack map frames and max sizes after the injected instructions change the code.
          ClassWriter writer = new ClassWriter(reader, COMPUTE_FRAMES | COMPUTE_MAXS);
          ClassVisitor classVisitor = classVisitor(writer, className, methodDescriptorByNameMap,
              vulnerableClassLoadHandler);
          // EXPAND_FRAMES is needed because AdviceAdapter builds on LocalVariablesSorter, which
          // requires expanded frames.
          reader.accept(classVisitor, EXPAND_FRAMES);
          return writer.toByteArray();
        } catch (Exception e) {
          printError("Error while reading class: " + className, e);
        }
      }
    }
    return null; // null tells the instrumentation to keep the original bytecode
  }

  /**
   * Hands the same writer, class name, method map and handler either to the supplied provider or
   * to ClassVisitorImpl.
   */
  private ClassVisitor classVisitor(ClassWriter writer, String className,
                                    Map<String, Set<String>> methodDescriptorByNameMap,
                                    VulnerableClassLoadHandler vulnerableClassLoadHandler
  ) {
    return classVisitorProvider == null
        ? new ClassVisitorImpl(writer, className, methodDescriptorByNameMap, vulnerableClassLoadHandler)
        : classVisitorProvider.classVisitor(writer, className, methodDescriptorByNameMap, vulnerableClassLoadHandler);
  }

  /**
   * Returns read-only views of the maps held since construction, which are empty if null was
   * given.
   */
  public Map<String, Map<String, Set<String>>> getMethodDescriptorsByNameByClassNameMap() {
    return Collections.unmodifiableMap(methodDescriptorsByNameByClassNameMap);
  }

  public Map<String, Set<String>> getComponentHashByVulnerableClassMap() {
    return Collections.unmodifiableMap(componentHashByVulnerableClassMap);
  }

  public VulnerableClassLoadHandler getVulnerableClassLoadHandler() {
    return vulnerableClassLoadHandler;
  }

  /**
   * Copies the class unchanged except for methods whose name and exact descriptor are both listed.
   * Those methods are reported to the handler and wrapped so that an entry call is injected.
   */
  public static class ClassVisitorImpl extends ClassVisitor {
    private final String className;
    private final Map<String, Set<String>> methodDescriptorsByNameMap;
    private final VulnerableClassLoadHandler vulnerableClassLoadHandler;

    protected ClassVisitorImpl(
        ClassVisitor classVisitor, String className,
        Map<String, Set<String>> methodDescriptorsByNameMap,
        VulnerableClassLoadHandler vulnerableClassLoadHandler) {
      super(DEFAULT_ASM_OPCODES, classVisitor);
      this.className = Objects.requireNonNull(className);
      this.methodDescriptorsByNameMap =
          Objects.requireNonNullElse(methodDescriptorsByNameMap, Map.of());
      this.vulnerableClassLoadHandler = Objects.requireNonNull(vulnerableClassLoadHandler);
    }

    @Override
    public MethodVisitor visitMethod(int access, @Nullable String name, @Nullable String descriptor,
                                     String signature, String[] exceptions) {
      // A method matches only when its name maps to a set that contains this exact descriptor. For
      // example, with run mapped to {()V}, a method run with descriptor (I)V passes through
      // untouched.
      if (name != null) {
        Set<String> methodDescriptors = methodDescriptorsByNameMap.get(name);
        if (descriptor != null && methodDescriptors != null &&
            methodDescriptors.contains(descriptor)) {
          // This report happens at rewrite time, once for each matching method each time the class
          // is transformed, and is separate from the runtime call reports.
          vulnerableClassLoadHandler.onVulnerableClassWithMethodLoaded(className, name, descriptor);
          // The adapter wraps the next visitor's method visitor, so the injected instructions end
          // up in the written class.
          MethodVisitor methodVisitor = cv.visitMethod(access, name, descriptor, signature,
              exceptions);
          return new VulnerableMethodAdviceAdapter(className, methodDescriptorsByNameMap,
              vulnerableClassLoadHandler, DEFAULT_ASM_OPCODES, methodVisitor, access, name, descriptor);
        } else {
          return super.visitMethod(access, name, descriptor, signature, exceptions);
        }
      } else {
        return super.visitMethod(access, name, descriptor, signature, exceptions);
      }
    }
  }

  /**
   * Inserts, at the start of a listed method, a call to onVulnerableMethodCalled that passes the
   * class name, method name and descriptor as string constants.
   */
  public static class VulnerableMethodAdviceAdapter extends AdviceAdapter {
    private final String className;
    private final String methodName;
    private final Map<String, Set<String>> methodDescriptorsByNameMap;
    private final VulnerableClassLoadHandler vulnerableClassLoadHandler;
    /**
     * Shared by all adapters and by every instrumented class at runtime; each injection overwrites
     * it with the current adapter's handler.
     */
    private static VulnerableClassLoadHandler vulnerableClassLoadHandlerInstance;


    public VulnerableMethodAdviceAdapter(String className,
                                         Map<String, Set<String>> methodDescriptorsByNameMap,
                                         VulnerableClassLoadHandler vulnerableClassLoadHandler,
                                         int api, MethodVisitor methodVisitor, int access,
                                         String methodName,
                                         String methodDesc
    ) {
      super(api, methodVisitor, access, methodName, methodDesc);
      this.className = Objects.requireNonNull(className);
      this.methodName = Objects.requireNonNull(methodName);
      this.methodDescriptorsByNameMap = Objects.requireNonNull(methodDescriptorsByNameMap);
      this.vulnerableClassLoadHandler = Objects.requireNonNull(vulnerableClassLoadHandler);
    }

    @Override
    public void visitCode() {
      super.visitCode();
      // For constructors a call is also injected at the very start of the code, before the
      // superclass constructor runs. This is in addition to the onMethodEnter call, so each
      // constructor run reaches the handler twice.
      if ("<init>".equals(methodName)) {
        callVulnerableClassLoadHandler();
      }
    }

    @Override
    protected void onMethodEnter() {
      // AdviceAdapter calls this at entry for ordinary methods and, for constructors, right after
      // the super or this constructor call.
      callVulnerableClassLoadHandler();
    }

    private void callVulnerableClassLoadHandler() {
      // The injected static call reaches the handler through this static field.
      vulnerableClassLoadHandlerInstance = vulnerableClassLoadHandler;
      // The three constants are pushed in parameter order to become the arguments of the injected
      // call.
      mv.visitLdcInsn(className);
      mv.visitLdcInsn(methodName);
      mv.visitLdcInsn(methodDesc);
      // The owner is this adapter's runtime class in internal form, so instrumented classes must
      // be able to resolve that class when the call runs.
      mv.visitMethodInsn(
          INVOKESTATIC, getClass().getName().replaceAll("\\.", "/"),
          "onVulnerableMethodCalled", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
          false
      );
    }

    /**
     * Runtime entry point for the injected calls; if any argument is null, nothing is reported.
     */
    public static void onVulnerableMethodCalled(String className, String methodName,
                                                String methodDescriptor) {
      if (className != null && methodName != null && methodDescriptor != null) {
        vulnerableClassLoadHandlerInstance.onVulnerableMethodCalled(className, methodName,
            methodDescriptor);
      }
    }
  }
}
