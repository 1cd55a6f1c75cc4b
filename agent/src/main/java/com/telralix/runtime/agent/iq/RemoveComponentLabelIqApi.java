/*
 * Sends one authenticated DELETE for a component, label and application, and reports success only
 * through a debug line. Unlike the reading commands, it builds the request before the try, so
 * anything thrown while building it reaches the caller instead of being logged. The HTTP status
 * only decides whether that debug line is printed. Every path that returns gives null, so callers
 * cannot tell a removal from a failure.
 */
package com.telralix.runtime.agent.iq;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Objects;

import static com.telralix.runtime.agent.Utils.httpDeleteRequest;
import static com.telralix.runtime.agent.Utils.print;
import static com.telralix.runtime.agent.Utils.printDebug;
import static com.telralix.runtime.agent.Utils.printDebugHttpRequest;
import static com.telralix.runtime.agent.Utils.printDebugHttpResponse;
import static com.telralix.runtime.agent.Utils.printError;
import static com.telralix.runtime.agent.Utils.printHttpRequest;
import static java.net.HttpURLConnection.HTTP_NO_CONTENT;
import static java.net.HttpURLConnection.HTTP_OK;

/**
 * Removes an IQ label from a component within one application; always returns null, whatever the
 * outcome.
 */
public class RemoveComponentLabelIqApi implements IqApiCommand<RemoveComponentLabelIqApi.Args, Void> {
  private final HttpClient httpClient;
  private final String iqBaseUrl;
  private final String encodedIqUserPassword;

  public RemoveComponentLabelIqApi(HttpClient httpClient, String iqBaseUrl, String encodedIqUserPassword) {
    this.httpClient = Objects.requireNonNull(httpClient);
    this.iqBaseUrl = Objects.requireNonNull(iqBaseUrl);
    this.encodedIqUserPassword = Objects.requireNonNull(encodedIqUserPassword);
  }

  @Override
  public Void call(Args args) {
    // Only args itself is null-checked here; its three values are read once and used both in the
    // URI and in the messages.
    Objects.requireNonNull(args);
    String componentHash = args.getComponentHash();
    String iqLabel = args.getLabel();
    String iqInternalApplicationId = args.getIqInternalApplicationId();

    // The same path as the label assignment, sent as DELETE.
    String uri = iqBaseUrl + "/components/" + componentHash +
        "/labels/" + iqLabel + "/applications/" + iqInternalApplicationId;
    // Built outside the try so that both catch blocks always have a request to print.
    HttpRequest httpRequest = httpDeleteRequest(uri, encodedIqUserPassword);

    printDebugHttpRequest(httpRequest, null);
    try {
      HttpResponse<String> httpResponse =
          httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
      printDebugHttpResponse(httpResponse);

      int statusCode = httpResponse.statusCode();
      // Both 204 and 200 count as removed; any other status, for example 404, prints no message of
      // its own, and the method still returns null.
      if (statusCode == HTTP_NO_CONTENT || statusCode == HTTP_OK) {
        printDebug("Removing label '" + iqLabel + "' from component " + componentHash +
            " in application: " + iqInternalApplicationId);
      }
      return null;
    } catch (InterruptedException ie) {
      // Caught before the general Exception clause so that the interrupt flag can be restored for
      // this case only.
      printHttpRequest(httpRequest, null);
      printError("Error sending remove component label request: " + componentHash, ie);
      Thread.currentThread().interrupt();
      return null;
    } catch (Exception ex) {
      // Any other failure, checked or unchecked, is printed as one line with the exception's
      // string form through print rather than printError.
      printHttpRequest(httpRequest, null);
      print("!!! Error sending remove component label request to IQ: " + ex);
      return null;
    }
  }

  /**
   * The same three required values as a label assignment.
   */
  public static class Args extends AssignComponentLabelIqApi.Args {
    /**
     * Adds no state; it passes the three values to the parent in the same order (hash, label,
     * internal application id), so this command reuses the parent's getters.
     */
    public Args(String componentHash, String label, String iqInternalApplicationId) {
      super(componentHash, label, iqInternalApplicationId);
    }
  }
}
