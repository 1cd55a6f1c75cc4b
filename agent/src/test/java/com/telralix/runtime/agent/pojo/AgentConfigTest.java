/*
 * Checks that the object mapper from Utils reads AgentConfig from JSON, and that the result equals
 * a config built field by field with the builder. It also checks that JSON lacking a setting is
 * refused instead of being given a default.
 */
package com.telralix.runtime.agent.pojo;

import com.telralix.relocated.com.fasterxml.jackson.core.JsonProcessingException;
import com.telralix.runtime.agent.Utils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AgentConfigTest {

  /**
   * Every setting appears exactly once, so removing one entry, as the second test does with
   * iqPort, leaves exactly one setting missing.
   */
  private static final String JSON = "{\"iqApplicationId\":\"app\",\"blockedRunOnStartup\":false,"
      + "\"executorInitialDelaySeconds\":2,\"executorDelaySeconds\":60,\"fetchVulnerableClassesFromIq\":true,"
      + "\"vulnerableMethodDetectionEnabled\":true,\"scanClasspath\":false,\"iqPassword\":\"secret\","
      + "\"iqUser\":\"user\",\"iqPort\":8443,\"iqHost\":\"iq.example\",\"iqProtocol\":\"https\","
      + "\"iqApplicationIdPublic\":true,\"runtimeEnabledLabel\":true,\"removeRuntimeLabelsOnStartup\":false,"
      + "\"httpMaxThreads\":3}";

  @Test
  void readsEveryFieldFromJson() throws Exception {
    final AgentConfig config = Utils.objectMapper().readerFor(AgentConfig.class).readValue(JSON);

    final AgentConfig expected = AgentConfig.newBuilder()
        .withIqApplicationId("app")
        .withBlockedRunOnStartup(false)
        .withExecutorInitialDelaySeconds(2L)
        .withExecutorDelaySeconds(60L)
        .withFetchVulnerableClassesFromIq(true)
        .withVulnerableMethodDetectionEnabled(true)
        .withScanClasspath(false)
        .withIqPassword("secret")
        .withIqUser("user")
        .withIqPort(8443)
        .withIqHost("iq.example")
        .withIqProtocol("https")
        .withIqApplicationIdPublic(true)
        .withRuntimeEnabledLabel(true)
        .withRemoveRuntimeLabelsOnStartup(false)
        .withHttpMaxThreads(3)
        .build();
    assertEquals(expected, config);
    // The base URL is derived from protocol, host and port. Because 8443 is not 80, the port stays
    // in the URL.
    assertEquals("https://iq.example:8443/api/v2", config.getIqBaseUrl());
  }

  @Test
  void refusesJsonWithASettingMissing() {
    // The replaced text includes the trailing comma, so the remaining JSON stays valid and the
    // failure must come from the missing field, not from a syntax error.
    final String withoutPort = JSON.replace("\"iqPort\":8443,", "");
    assertThrows(JsonProcessingException.class,
        () -> Utils.objectMapper().readerFor(AgentConfig.class).readValue(withoutPort));
  }
}
