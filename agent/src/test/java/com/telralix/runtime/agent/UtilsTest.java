/*
 * Tests static helpers in Utils: the order in which a setting is looked up, the IQ base URLs built
 * from protocol, host and port, the report ID cut from a raw report path, and the map of method
 * descriptors built from a vulnerability signatures answer.
 */
package com.telralix.runtime.agent;

import com.telralix.runtime.agent.iq.VulnerabilitySignaturesIqApi;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UtilsTest {

  @Test
  void configPrefersEnvironmentThenPropertyThenDefaultAndSkipsBlanks() {
    final String property = "runtime.agent.test.setting";
    try {
      System.setProperty(property, "fromProperty");
      // This relies on PATH being set in the test's environment, because the environment variable
      // has to win over the system property.
      assertEquals(System.getenv("PATH"), Utils.config("PATH", property, "fallback"));
      assertEquals("fromProperty", Utils.config("RUNTIME_AGENT_TEST_UNSET", property, "fallback"));
      // A property holding only spaces counts as unset, so the default is returned.
      System.setProperty(property, "  ");
      assertEquals("fallback", Utils.config("RUNTIME_AGENT_TEST_UNSET", property, "fallback"));
      System.clearProperty(property);
      assertNull(Utils.config("RUNTIME_AGENT_TEST_UNSET", property, null));
    } finally {
      System.clearProperty(property);
    }
  }

  @Test
  void baseUrlsLeaveOutPort80() {
    assertEquals("http://iq:8070/api/v2", Utils.iqBaseUrl("http", "iq", 8070));
    // Port 80 is left out even with https, so the rule depends only on the port number and not on
    // the protocol.
    assertEquals("https://iq/api/v2", Utils.iqBaseUrl("https", "iq", 80));
    assertEquals("http://iq:8070/api/experimental", Utils.iqExperimentalBaseUrl("http", "iq", 8070));
    assertEquals("https://iq/api/experimental", Utils.iqExperimentalBaseUrl("https", "iq", 80));
  }

  @Test
  void reportIdIsThePathPartBeforeRaw() {
    assertEquals("abc123", Utils.reportId("/applications/app/reports/abc123/raw"));
    // Without a trailing /raw segment there is no report ID, and the result is null.
    assertNull(Utils.reportId("/applications/app/reports/abc123"));
  }

  @Test
  void methodDescriptorsAreSplitIntoClassMethodAndDescriptorSkippingNulls() {
    final VulnerabilitySignaturesIqApi.ComponentWithSignatures component =
        new VulnerabilitySignaturesIqApi.ComponentWithSignatures();
    // Of the six entries, the first two are overloads of bar, and the second must be trimmed of
    // its spaces. The third is baz. The last three must be skipped: a descriptor with no method
    // part, a null descriptor, and a signature with no function signature at all.
    component.setSignatures(Arrays.asList(
        signature("org/acme/Foo.bar(Ljava/lang/String;)V"),
        signature(" org/acme/Foo.bar(I)V "),
        signature("org/acme/Foo.baz()V"),
        signature("no-method-here"),
        signature(null),
        new VulnerabilitySignaturesIqApi.Signature()));
    final VulnerabilitySignaturesIqApi.ComponentWithSignatures noSignatures =
        new VulnerabilitySignaturesIqApi.ComponentWithSignatures();
    final VulnerabilitySignaturesIqApi.ComponentWithSignaturesList list =
        new VulnerabilitySignaturesIqApi.ComponentWithSignaturesList();
    list.setComponents(List.of(component, noSignatures));

    // Class names keep their slashes, and bar collects both descriptors. The component with no
    // signature list adds nothing, and a null list gives an empty map rather than null.
    assertEquals(
        Map.of("org/acme/Foo", Map.of(
            "bar", Set.of("(Ljava/lang/String;)V", "(I)V"),
            "baz", Set.of("()V"))),
        Utils.methodDescriptorsByNameByClassNameMap(list));
    assertTrue(Utils.methodDescriptorsByNameByClassNameMap(null).isEmpty());
  }

  private static VulnerabilitySignaturesIqApi.Signature signature(String functionDescriptor) {
    final VulnerabilitySignaturesIqApi.FunctionSignature functionSignature =
        new VulnerabilitySignaturesIqApi.FunctionSignature();
    functionSignature.setFunctionDescriptor(functionDescriptor);
    final VulnerabilitySignaturesIqApi.Signature signature = new VulnerabilitySignaturesIqApi.Signature();
    signature.setFunctionSignature(functionSignature);
    return signature;
  }
}
