/*
 * Static helpers for an agent that talks to an IQ server over HTTP and logs what it finds. The
 * request builders combine a URL and a Base64 "user:password" token from encodedUserPassword with
 * a shared per-request timeout and a JSON content type, and httpClient supplies the client that
 * sends them. Settings are read through config, which prefers an environment variable, then a
 * system property, then a default; both static fields are resolved this way once, when the class
 * initializes. Vulnerability signatures from the IQ API are folded into a
 * class-to-method-to-descriptor lookup map, and the print helpers write requests, responses,
 * errors and findings to standard output with the Authorization value masked.
 */
package com.telralix.runtime.agent;

import com.telralix.relocated.com.fasterxml.jackson.core.JsonGenerator;
import com.telralix.relocated.com.fasterxml.jackson.databind.DeserializationFeature;
import com.telralix.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.relocated.javax.annotation.Nullable;
import com.telralix.runtime.agent.iq.VulnerabilitySignaturesIqApi;
import com.telralix.runtime.agent.pojo.AgentConfig;
import com.telralix.runtime.agent.pojo.IqComponent;
import com.telralix.runtime.agent.pojo.IqComponentDetail;
import com.telralix.runtime.agent.pojo.IqComponentIdentifier;
import com.telralix.runtime.agent.pojo.IqCoordinate;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;

/**
 * Sonatype utils.
 * Provides utility methods.
 */
public class Utils {

    /**
     * Resolved once at class initialization, so later changes to the variable or property have no
     * effect. Boolean.parseBoolean maps anything other than a case-insensitive "true" to false, so
     * a misspelled value quietly turns debug output off.
     */
    private static final boolean DEBUG_MODE = Boolean.parseBoolean(config(
            Constants.DEBUG_MODE_ENV_VAR,
            Constants.DEBUG_MODE_PROPERTY,
            String.valueOf(Constants.DEFAULT_DEBUG_MODE)));

    /**
     * Also fixed at class initialization and applied to every request built by httpRequestBuilder.
     * A non-numeric value makes Long.parseLong throw during static initialization, which surfaces
     * as an ExceptionInInitializerError on first use of the class.
     */
    private static final long HTTP_REQUEST_TIMEOUT_SECONDS = Long.parseLong(config(
            Constants.IQ_REQUEST_TIMEOUT_SECONDS_ENV_VAR,
            Constants.IQ_REQUEST_TIMEOUT_SECONDS_PROPERTY,
            String.valueOf(Constants.DEFAULT_IQ_REQUEST_TIMEOUT_SECONDS)));

    /**
     * The null checks fail fast with NullPointerException before any builder work; the credential
     * must already be Base64-encoded, as encodedUserPassword produces it.
     */
    public static HttpRequest httpGetRequest(String uri, String encodedIqUserPassword) {
        Objects.requireNonNull(uri);
        Objects.requireNonNull(encodedIqUserPassword);
        return httpRequestBuilder(uri, encodedIqUserPassword).GET().build();
    }

    public static HttpRequest httpDeleteRequest(String uri, String encodedIqUserPassword) {
        Objects.requireNonNull(uri);
        Objects.requireNonNull(encodedIqUserPassword);
        return httpRequestBuilder(uri, encodedIqUserPassword).DELETE().build();
    }

    /**
     * Sends an empty body but still carries the Content-Type application/json header that
     * httpRequestBuilder adds to every request.
     */
    public static HttpRequest httpPostRequest(String uri, String encodedIqUserPassword) {
        Objects.requireNonNull(uri);
        Objects.requireNonNull(encodedIqUserPassword);
        return httpRequestBuilder(uri, encodedIqUserPassword).POST(HttpRequest.BodyPublishers.noBody()).build();
    }

    /**
     * The JSON string is sent exactly as given; BodyPublishers.ofString encodes it as UTF-8.
     */
    public static HttpRequest httpPostRequest(String uri, String encodedIqUserPassword, String json) {
        Objects.requireNonNull(uri);
        Objects.requireNonNull(encodedIqUserPassword);
        Objects.requireNonNull(json);
        return httpRequestBuilder(uri, encodedIqUserPassword)
                .POST(HttpRequest.BodyPublishers.ofString(json)).build();
    }

    public static String iqBaseUrl(String iqProtocol, String iqHost, Integer iqPort) {
        Objects.requireNonNull(iqProtocol);
        Objects.requireNonNull(iqHost);
        Objects.requireNonNull(iqPort);
        String iqBaseUrl = iqProtocol + "://" + iqHost;
        if (iqPort != 80) {
            iqBaseUrl += ":" + iqPort;
        }
        iqBaseUrl += Constants.IQ_API_VERSION;
        return iqBaseUrl;
    }

    /**
     * Uses the same host and port rule as iqBaseUrl and differs only in the appended path
     * constant, so a change to port handling has to be made in both.
     */
    public static String iqExperimentalBaseUrl(String iqProtocol, String iqHost, Integer iqPort) {
        Objects.requireNonNull(iqProtocol);
        Objects.requireNonNull(iqHost);
        Objects.requireNonNull(iqPort);
        String iqBaseUrl = iqProtocol + "://" + iqHost;
        if (iqPort != 80) {
            iqBaseUrl += ":" + iqPort;
        }
        iqBaseUrl += Constants.IQ_API_EXPERIMENTAL;
        return iqBaseUrl;
    }

    /**
     * Every public request builder passes through here, so each request gets the same timeout,
     * JSON content type and Basic auth header. URI.create throws IllegalArgumentException if the
     * string is not a valid URI.
     */
    private static HttpRequest.Builder httpRequestBuilder(String uri, String encodedIqUserPassword) {
        return HttpRequest.newBuilder()
                .uri(URI.create(uri))
                .timeout(Duration.ofSeconds(HTTP_REQUEST_TIMEOUT_SECONDS))
                .header("Content-Type", "application/json")
                .header("Authorization", "Basic " + encodedIqUserPassword);
    }

    /**
     * Checks for a configuration setting named {@code envVar} in OS environment variable or a system property named {@code property}.
     * Returns {@code defaultValue} if not found.
     */
    public static String config(String envVar, String property, @Nullable String defaultValue) {
        Objects.requireNonNull(envVar);
        Objects.requireNonNull(property);
        // A blank environment variable counts as unset and falls through to the system property; a
        // blank property likewise falls through to the default. For example, env "" and property
        // "true" gives "true". The default may be null, so callers can receive null.
        String config = System.getenv(envVar);
        if (config == null || config.isBlank()) {
            config = System.getProperty(property);
        }
        return config != null && !config.isBlank() ? config : defaultValue;
    }

    public static boolean isJar(File file) {
        Objects.requireNonNull(file);
        // Only the file name is examined, never the file's contents or whether it exists.
        return isJarFileName(file.getName());
    }

    public static boolean isJarFileName(String fileName) {
        Objects.requireNonNull(fileName);
        // String.endsWith is case-sensitive, so the suffix has to match JAR_EXT exactly as it is
        // written.
        return fileName.endsWith(Constants.JAR_EXT);
    }

    public static boolean isSupportedNonJavaFormat(File file) {
        Objects.requireNonNull(file);
        return isSupportedNonJavaFormat(file.getName());
    }

    public static boolean isSupportedNonJavaFormat(String fileName) {
        Objects.requireNonNull(fileName);
        // A plain case-sensitive suffix test. ".cljs" and ".cljc" need their own checks because a
        // name ending in either does not end in ".clj".
        return fileName.endsWith(".js")    // Javascript
               || fileName.endsWith(".py") // Python
               || fileName.endsWith(".rb") // Ruby
               || fileName.endsWith(".rs") // Rust
               || fileName.endsWith(".php") // PHP
               || fileName.endsWith(".clj") // Clojure
               || fileName.endsWith(".cljs") // ClojureScript
               || fileName.endsWith(".cljc") // Clojure Crossplatform
               || fileName.endsWith(".cs") // .Net
                ;
    }

    public static String encodedUserPassword(AgentConfig agentConfig) {
        Objects.requireNonNull(agentConfig);
        // Null user or password values become the literal text "null" through string
        // concatenation. Example: user "admin" and password "pw" give "admin:pw", which encodes to
        // "YWRtaW46cHc=".
        final String iqUserPassword = agentConfig.getIqUser() + ":" + agentConfig.getIqPassword();
        return Base64.getEncoder().encodeToString(iqUserPassword.getBytes(StandardCharsets.UTF_8));
    }

    public static ObjectMapper objectMapper() {
        // Builds a new mapper on every call. Unknown JSON properties are skipped during reading,
        // so extra fields in server responses do not make deserialization fail.
        return new ObjectMapper()
                .configure(JsonGenerator.Feature.IGNORE_UNKNOWN, true)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Unlike the request timeout, the connect timeout is read on each call, so clients built later
     * pick up changes to the variable or property. A non-numeric value throws
     * NumberFormatException here.
     */
    public static HttpClient httpClient() {
        final String connectionTimeout = Utils.config(
                Constants.IQ_CONNECTION_TIMEOUT_SECONDS_ENV_VAR,
                Constants.IQ_CONNECTION_TIMEOUT_SECONDS_PROPERTY,
                String.valueOf(Constants.DEFAULT_IQ_CONNECTION_TIMEOUT_SECONDS));
        return HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.ALWAYS)
                .connectTimeout(Duration.ofSeconds(Long.parseLong(connectionTimeout)))
                .build();
    }

    /**
     * Takes the last path segment before the last "/raw" occurrence. Example:
     * ".../report/app/abc123/raw" is cut to ".../report/app/abc123", and "abc123" is returned. The
     * match can sit mid-string, so ".../abc123/raw/x" also yields "abc123". If "/raw" is absent,
     * the method logs and returns null.
     */
    public static String reportId(final String reportDataUrl) {
        Objects.requireNonNull(reportDataUrl);
        String removeRaw = reportDataUrl;
        final int lastIndexOfRaw = reportDataUrl.lastIndexOf("/raw");
        if (lastIndexOfRaw < 0) {
            Utils.print("!!! The reportDataUrl is not of expected format: " + reportDataUrl);
            return null;
        } else if (lastIndexOfRaw > 0) {
            removeRaw = reportDataUrl.substring(0, lastIndexOfRaw);
        }
        final int lastIndexOfSlash = removeRaw.lastIndexOf("/");
        if (removeRaw.length() <= lastIndexOfSlash) {
            Utils.print("!!! The reportDataUrl is not of expected format: " + reportDataUrl);
            return null;
        }
        // With no slash at all, lastIndexOfSlash is -1 and the whole string is returned.
        return removeRaw.substring(lastIndexOfSlash + 1);
    }

    /**
     * Builds a map where classname is the key and the value is another map.
     * The second map's key is the method name, and the value is a set of method descriptors.
     * Note that each signature contains a class but not a package so there is a possibility for collisions.
     */
    public static Map<String, Map<String, Set<String>>> methodDescriptorsByNameByClassNameMap(final VulnerabilitySignaturesIqApi.ComponentWithSignaturesList componentWithSignaturesList) {
        // A ConcurrentHashMap is returned even for null input or null components, in which case it
        // is simply empty.
        final Map<String, Map<String, Set<String>>> methodDescriptorByNameByClassNameMap = new ConcurrentHashMap<>();
        if (componentWithSignaturesList != null) {
            final List<VulnerabilitySignaturesIqApi.ComponentWithSignatures> components = componentWithSignaturesList.getComponents();
            if (components != null) {
                // For each component with list of signatures
                components.forEach(componentWithSignatures -> {
                    // Get the list of signatures for the component
                    final List<VulnerabilitySignaturesIqApi.Signature> signatures = componentWithSignatures.getSignatures();
                    if (signatures != null) {
                        // For each signature
                        signatures.forEach(signature -> {
                            final VulnerabilitySignaturesIqApi.FunctionSignature functionSignature = signature.getFunctionSignature();
                            if (functionSignature != null) {
                                String functionDescriptor = functionSignature.getFunctionDescriptor();
                                if (functionDescriptor != null) {
                                    functionDescriptor = functionDescriptor.trim();
                                    // Splits on the first dot and the first "(":
                                    // "Foo.bar(Ljava/lang/String;)V" gives class "Foo", method
                                    // "bar" and descriptor "(Ljava/lang/String;)V". Entries with
                                    // no dot or no bracket are skipped. The dot must come before
                                    // the bracket, or the method-name substring throws
                                    // StringIndexOutOfBoundsException.
                                    final int indexOfDot = functionDescriptor.indexOf(".");
                                    final int indexOfBracket = functionDescriptor.indexOf("(");
                                    if (indexOfDot > -1 && indexOfBracket > -1) {
                                        final String className = functionDescriptor.substring(0, indexOfDot);
                                        final String methodName = functionDescriptor.substring(indexOfDot + 1, indexOfBracket);
                                        final String descriptor = functionDescriptor.substring(indexOfBracket);
                                        populateMethodDescriptorsByNameByClassNameMap(
                                                methodDescriptorByNameByClassNameMap,
                                                className,
                                                methodName,
                                                descriptor);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
        return methodDescriptorByNameByClassNameMap;
    }

    /**
     * Creates the inner map and descriptor set only when first needed. TreeSet keeps descriptors
     * sorted and stores each one once, so a signature listed by several components collapses to a
     * single entry.
     */
    static void populateMethodDescriptorsByNameByClassNameMap(
            Map<String, Map<String, Set<String>>> methodDescriptorByNameByClassNameMap,
            String className,
            String methodName,
            String descriptor) {
        // Try to get the map of descriptors by method name for the class name
        Map<String, Set<String>> methodDescriptorsByNameMap = methodDescriptorByNameByClassNameMap.get(className);
        // A new class gets both its method map and its first descriptor set here, so no empty
        // inner map is ever stored.
        if (methodDescriptorsByNameMap == null) {
            // Create a new set of descriptors because there wasn't one already present for the class name
            final Set<String> descriptors = new TreeSet<>();
            descriptors.add(descriptor);
            methodDescriptorsByNameMap = new ConcurrentHashMap<>();
            methodDescriptorsByNameMap.put(methodName, descriptors);
            methodDescriptorByNameByClassNameMap.put(className, methodDescriptorsByNameMap);
        } else {
            // Try to get the set of descriptors for the method name
            Set<String> methodDescriptors = methodDescriptorsByNameMap.get(methodName);
            if (methodDescriptors == null) {
                // Create a new set of descriptors because there wasn't one already present for the method name
                methodDescriptors = new TreeSet<>();
                methodDescriptors.add(descriptor);
                methodDescriptorsByNameMap.put(methodName, methodDescriptors);
            } else {
                methodDescriptors.add(descriptor);
            }
        }
    }

    /**
     * Prints only when DEBUG_MODE was true at class initialization.
     */
    public static void printDebugHttpResponse(@Nullable HttpResponse<String> httpResponse) {
        if (DEBUG_MODE) {
            printHttpResponse(httpResponse);
        }
    }

    public static void printHttpResponse(@Nullable HttpResponse<String> httpResponse) {
        // A null response is logged as a fixed message, whereas printHttpRequest returns silently
        // on null.
        if (httpResponse == null) {
            print("Got null http response");
            return;
        }
        String log = "HttpResponse: [URI=" + httpResponse.uri();
        log += ", StatusCode=" + httpResponse.statusCode();
        String body = httpResponse.body();
        if (body != null) {
            log += ", Body=" + body;
        }
        // Headers follow the body inside the same bracket, and entries are appended back to back
        // with no separator, e.g. "Headers=content-type=[application/json]date=[...]".
        String headerLog = httpHeadersLog(httpResponse.headers());
        log += headerLog + "]";
        print(log);
    }

    public static void printDebugHttpRequest(@Nullable HttpRequest httpRequest, @Nullable String requestBody) {
        if (DEBUG_MODE) {
            printHttpRequest(httpRequest, requestBody);
        }
    }

    public static void printHttpRequest(@Nullable HttpRequest httpRequest, @Nullable String requestBody) {
        if (httpRequest == null) {
            return;
        }
        String log = "HttpRequest: [URI=" + httpRequest.uri();
        log += ", Method=" + httpRequest.method();
        Optional<Duration> optionalTimeout = httpRequest.timeout();
        // Requests built by httpRequestBuilder always carry a timeout; requests built elsewhere
        // may not, and then it is left out of the log.
        if (optionalTimeout.isPresent()) {
            log += ", Timeout=" + optionalTimeout.get();
        }
        if (requestBody != null) {
            log += ", Body=" + requestBody;
        }
        String headerLog = httpHeadersLog(httpRequest.headers());
        log += headerLog + "]";
        print(log);
    }

    public static void printDebug(String message) {
        if (DEBUG_MODE) {
            print(message);
        }
    }

    private static String httpHeadersLog(HttpHeaders headers) {
        final StringBuilder headerLog = new StringBuilder(", Headers=");
        if (headers != null) {
            headers.map().forEach((name, values) -> {
                // Matches the exact spelling that httpRequestBuilder sets and prints asterisks
                // instead of the value, so the Base64 credential is not written to output.
                if (name.equals("Authorization")) {
                    headerLog.append("Authorization").append("=********");
                } else {
                    headerLog.append(name).append("=").append(values);
                }
            });
        }
        return headerLog.toString();
    }

    /**
     * The throwable must be non-null. Its full stack trace, including causes, follows the message
     * and ": " in a single print call.
     */
    public static void printError(String message, Throwable throwable) {
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        Utils.print(message + ": " + stringWriter.toString());
    }

    /**
     * iqComponentDetail and its component must be non-null. Every field except the hash is
     * prefixed with ", ", so a missing hash opens the details with ", PackageURL=", and a missing
     * format opens the component with "{, groupId=".
     */
    public static void printVulnerableNonJavaComponentLoaded(String componentName, IqComponentDetail iqComponentDetail) {
        Utils.print("** Vulnerable non-java component " + componentName + " detected");
        IqComponent component = iqComponentDetail.getComponent();
        String details = "Details: [";
        String hash = component.getHash();
        if (hash != null) {
            details += "Hash=" + hash;
        }
        String packageUrl = component.getPackageUrl();
        if (packageUrl != null) {
            details += ", PackageURL=" + packageUrl;
        }
        IqComponentIdentifier componentIdentifier = component.getComponentIdentifier();
        // The "Component={...}" block is added only when an identifier exists; the coordinate
        // fields inside it are each optional.
        if (componentIdentifier != null) {
            String componentString = ", Component={";
            String format = componentIdentifier.getFormat();
            if (format != null) {
                componentString += "format=" + format;
            }
            IqCoordinate coordinate = componentIdentifier.getCoordinates();
            if (coordinate != null) {
                String groupId = coordinate.getGroupId();
                if (groupId != null) {
                    componentString += ", groupId=" + groupId;
                }
                String artifactId = coordinate.getArtifactId();
                if (artifactId != null) {
                    componentString += ", artifactId=" + artifactId;
                }
                String version = coordinate.getVersion();
                if (version != null) {
                    componentString += ", version=" + version;
                }
                String classifier = coordinate.getClassifier();
                if (classifier != null) {
                    componentString += ", classifier=" + classifier;
                }
                String extension = coordinate.getExtension();
                if (extension != null) {
                    componentString += ", extension=" + extension;
                }
            }
            componentString += "}";
            details += componentString;
        }
        details += "]";
        Utils.print("       " + details);

    }

    /**
     * Emitted only in debug mode, through printDebug.
     */
    public static void printAlreadyProcessed(String label, String componentHash, String cachedVulnerableClass, String className) {
        printDebug("!!! Component " + componentHash + " already processed in this iteration for class " + cachedVulnerableClass + " for label " + label + ". Skipping: " + className);
    }

    /**
     * Prints a message to console with a {@code Sonatype Runtime Agent} prefix and the current time.
     */
    public static void print(String message) {
        // LocalDateTime.now() uses the default time zone and prints no offset, so timestamps from
        // machines in different zones cannot be compared directly.
        System.out.println("Sonatype Runtime Agent - [" + LocalDateTime.now() + "]: " + message);
    }

    /**
     * Each thread is a daemon, so it does not keep the JVM alive. All threads share
     * Constants.THREAD_NAME. Uncaught exceptions go to printError instead of the default handler;
     * because the message already ends in ": ", the output shows a doubled separator.
     */
    public static ThreadFactory threadFactory() {
        return r -> {
            final Thread thread = new Thread(r);
            thread.setDaemon(true);
            thread.setName(Constants.THREAD_NAME);
            thread.setUncaughtExceptionHandler((t, e) -> Utils.printError("Error in runtime agent [" + t + "]: ", e));
            return thread;
        };
    }
}
