/*
 * Fetches an application report from IQ by sending a GET with the encoded credentials to the base
 * URL joined with a caller-given endpoint. The JSON reply is mapped into a Response that holds a
 * list of Component beans, each carrying a hash, identifier, package URL and security data.
 * Failures to send or to parse print the request and yield null, and an interrupt is re-asserted
 * on the calling thread.
 */
package com.telralix.runtime.agent.iq;

import com.telralix.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.relocated.com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.telralix.relocated.com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.telralix.relocated.javax.annotation.Nullable;
import com.telralix.runtime.agent.pojo.IqComponentIdentifier;
import com.telralix.runtime.agent.pojo.IqSecurityData;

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
import static java.util.Objects.requireNonNull;

public class ApplicationReportIqApi
    implements IqApiCommand<String, ApplicationReportIqApi.Response> {
  private final HttpClient httpClient;
  private final ObjectMapper objectMapper;
  private final String iqBaseUrl;
  private final String encodedIqUserPassword;

  public ApplicationReportIqApi(HttpClient httpClient, ObjectMapper objectMapper, String iqBaseUrl,
                                String encodedIqUserPassword) {
    this.httpClient = Objects.requireNonNull(httpClient);
    this.objectMapper = Objects.requireNonNull(objectMapper);
    this.iqBaseUrl = Objects.requireNonNull(iqBaseUrl);
    this.encodedIqUserPassword = Objects.requireNonNull(encodedIqUserPassword);
  }

  @Override
  @Nullable
  public Response call(String reportEndpoint) {
    // Only the endpoint is checked here; the constructor already required the other values to be
    // non-null.
    requireNonNull(reportEndpoint, "reportEndpoint");

    HttpRequest httpRequest = null;
    String json = null;
    try {
      // Plain concatenation: base B and endpoint /r give B/r, with no slash added or removed.
      String uri = iqBaseUrl + reportEndpoint;
      httpRequest = httpGetRequest(uri, encodedIqUserPassword);

      printDebugHttpRequest(httpRequest, null);
      HttpResponse<String> httpResponse =
          httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
      printDebugHttpResponse(httpResponse);

      String body = httpResponse.body();
      // A null body yields null rather than an empty Response.
      if (body == null) {
        return null;
      } else {
        return objectMapper
            .readerFor(Response.class)
            .readValue(body);
      }
    } catch (IOException ioe) {
      printHttpRequest(httpRequest, json);
      printError("Error de-serializing JSON: " + json, ioe);
      return null;
    } catch (InterruptedException ie) {
      printHttpRequest(httpRequest, json);
      printError("Error sending application report request: " + httpRequest, ie);
      // Restores the interrupt flag that was cleared when InterruptedException was thrown, so
      // callers can still observe it.
      Thread.currentThread().interrupt();
      return null;
    }
  }


  /**
   * Mutable bean that Jackson fills through the no-argument constructor and setters; equality and
   * hashing use all four fields.
   */
  public static class Component {
    /**
     * SHA-1 of file.
     */
    private String hash;

    private IqComponentIdentifier componentIdentifier;

    private String packageUrl;

    /**
     * Vulnerabilities (i.e. security issues) for the component in question
     */
    private IqSecurityData securityData;

    public Component() {
    }

    public String getHash() {
      return hash;
    }

    public void setHash(String hash) {
      this.hash = hash;
    }

    public IqComponentIdentifier getComponentIdentifier() {
      return componentIdentifier;
    }

    public void setComponentIdentifier(IqComponentIdentifier componentIdentifier) {
      this.componentIdentifier = componentIdentifier;
    }

    public String getPackageUrl() {
      return packageUrl;
    }

    public void setPackageUrl(String packageUrl) {
      this.packageUrl = packageUrl;
    }

    public IqSecurityData getSecurityData() {
      return securityData;
    }

    public void setSecurityData(IqSecurityData securityData) {
      this.securityData = securityData;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      // Requires the exact same class, so an instance of a subclass never equals a Component.
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      Component component = (Component) o;
      return Objects.equals(hash, component.hash)
          && Objects.equals(componentIdentifier, component.componentIdentifier)
          && Objects.equals(packageUrl, component.packageUrl)
          && Objects.equals(securityData, component.securityData);
    }

    @Override
    public int hashCode() {
      return Objects.hash(hash, componentIdentifier, packageUrl, securityData);
    }

    @Override
    public String toString() {
      return "Component{" +
          "hash='" + hash + '\'' +
          ", componentIdentifier=" + componentIdentifier +
          ", packageUrl='" + packageUrl + '\'' +
          ", securityData=" + securityData +
          '}';
    }
  }

  public static class Response {
    /**
     * Tells Jackson to treat each list element as a Component, both when writing and when reading.
     */
    @JsonSerialize(contentAs = Component.class)
    @JsonDeserialize(contentAs = Component.class)
    private List<Component> components;


    public List<Component> getComponents() {
      return components;
    }

    public void setComponents(List<Component> components) {
      this.components = components;
    }


    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      Response response = (Response) o;
      return Objects.equals(components, response.components);
    }

    @Override
    public int hashCode() {
      return Objects.hash(components);
    }

    @Override
    public String toString() {
      return "Response{" +
          "components=" + components +
          '}';
    }
  }
}
