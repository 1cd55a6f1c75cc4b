/*
 * Computes the lowercase hex SHA-1 of a file's bytes by streaming them through Commons Codec.
 */
package com.telralix.runtime.agent;

import com.telralix.relocated.org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Objects;

/**
 * Provides sha-1 hash digest using Apache Commons
 */
public class DefaultHashProvider
    implements HashProvider {

  @Override
  public String sha1(final File file)
      throws IOException
  {
    Objects.requireNonNull(file);
    try (final InputStream inputStream = Files.newInputStream(file.toPath())) {
      return DigestUtils.sha1Hex(inputStream);
    } catch (IOException ex) {
      // Read failures, such as a missing file, yield null instead of an exception, so callers must
      // check for null.
      return null;
    }
  }
}
