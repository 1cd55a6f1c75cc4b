package com.telralix.runtime.agent;

import java.io.File;
import java.io.IOException;

/**
 * Provider of calculated hash.
 */
public interface HashProvider {

  /**
   * Returns the hex SHA-1 of the file's contents.
   */
  String sha1(final File jarFile)
      throws IOException;
}
