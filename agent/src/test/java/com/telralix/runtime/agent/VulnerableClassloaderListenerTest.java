/*
 * Passes the bytes of the compiled ListenerSample class through
 * VulnerableClassloaderListener.transform and defines the rewritten bytes in a throwaway class
 * loader. It then checks which handler events fire: one when the listed class is loaded, one for
 * each listed method found in it, and one on every call of that method.
 */
package com.telralix.runtime.agent;

import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class VulnerableClassloaderListenerTest {

  private static final String CLASS_NAME = "com/telralix/runtime/agent/ListenerSample";

  @Test
  void listedMethodIsReportedWhenLoadedAndEachTimeItIsCalled() throws Exception {
    final List<String> events = new ArrayList<>();
    final VulnerableClassLoadHandler handler = new VulnerableClassLoadHandler() {
      @Override
      public void onVulnerableClassLoaded(String className) {
        events.add("class " + className);
      }

      @Override
      public void onVulnerableClassWithMethodLoaded(String className, String methodName, String descriptor) {
        events.add("loaded " + methodName + descriptor);
      }

      @Override
      public void onVulnerableMethodCalled(String className, String methodName, String descriptor) {
        events.add("called " + methodName + descriptor);
      }
    };
    // Only greet is listed in the first map, with its full descriptor. The second map's entry
    // raises none of the events asserted below.
    final VulnerableClassloaderListener listener = new VulnerableClassloaderListener(
        Map.of(CLASS_NAME, Map.of("greet", Set.of("(Ljava/lang/String;)Ljava/lang/String;"))),
        Map.of(CLASS_NAME, Set.of("hash")),
        handler, true, null);

    final byte[] original;
    try (InputStream in = getClass().getResourceAsStream("/" + CLASS_NAME + ".class")) {
      original = in.readAllBytes();
    }
    // A class missing from both maps is left unchanged, which transform reports by returning null.
    assertNull(listener.transform(null, "org/acme/Other", null, null, original));
    final byte[] rewritten = listener.transform(null, CLASS_NAME, null, null, original);
    // Both load events fire during transform, before the class is ever defined.
    assertEquals(List.of("class " + CLASS_NAME, "loaded greet(Ljava/lang/String;)Ljava/lang/String;"), events);

    // defineClass is protected, so an anonymous subclass exposes it. A null name makes the JVM
    // take the name from the bytes, and the parent loader resolves all other classes.
    final Class<?> sample = new ClassLoader(getClass().getClassLoader()) {
      Class<?> define() {
        return defineClass(null, rewritten, 0, rewritten.length);
      }
    }.define();
    final Object instance = sample.getDeclaredConstructor().newInstance();
    assertEquals("hi you", sample.getMethod("greet", String.class).invoke(instance, "you"));
    sample.getMethod("greet", String.class).invoke(instance, "again");
    // count is not listed, so calling it adds no event. The rewritten methods still return their
    // normal results.
    assertEquals("count", sample.getMethod("count").invoke(instance));

    assertEquals(List.of("class " + CLASS_NAME, "loaded greet(Ljava/lang/String;)Ljava/lang/String;",
        "called greet(Ljava/lang/String;)Ljava/lang/String;", "called greet(Ljava/lang/String;)Ljava/lang/String;"),
        events);
  }
}
