/*
 * Looks up an application by its public ID with one authenticated GET to the IQ applications
 * endpoint, then reads the internal id from the JSON reply. The internal id is the kind of value
 * that the evaluation and label commands in this package put in their request paths. Failures to
 * send or parse are logged together with the request and returned as null rather than thrown, so a
 * null result means either that no application matched or that the lookup failed.
 */
package com.telralix.runtime.agent.iq;

import com.telralix.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.relocated.javax.annotation.Nullable;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Objects;

import static com.telralix.runtime.agent.Utils.httpGetRequest;
import static com.telralix.runtime.agent.Utils.printDebugHttpRequest;
import static com.telralix.runtime.agent.Utils.printDebugHttpResponse;
import static com.telralix.runtime.agent.Utils.printError;
import static com.telralix.runtime.agent.Utils.printHttpRequest;

/**
 * Turns a public IQ application ID into the internal one; null when no application has it.
 */
public class ApplicationInternalIdIqApi implements IqApiCommand<String, String> {
  private final HttpClient httpClient;
  private final ObjectMapper objectMapper;
  private final String iqBaseUrl;
  private final String encodedIqUserPassword;

  public ApplicationInternalIdIqApi(HttpClient httpClient, ObjectMapper objectMapper, String iqBaseUrl,
                                    String encodedIqUserPassword) {
    this.httpClient = Objects.requireNonNull(httpClient);
    this.objectMapper = Objects.requireNonNull(objectMapper);
    this.iqBaseUrl = Objects.requireNonNull(iqBaseUrl);
    this.encodedIqUserPassword = Objects.requireNonNull(encodedIqUserPassword);
  }

  @Override
  @Nullable
  public String call(String publicId) {
    Objects.requireNonNull(publicId);

    // Declared outside the try so that both catch blocks can print it; if building the request
    // throws an IOException, it is still null and the printers are given null.
    HttpRequest httpRequest = null;
    try {
      // Queries by public ID; the parsing below expects an "applications" array in the reply,
      // which is empty when nothing matches.
      httpRequest = httpGetRequest(iqBaseUrl + "/applications?publicId=" + publicId, encodedIqUserPassword);

      printDebugHttpRequest(httpRequest, null);
      HttpResponse<String> httpResponse =
          httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
      printDebugHttpResponse(httpResponse);

      // path never returns null at any step, so a reply without the array, an empty array such as
      // {"applications":[]}, or a non-text id all give null from textValue instead of an
      // exception.
      String body = httpResponse.body();
      // A null body is treated as no application, the same result as an empty array.
      if (body == null) {
        return null;
      } else {
        // The first application's id; a missing one reads as null.
        return objectMapper.readTree(body).path("applications").path(0).path("id").textValue();
      }
    } catch (IOException ioe) {
      // Covers both a failed send and JSON that readTree cannot parse, because Jackson's parse
      // exceptions are IOExceptions.
      printHttpRequest(httpRequest, null);
      printError("Error reading application from IQ: " + publicId, ioe);
      return null;
    } catch (InterruptedException ie) {
      printHttpRequest(httpRequest, null);
      printError("Error sending application request: " + publicId, ie);
      // Restores the interrupt flag, which was cleared when send threw, so code further up the
      // thread still sees the interruption.
      Thread.currentThread().interrupt();
      return null;
    }
  }
}
