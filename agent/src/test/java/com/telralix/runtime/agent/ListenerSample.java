package com.telralix.runtime.agent;

/**
 * A small class for VulnerableClassloaderListenerTest to rewrite: greet is listed, count is not.
 */
public class ListenerSample {

  public String greet(String name) {
    return "hi " + name;
  }

  /**
   * This method is left off the list; its result must stay as written after rewriting.
   */
  public String count() {
    return "count";
  }
}
