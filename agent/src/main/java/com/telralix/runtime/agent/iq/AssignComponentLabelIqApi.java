/*
 * Sends a POST to IQ that attaches a label to a component within one application, with the path
 * built from the hash, label and internal application id in Args. A 200 or 204 status counts as
 * success and is logged at debug level. Any other status is split into an already-assigned case,
 * recognized by the leading text of the body, or a general failure. The logError switch decides
 * whether either of those is printed.
 */
package com.telralix.runtime.agent.iq;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Objects;

import static com.telralix.runtime.agent.Utils.httpPostRequest;
import static com.telralix.runtime.agent.Utils.print;
import static com.telralix.runtime.agent.Utils.printDebug;
import static com.telralix.runtime.agent.Utils.printDebugHttpRequest;
import static com.telralix.runtime.agent.Utils.printDebugHttpResponse;
import static com.telralix.runtime.agent.Utils.printError;
import static com.telralix.runtime.agent.Utils.printHttpRequest;
import static java.net.HttpURLConnection.HTTP_NO_CONTENT;
import static java.net.HttpURLConnection.HTTP_OK;

/**
 * Assigns an IQ label to a component within one application; always returns null, whatever the
 * outcome, and prints a failure.
 */
public class AssignComponentLabelIqApi implements IqApiCommand<AssignComponentLabelIqApi.Args, Void> {
  /**
   * Formatted with the label first and then the hash; a body that starts with the result counts as
   * already assigned.
   */
  private static final String ALREADY_ASSIGNED_RESPONSE_FORMAT =
      "The label '%s' is already applied to the component %s";

  private final HttpClient httpClient;
  private final String iqBaseUrl;
  private final String encodedIqUserPassword;
  /**
   * Starts true; setLogError(false) suppresses printing of both non-success status outcomes, but
   * not of exceptions.
   */
  private boolean logError;

  public AssignComponentLabelIqApi(HttpClient httpClient, String iqBaseUrl, String encodedIqUserPassword) {
    this.httpClient = Objects.requireNonNull(httpClient);
    this.iqBaseUrl = Objects.requireNonNull(iqBaseUrl);
    this.encodedIqUserPassword = Objects.requireNonNull(encodedIqUserPassword);
    this.logError = true;
  }

  @Override
  public Void call(Args args) {
    Objects.requireNonNull(args);
    String componentHash = args.getComponentHash();
    String iqLabel = args.getLabel();
    String iqInternalApplicationId = args.getIqInternalApplicationId();

    // Example: hash h, label L and application a give the base followed by
    // /components/h/labels/L/applications/a.
    String uri = iqBaseUrl + "/components/" + componentHash +
        "/labels/" + iqLabel + "/applications/" + iqInternalApplicationId;
    HttpRequest httpRequest = httpPostRequest(uri, encodedIqUserPassword);

    printDebugHttpRequest(httpRequest, null);
    try {
      HttpResponse<String> httpResponse =
          httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
      printDebugHttpResponse(httpResponse);

      int statusCode = httpResponse.statusCode();
      // HTTP_OK is 200 and HTTP_NO_CONTENT is 204; only these two codes count as success.
      if (statusCode == HTTP_NO_CONTENT || statusCode == HTTP_OK) {
        printDebug("Assigning label '" + iqLabel + "' to component " + componentHash +
            " in application: " +
            iqInternalApplicationId);
        return null;
      } else {
        String body = httpResponse.body();
        // Builds the exact already-assigned text for this label and hash, used as a prefix test
        // against the body.
        String possibleResponse = String.format(ALREADY_ASSIGNED_RESPONSE_FORMAT, iqLabel,
            componentHash);
        // The already-assigned message and every other failure are printed only while logError is
        // true.
        if (logError && body.startsWith(possibleResponse)) {
          print("IQ label '" + iqLabel + "' already assigned to " + componentHash);
          return null;
        } else {
          if (logError) {
            print("!!! Failed to assign IQ label '" + iqLabel + "' to " + componentHash + " [statusCode=" + statusCode + "]: " + body);
          }
          return null;
        }
      }
    } catch (InterruptedException ie) {
      printHttpRequest(httpRequest, null);
      printError("Error sending assign component label request: " + componentHash, ie);
      Thread.currentThread().interrupt();
      return null;
    } catch (Exception ex) {
      printHttpRequest(httpRequest, null);
      print("!!! Error sending assign component label request to IQ: " + ex);
      return null;
    }
  }

  public void setLogError(boolean logError) {
    this.logError = logError;
  }

  /**
   * Immutable argument holder; all three values are required to be non-null when it is built.
   */
  public static class Args {
    private final String componentHash;
    private final String label;
    private final String iqInternalApplicationId;

    public Args(String componentHash, String label, String iqInternalApplicationId) {
      this.componentHash = Objects.requireNonNull(componentHash);
      this.label = Objects.requireNonNull(label);
      this.iqInternalApplicationId = Objects.requireNonNull(iqInternalApplicationId);
    }

    public String getComponentHash() {
      return componentHash;
    }

    public String getLabel() {
      return label;
    }

    public String getIqInternalApplicationId() {
      return iqInternalApplicationId;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      Args args = (Args) o;
      return Objects.equals(componentHash, args.componentHash)
          && Objects.equals(label, args.label)
          && Objects.equals(iqInternalApplicationId, args.iqInternalApplicationId);
    }

    @Override
    public int hashCode() {
      return Objects.hash(componentHash, label, iqInternalApplicationId);
    }

    @Override
    public String toString() {
      return "Args{" +
          "componentHash='" + componentHash + '\'' +
          ", label='" + label + '\'' +
          ", iqInternalApplicationId='" + iqInternalApplicationId + '\'' +
          '}';
    }
  }
}
