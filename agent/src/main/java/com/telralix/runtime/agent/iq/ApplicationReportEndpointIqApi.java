/*
 * Fetches all reports of an application with one GET and picks a single report data URL, ranked by
 * stage rather than by position in the reply. The outer loop walks STAGES and the inner loop walks
 * the reports, so a build report listed first still loses to a release report anywhere in the
 * array. The chosen URL is trimmed so that it can be appended to the IQ base URL. Every failure is
 * logged and turned into an empty string, so the result is never null.
 */
package com.telralix.runtime.agent.iq;

import com.telralix.relocated.com.fasterxml.jackson.databind.JsonNode;
import com.telralix.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.runtime.agent.Constants;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Objects;

import static com.telralix.runtime.agent.Utils.httpGetRequest;
import static com.telralix.runtime.agent.Utils.printDebugHttpRequest;
import static com.telralix.runtime.agent.Utils.printDebugHttpResponse;
import static com.telralix.runtime.agent.Utils.printError;
import static com.telralix.runtime.agent.Utils.printHttpRequest;

/**
 * Finds the endpoint of an application's report, relative to the IQ base URL (e.g.
 * "/applications/app/reports/abc/raw"), taking the first stage found in the order release,
 * stage-release, stage, build, source; an empty string when the application has no report or the
 * request fails.
 */
public class ApplicationReportEndpointIqApi implements IqApiCommand<String, String> {
  /**
   * Priority order of the search: the first stage with a usable report wins, and a report whose
   * stage is not in this list is never picked.
   */
  private static final List<String> STAGES =
      List.of(Constants.RELEASE, Constants.STAGE_RELEASE, Constants.STAGE, Constants.BUILD, Constants.SOURCE);

  private final HttpClient httpClient;
  private final ObjectMapper objectMapper;
  private final String iqBaseUrl;
  private final String encodedIqUserPassword;

  public ApplicationReportEndpointIqApi(HttpClient httpClient, ObjectMapper objectMapper, String iqBaseUrl,
                                        String encodedIqUserPassword) {
    this.httpClient = Objects.requireNonNull(httpClient);
    this.objectMapper = Objects.requireNonNull(objectMapper);
    this.iqBaseUrl = Objects.requireNonNull(iqBaseUrl);
    this.encodedIqUserPassword = Objects.requireNonNull(encodedIqUserPassword);
  }

  @Override
  public String call(String applicationId) {
    Objects.requireNonNull(applicationId);

    HttpRequest httpRequest = null;
    try {
      httpRequest = httpGetRequest(iqBaseUrl + "/reports/applications/" + applicationId, encodedIqUserPassword);

      printDebugHttpRequest(httpRequest, null);
      HttpResponse<String> httpResponse =
          httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
      printDebugHttpResponse(httpResponse);

      String body = httpResponse.body();
      if (body == null) {
        // Returning an empty string rather than null keeps this command's never-null result.
        return "";
      }
      // Iterating a JsonNode visits the elements of an array or the values of an object; a scalar
      // reply visits nothing and falls through to the empty string.
      JsonNode reports = objectMapper.readTree(body);
      for (String stage : STAGES) {
        for (JsonNode report : reports) {
          // A report without a textual reportDataUrl is skipped even when its stage matches, and
          // the search goes on to later reports of the same stage and then to lower stages.
          String reportDataUrl = report.path("reportDataUrl").textValue();
          // Calling equals on the stage constant means a report with no stage (null) never
          // matches.
          if (stage.equals(report.path("stage").textValue()) && reportDataUrl != null) {
            // "api/v2/applications/..." less its "api/v2", which the base URL already ends with
            String apiVersion = Constants.IQ_API_VERSION.substring(1);
            // substring(1) drops the first character of IQ_API_VERSION, and that prefix is cut
            // from the URL only when the URL starts with it; with the prefix named in the comment
            // above, "api/v2/applications/app/reports/abc/raw" becomes
            // "/applications/app/reports/abc/raw", and any other URL is returned unchanged.
            return reportDataUrl.startsWith(apiVersion) ? reportDataUrl.substring(apiVersion.length()) : reportDataUrl;
          }
        }
      }
      // Reached when no listed stage has a report with a URL, including when the reports array is
      // empty.
      return "";
    } catch (IOException ioe) {
      printHttpRequest(httpRequest, null);
      printError("Error reading application reports from IQ: " + applicationId, ioe);
      return "";
    } catch (InterruptedException ie) {
      printHttpRequest(httpRequest, null);
      printError("Error sending application reports request: " + applicationId, ie);
      // Restores the interrupt flag so the interruption is not lost to callers on this thread.
      Thread.currentThread().interrupt();
      return "";
    }
  }
}
