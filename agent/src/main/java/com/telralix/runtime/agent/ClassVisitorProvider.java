/*
 * Factory hook that builds the ASM visitor wrapping a ClassWriter for one class, given the watched
 * method descriptors grouped by method name and the handler to notify.
 */
package com.telralix.runtime.agent;

import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;

/**
 * Provides {@link ClassVisitor} implementation
 */
public interface ClassVisitorProvider {

    ClassVisitor classVisitor(final ClassWriter cw,
                              final String className,
                              final Map<String, Set<String>> methodDescriptorByNameMap,
                              final VulnerableClassLoadHandler vulnerableClassLoadHandler);
}
