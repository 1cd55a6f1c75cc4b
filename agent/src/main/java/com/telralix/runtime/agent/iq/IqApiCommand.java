package com.telralix.runtime.agent.iq;

import com.telralix.relocated.javax.annotation.Nullable;

/**
 * Command that attempts connect and interact with IQ API.
 *
 * @param <I> expected type that this command accepts.
 * @param <O> expected type that this command produces.
 */
public interface IqApiCommand<I, O> {
  /**
   * May return null; callers must handle it.
   */
  @Nullable
  O call(I input);
}
