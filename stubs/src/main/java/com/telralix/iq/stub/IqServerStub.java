/*
 * A replacement for the IQ server, for runs and tests here; not the IQ server and not part of the
 * agent. A small HTTP server that answers the calls the runtime agent makes, from one JSON data
 * file (applications and their reports, components, vulnerabilities, a user and password) and from
 * what it is sent. Labels and evaluations are kept in memory, and each change is printed.
 */
package com.telralix.iq.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IqServerStub {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final Pattern REPORTS = Pattern.compile("/api/v2/reports/applications/([^/]+)");
  private static final Pattern RAW_REPORT = Pattern.compile("/api/v2/applications/([^/]+)/reports/([^/]+)/raw");
  private static final Pattern VULNERABILITY = Pattern.compile("/api/v2/vulnerabilities/([^/]+)");
  private static final Pattern SIGNATURES =
      Pattern.compile("/api/experimental/vulnerabilitySignatures/applications/([^/]+)/reports/([^/]+)");
  private static final Pattern LABEL = Pattern.compile("/api/v2/components/([^/]+)/labels/([^/]+)/applications/([^/]+)");
  private static final Pattern EVALUATION = Pattern.compile("/api/v2/evaluation/applications/([^/]+)");

  private final JsonNode data;
  private final String authorization;
  private final HttpServer server;
  /** Labels by application ID and component hash. */
  private final Map<String, Set<String>> labels = new ConcurrentHashMap<>();
  private final List<String> changes = Collections.synchronizedList(new ArrayList<>());

  private IqServerStub(JsonNode data, int port) throws IOException {
    this.data = data;
    String userPassword = data.path("user").asText() + ":" + data.path("password").asText();
    this.authorization = "Basic " + Base64.getEncoder().encodeToString(userPassword.getBytes(StandardCharsets.UTF_8));
    this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    this.server.createContext("/", this::handle);
  }

  /** Usage: java -jar iq-server-stub.jar data.json [port], port 8070 by default. */
  public static void main(String[] args) throws IOException {
    if (args.length < 1) {
      System.err.println("Usage: java -jar iq-server-stub.jar <data.json> [port]");
      System.exit(2);
    }
    IqServerStub stub = start(MAPPER.readTree(new File(args[0])), args.length > 1 ? Integer.parseInt(args[1]) : 8070);
    System.out.println("IQ server replacement listening on http://localhost:" + stub.port());
  }

  /** Starts on the loopback address; port 0 takes a free one. */
  public static IqServerStub start(JsonNode data, int port) throws IOException {
    IqServerStub stub = new IqServerStub(data, port);
    stub.server.start();
    return stub;
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public Set<String> labels(String applicationId, String hash) {
    return Set.copyOf(labels.getOrDefault(applicationId + "/" + hash, Set.of()));
  }

  /** Every label assigned or removed and every evaluation run, in order, as printed. */
  public List<String> changes() {
    return List.copyOf(changes);
  }

  /** False when the component has the label already. */
  public boolean assignLabel(String applicationId, String hash, String label) {
    if (!labels.computeIfAbsent(applicationId + "/" + hash, key -> Collections.synchronizedSet(new TreeSet<>())).add(label)) {
      return false;
    }
    change("label '" + label + "' assigned to component " + hash + " in application " + applicationId);
    return true;
  }

  private void change(String change) {
    changes.add(change);
    System.out.println("IQ server replacement: " + change);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        send(exchange, 401, "Unauthorized");
        return;
      }
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getPath();
      Matcher matcher;
      if (method.equals("GET") && path.equals("/api/v2/applications")) {
        ArrayNode applications = MAPPER.createArrayNode();
        String publicId = queryParameter(exchange, "publicId");
        for (JsonNode application : data.path("applications")) {
          if (publicId == null || publicId.equals(application.path("publicId").asText())) {
            applications.addObject().put("id", application.path("id").asText())
                .put("publicId", application.path("publicId").asText());
          }
        }
        sendJson(exchange, MAPPER.createObjectNode().set("applications", applications));
      } else if (method.equals("GET") && (matcher = REPORTS.matcher(path)).matches()) {
        JsonNode application = application("id", matcher.group(1));
        ArrayNode reports = MAPPER.createArrayNode();
        for (JsonNode report : application.path("reports")) {
          reports.addObject().put("stage", report.path("stage").asText()).put("reportDataUrl",
              "api/v2/applications/" + application.path("publicId").asText() + "/reports/"
                  + report.path("reportId").asText() + "/raw");
        }
        sendJson(exchange, application.isMissingNode() ? null : reports);
      } else if (method.equals("GET") && (matcher = RAW_REPORT.matcher(path)).matches()) {
        JsonNode application = report(application("publicId", matcher.group(1)), matcher.group(2));
        ArrayNode components = MAPPER.createArrayNode();
        for (JsonNode component : components(application)) {
          components.addObject().put("hash", component.path("hash").asText())
              .put("packageUrl", component.path("packageUrl").asText())
              .setAll(Map.of("componentIdentifier", component.path("componentIdentifier"),
                  "securityData", securityData(component)));
        }
        sendJson(exchange, application.isMissingNode() ? null : MAPPER.createObjectNode().set("components", components));
      } else if (method.equals("POST") && path.equals("/api/v2/components/details")) {
        ArrayNode componentDetails = MAPPER.createArrayNode();
        for (JsonNode posted : MAPPER.readTree(exchange.getRequestBody()).path("components")) {
          for (JsonNode component : data.path("components")) {
            if (posted.path("hash").asText().startsWith(component.path("hash").asText())) {
              ObjectNode detail = componentDetails.addObject();
              detail.putObject("component").put("hash", component.path("hash").asText())
                  .put("packageUrl", component.path("packageUrl").asText())
                  .put("displayName", component.path("displayName").asText())
                  .set("componentIdentifier", component.path("componentIdentifier"));
              detail.set("securityData", securityData(component));
            }
          }
        }
        sendJson(exchange, MAPPER.createObjectNode().set("componentDetails", componentDetails));
      } else if (method.equals("GET") && (matcher = VULNERABILITY.matcher(path)).matches()) {
        JsonNode vulnerability = find(data.path("vulnerabilities"), "reference", matcher.group(1));
        sendJson(exchange, vulnerability.isMissingNode() ? null
            : MAPPER.createObjectNode().set("rootCauses", vulnerability.path("rootCauses")));
      } else if (method.equals("GET") && (matcher = SIGNATURES.matcher(path)).matches()) {
        JsonNode application = report(application("id", matcher.group(1)), matcher.group(2));
        ArrayNode components = MAPPER.createArrayNode();
        for (JsonNode component : components(application)) {
          ArrayNode signatures = MAPPER.createArrayNode();
          component.path("signatures").forEach(signature ->
              signatures.addObject().putObject("functionSignature").set("functionDescriptor", signature));
          components.addObject().put("hash", component.path("hash").asText()).set("signatures", signatures);
        }
        sendJson(exchange, application.isMissingNode() ? null : MAPPER.createObjectNode().set("components", components));
      } else if ((matcher = LABEL.matcher(path)).matches() && !application("id", matcher.group(3)).isMissingNode()) {
        String hash = matcher.group(1);
        String label = matcher.group(2);
        String applicationId = matcher.group(3);
        if (method.equals("POST") && !assignLabel(applicationId, hash, label)) {
          send(exchange, 400, String.format("The label '%s' is already applied to the component %s", label, hash));
          return;
        }
        Set<String> assigned = labels.get(applicationId + "/" + hash);
        if (method.equals("DELETE") && assigned != null && assigned.remove(label)) {
          change("label '" + label + "' removed from component " + hash + " in application " + applicationId);
        }
        send(exchange, 204, null);
      } else if (method.equals("POST") && (matcher = EVALUATION.matcher(path)).matches()) {
        JsonNode application = application("id", matcher.group(1));
        List<String> hashes = new ArrayList<>();
        MAPPER.readTree(exchange.getRequestBody()).path("components").forEach(c -> hashes.add(c.path("hash").asText()));
        if (application.isMissingNode()) {
          send(exchange, 404, null);
          return;
        }
        // This stub only records the evaluation and answers with a new result ID. It evaluates no
        // policy, and no handler here serves the returned resultsUrl, so a GET on it gets 404. The
        // real IQ server serves the evaluation's results at that URL.
        String resultId = UUID.randomUUID().toString().replace("-", "");
        change("evaluation " + resultId + " of components " + hashes + " in application " + matcher.group(1));
        sendJson(exchange, MAPPER.createObjectNode().put("resultId", resultId)
            .put("submittedDate", OffsetDateTime.now().toString())
            .put("applicationId", application.path("publicId").asText())
            .put("resultsUrl", "api/v2/evaluation/applications/" + matcher.group(1) + "/results/" + resultId));
      } else {
        send(exchange, 404, null);
      }
    } catch (Exception e) {
      send(exchange, 500, e.toString());
    }
  }

  private JsonNode application(String field, String value) {
    return find(data.path("applications"), field, value);
  }

  /** The application when it has the report, else a missing node. */
  private static JsonNode report(JsonNode application, String reportId) {
    return find(application.path("reports"), "reportId", reportId).isMissingNode()
        ? MAPPER.missingNode() : application;
  }

  private List<JsonNode> components(JsonNode application) {
    List<JsonNode> components = new ArrayList<>();
    application.path("componentHashes").forEach(hash ->
        components.add(find(data.path("components"), "hash", hash.asText())));
    components.removeIf(JsonNode::isMissingNode);
    return components;
  }

  private static JsonNode find(JsonNode array, String field, String value) {
    for (JsonNode element : array) {
      if (value.equals(element.path(field).asText())) {
        return element;
      }
    }
    return MAPPER.missingNode();
  }

  private static JsonNode securityData(JsonNode component) {
    ObjectNode securityData = MAPPER.createObjectNode();
    ArrayNode securityIssues = securityData.putArray("securityIssues");
    component.path("securityIssues").forEach(reference -> securityIssues.addObject().set("reference", reference));
    return securityData;
  }

  private static String queryParameter(HttpExchange exchange, String name) {
    String query = exchange.getRequestURI().getRawQuery();
    for (String parameter : query == null ? new String[0] : query.split("&")) {
      if (parameter.startsWith(name + "=")) {
        return URLDecoder.decode(parameter.substring(name.length() + 1), StandardCharsets.UTF_8);
      }
    }
    return null;
  }

  /** 404 for a null answer. */
  private static void sendJson(HttpExchange exchange, JsonNode answer) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    send(exchange, answer == null ? 404 : 200, answer == null ? null : answer.toString());
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
