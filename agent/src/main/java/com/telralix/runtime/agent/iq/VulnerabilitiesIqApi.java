/*
 * Fetches one vulnerability record from IQ by the reference of a security issue and binds it to
 * VulnerabilityResponse. The nested Request pairs that issue with the component it was found in.
 * Only the issue's reference reaches the URL, while the component appears in log messages through
 * Request.toString. Send and parse failures, as well as a missing body, all return null, so
 * callers must handle null.
 */
package com.telralix.runtime.agent.iq;

import com.telralix.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.relocated.javax.annotation.Nullable;
import com.telralix.runtime.agent.pojo.IqComponentDetail;
import com.telralix.runtime.agent.pojo.IqSecurityIssue;
import com.telralix.runtime.agent.pojo.VulnerabilityResponse;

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
 * Fetches the details of one security issue of a component, with the root causes that name the
 * implicated classes, methods and files.
 */
public class VulnerabilitiesIqApi implements IqApiCommand<VulnerabilitiesIqApi.Request, VulnerabilityResponse> {
  private final HttpClient httpClient;
  private final ObjectMapper objectMapper;
  private final String iqBaseUrl;
  private final String encodedIqUserPassword;

  public VulnerabilitiesIqApi(HttpClient httpClient, ObjectMapper objectMapper, String iqBaseUrl,
                              String encodedIqUserPassword) {
    this.httpClient = Objects.requireNonNull(httpClient);
    this.objectMapper = Objects.requireNonNull(objectMapper);
    this.iqBaseUrl = Objects.requireNonNull(iqBaseUrl);
    this.encodedIqUserPassword = Objects.requireNonNull(encodedIqUserPassword);
  }

  @Override
  @Nullable
  public VulnerabilityResponse call(Request request) {
    Objects.requireNonNull(request);
    // Only the reference drives the request; the component detail is carried along for the error
    // messages.
    String reference = request.getSecurityIssue().getReference();

    HttpRequest httpRequest = null;
    try {
      // One GET per issue, so a component with several issues needs one call for each.
      httpRequest = httpGetRequest(iqBaseUrl + "/vulnerabilities/" + reference, encodedIqUserPassword);

      printDebugHttpRequest(httpRequest, null);
      HttpResponse<String> httpResponse =
          httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
      printDebugHttpResponse(httpResponse);

      String body = httpResponse.body();
      // A null body is reported as no record, the same as a failure.
      if (body == null) {
        return null;
      } else {
        return objectMapper
            .readerFor(VulnerabilityResponse.class)
            .readValue(body);
      }
    } catch (IOException ioe) {
      printHttpRequest(httpRequest, null);
      // Logging the whole Request names both the component and the issue, for example
      // "securityIssue=IqSecurityIssue{reference='IT-1'}".
      printError("Error reading vulnerability from IQ: " + request, ioe);
      return null;
    } catch (InterruptedException ie) {
      printHttpRequest(httpRequest, null);
      printError("Error sending vulnerability request: " + request, ie);
      // Restores the interrupt flag so the interruption stays visible further up the thread.
      Thread.currentThread().interrupt();
      return null;
    }
  }

  /**
   * A security issue together with the component it was found in; both are required.
   */
  public static class Request {
    /**
     * Read only by toString, so logged failures can name the component the issue belongs to.
     */
    private final IqComponentDetail componentDetail;
    private final IqSecurityIssue securityIssue;

    /**
     * Both values are null-checked here, so call can dereference getSecurityIssue without checking
     * it.
     */
    public Request(IqComponentDetail componentDetail, IqSecurityIssue securityIssue) {
      this.componentDetail = Objects.requireNonNull(componentDetail);
      this.securityIssue = Objects.requireNonNull(securityIssue);
    }

    public IqSecurityIssue getSecurityIssue() {
      return securityIssue;
    }

    @Override
    public String toString() {
      // Used by the error messages in call; it prints both parts through their own toString.
      return "Request{" +
          "componentDetail=" + componentDetail +
          ", securityIssue=" + securityIssue +
          '}';
    }
  }
}
