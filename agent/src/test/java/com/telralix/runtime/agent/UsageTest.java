/*
 * Runs Usage.main with System.out redirected to a buffer, then checks that the help text names
 * every setting constant and contains both sample commands.
 */
package com.telralix.runtime.agent;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import static org.junit.jupiter.api.Assertions.assertTrue;

class UsageTest {

  @Test
  void printsEverySettingAndBothSampleCommands() throws Exception {
    final PrintStream out = System.out;
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      Usage.main(new String[0]);
    } finally {
      // Restored in finally, so a failing main cannot leave System.out captured for later tests.
      System.setOut(out);
    }
    final String help = buffer.toString();

    // Every static Constants field ending in _PROPERTY or _ENV_VAR is checked, so a new setting
    // fails here until Usage prints it.
    for (Field field : Constants.class.getDeclaredFields()) {
      if (field.getName().endsWith("_PROPERTY") || field.getName().endsWith("_ENV_VAR")) {
        field.setAccessible(true);
        assertTrue(help.contains((String) field.get(null)), field.getName());
      }
    }
    assertTrue(help.contains("Sample run with system properties:" + Usage.NEWLINE + "=================================="
        + Usage.NEWLINE + "java \\"));
    assertTrue(help.contains("Sample run with environment variables:"));
    assertTrue(help.contains(" -javaagent:/path/to/runtime-agent.jar \\" + Usage.NEWLINE
        + " com.telralix.sample.SampleApplication"));
  }
}
