/*
 * Default factory that hands every argument unchanged to
 * VulnerableClassloaderListener.ClassVisitorImpl.
 */
package com.telralix.runtime.agent;

import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;

/**
 * Provides {@link VulnerableClassloaderListener.ClassVisitorImpl}
 */
public class DefaultClassVisitorProvider
    implements ClassVisitorProvider {

  @Override
  public ClassVisitor classVisitor(final ClassWriter cw,
                                   final String className,
                                   final Map<String, Set<String>> methodDescriptorByNameMap,
                                   final VulnerableClassLoadHandler vulnerableClassLoadHandler)
  {
    // A new visitor is built on each call, so transformed classes share no visitor state.
    return new VulnerableClassloaderListener.ClassVisitorImpl(cw, className, methodDescriptorByNameMap, vulnerableClassLoadHandler);
  }
}
