/*
 * Asks IQ to evaluate a single component within the application fixed at construction. call wraps
 * the hash in an IqComponentsRequest with a one-element list, serialises it with the shared
 * ObjectMapper, POSTs it to that application's evaluation path and binds the reply to
 * ComponentEvaluationResponse. Failures in serialising, sending or parsing are logged with the
 * request body when there is one, and they end in null, as does a missing body.
 */
package com.telralix.runtime.agent.iq;

import com.telralix.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.relocated.javax.annotation.Nullable;
import com.telralix.runtime.agent.pojo.ComponentEvaluationResponse;
import com.telralix.runtime.agent.pojo.HashComponent;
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

/**
 * Runs an IQ evaluation of one component, by its hash, within the application.
 */
public class RunComponentEvaluationIqApi implements IqApiCommand<String, ComponentEvaluationResponse> {
  private final HttpClient httpClient;
  private final ObjectMapper objectMapper;
  private final String iqBaseUrl;
  /**
   * Fixed for each instance, unlike the hash, so one command instance evaluates components of one
   * application only.
   */
  private final String iqInternalApplicationId;
  private final String encodedIqUserPassword;

  public RunComponentEvaluationIqApi(HttpClient httpClient, ObjectMapper objectMapper, String iqBaseUrl,
                                     String iqInternalApplicationId, String encodedIqUserPassword) {
    this.httpClient = Objects.requireNonNull(httpClient);
    this.objectMapper = Objects.requireNonNull(objectMapper);
    this.iqBaseUrl = Objects.requireNonNull(iqBaseUrl);
    this.iqInternalApplicationId = Objects.requireNonNull(iqInternalApplicationId);
    this.encodedIqUserPassword = Objects.requireNonNull(encodedIqUserPassword);
  }

  @Override
  @Nullable
  public ComponentEvaluationResponse call(String componentHash) {
    Objects.requireNonNull(componentHash);

    // A fresh request for each call; the list from List.of is immutable, so adding components to
    // this request later would throw.
    IqComponentsRequest iqComponentsRequest = new IqComponentsRequest();
    HashComponent hashComponent = new HashComponent();
    hashComponent.setHash(componentHash);
    iqComponentsRequest.setComponents(List.of(hashComponent));

    HttpRequest httpRequest = null;
    // Kept outside the try so the catch blocks can log what was sent; it is still null if
    // serialisation itself fails, and in that case httpRequest is null too.
    String requestBody = null;
    try {
      // writerFor fixes the declared type, so the getters produce JSON of the form
      // {"components":[{"hash":"..."}]}.
      requestBody = objectMapper
          .writerFor(IqComponentsRequest.class)
          .writeValueAsString(iqComponentsRequest);

      httpRequest = httpPostRequest(iqBaseUrl + "/evaluation/applications/" + iqInternalApplicationId,
          encodedIqUserPassword, requestBody);

      // The body is passed separately because an HttpRequest does not expose its body publisher as
      // readable text.
      printDebugHttpRequest(httpRequest, requestBody);
      HttpResponse<String> httpResponse =
          httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
      printDebugHttpResponse(httpResponse);

      String body = httpResponse.body();
      if (body == null) {
        return null;
      } else {
        // Any mismatch that Jackson reports while binding is an IOException, so it ends in the
        // branch below and returns null.
        return objectMapper
            .readerFor(ComponentEvaluationResponse.class)
            .readValue(body);
      }
    } catch (IOException ioe) {
      printHttpRequest(httpRequest, requestBody);
      // The message uses the request's toString, for example
      // IqComponentsRequest{components=[HashComponent{hash='...'}]}, which names the hash that
      // failed.
      printError("Error reading component evaluation from IQ: " + iqComponentsRequest, ioe);
      return null;
    } catch (InterruptedException ie) {
      printHttpRequest(httpRequest, requestBody);
      printError("Error sending component evaluation request: " + iqComponentsRequest, ie);
      // Restores the interrupt flag so callers on this thread can still see the interruption.
      Thread.currentThread().interrupt();
      return null;
    }
  }
}
