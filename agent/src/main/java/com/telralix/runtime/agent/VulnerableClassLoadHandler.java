package com.telralix.runtime.agent;

/**
 * Handlers for the event where a vulnerable java class has been loaded.
 */
public interface VulnerableClassLoadHandler {

    /**
     * Called when a class matching a vulnerable signature is loaded.
     */
    void onVulnerableClassLoaded(String className);

    void onVulnerableClassWithMethodLoaded(String className, String methodName, String descriptor);

    /**
     * Called on invocation of a matched method.
     */
    void onVulnerableMethodCalled(String className, String methodName, String descriptor);
}
