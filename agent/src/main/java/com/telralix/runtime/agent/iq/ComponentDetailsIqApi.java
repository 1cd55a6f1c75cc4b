/*
 * Looks up IQ details for one component by its SHA-1. The hash is wrapped in a single-entry
 * request, serialized to JSON and posted with the encoded credentials to the base URL plus
 * /components/details. The reply is mapped into IqComponentDetailsResponse. Serialization, send
 * and parse failures print the request and yield null, and an interrupt is re-asserted.
 */
package com.telralix.runtime.agent.iq;

import com.telralix.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.relocated.javax.annotation.Nullable;
import com.telralix.runtime.agent.pojo.HashComponent;
import com.telralix.runtime.agent.pojo.IqComponentDetailsResponse;
import com.telralix.runtime.agent.pojo.IqComponentsRequest;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Objects;

import static com.telralix.runtime.agent.Utils.httpPostRequest;
import static com.telralix.runtime.agent.Utils.printDebugHttpRequest;
import static com.telralix.runtime.agent.Utils.printDebugHttpResponse;
import static com.telralix.runtime.agent.Utils.printError;
import static com.telralix.runtime.agent.Utils.printHttpRequest;

public class ComponentDetailsIqApi implements IqApiCommand<String, IqComponentDetailsResponse> {
  private final HttpClient httpClient;
  private final ObjectMapper objectMapper;
  private final String iqBaseUrl;
  private final String encodedIqUserPassword;

  public ComponentDetailsIqApi(HttpClient httpClient, ObjectMapper objectMapper, String iqBaseUrl,
                               String encodedIqUserPassword) {
    this.httpClient = Objects.requireNonNull(httpClient);
    this.objectMapper = Objects.requireNonNull(objectMapper);
    this.iqBaseUrl = Objects.requireNonNull(iqBaseUrl);
    this.encodedIqUserPassword = Objects.requireNonNull(encodedIqUserPassword);
  }

  @Override
  @Nullable
  public IqComponentDetailsResponse call(String sha1) {
    Objects.requireNonNull(sha1);

    IqComponentsRequest iqComponentsRequest = new IqComponentsRequest();
    HashComponent hashComponent = new HashComponent();
    hashComponent.setHash(sha1);
    // List.of makes the request carry exactly one immutable component entry.
    iqComponentsRequest.setComponents(List.of(hashComponent));

    HttpRequest httpRequest = null;
    String requestBody = null;
    try {
      requestBody = objectMapper
          .writerFor(IqComponentsRequest.class)
          .writeValueAsString(iqComponentsRequest);

      httpRequest = httpPostRequest(iqBaseUrl + "/components/details",
          encodedIqUserPassword, requestBody);

      printDebugHttpRequest(httpRequest, requestBody);
      HttpResponse<String> httpResponse =
          httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
      printDebugHttpResponse(httpResponse);

      String body = httpResponse.body();
      // A null body yields null instead of an empty response object.
      if (body == null) {
        return null;
      } else {
        return objectMapper
            .readerFor(IqComponentDetailsResponse.class)
            .readValue(body);
      }
    } catch (IOException ioe) {
      printHttpRequest(httpRequest, requestBody);
      printError("Error serializing to JSON: " + iqComponentsRequest, ioe);
      return null;
    } catch (InterruptedException ie) {
      printHttpRequest(httpRequest, requestBody);
      printError("Error sending component details request: " + iqComponentsRequest, ie);
      // Restores the cleared interrupt flag for the caller.
      Thread.currentThread().interrupt();
      return null;
    }
  }
}
