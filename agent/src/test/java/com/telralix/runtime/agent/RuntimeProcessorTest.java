/*
 * Tests two static helpers of RuntimeProcessor that build a map from dotted class names to
 * vulnerable method names. The first takes a slash-separated path ending in .class, optionally
 * followed by #method, and records it. The second merges one such map into another. An empty
 * method set means the whole class is listed.
 */
package com.telralix.runtime.agent;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RuntimeProcessorTest {

  @Test
  void implicatedPathsAddMethodsOrWholeClassesUnderTheDottedName() {
    final Map<String, Set<String>> vulnerableMethodsByClass = new HashMap<>();

    // The return value keeps the slashes and drops .class and the #method part, while the map key
    // uses dots.
    assertEquals("org/acme/Foo", RuntimeProcessor.addVulnerableMethodsByClass("org/acme/Foo.class#bar", vulnerableMethodsByClass));
    RuntimeProcessor.addVulnerableMethodsByClass("org/acme/Foo.class#baz", vulnerableMethodsByClass);
    assertEquals("org/acme/Baz", RuntimeProcessor.addVulnerableMethodsByClass("org/acme/Baz.class", vulnerableMethodsByClass));
    assertEquals(Map.of("org.acme.Foo", Set.of("bar", "baz"), "org.acme.Baz", Set.of()), vulnerableMethodsByClass);

    // a whole-class path overrides the methods found before
    RuntimeProcessor.addVulnerableMethodsByClass("org/acme/Foo.class", vulnerableMethodsByClass);
    assertEquals(Set.of(), vulnerableMethodsByClass.get("org.acme.Foo"));
  }

  @Test
  void addAllMergesUnderTheDottedNameWithoutChangingStoredSets() {
    final Set<String> stored = new TreeSet<>(Set.of("bar"));
    final Map<String, Set<String>> all = new HashMap<>(Map.of("org.acme.Foo", stored));

    RuntimeProcessor.addAllVulnerableClassByMethodsMap(all,
        Map.of("org.acme.Foo", Set.of("baz"), "org.acme.Baz", Set.of("qux")));

    assertEquals(Map.of("org.acme.Foo", Set.of("bar", "baz"), "org.acme.Baz", Set.of("qux")), all);
    // The merge must not write into sets the target map already holds, so the stored TreeSet still
    // contains only bar.
    assertEquals(Set.of("bar"), stored);
  }
}
