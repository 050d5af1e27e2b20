package com.pelbedor.scope.it;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Runs a fixture in a child JVM started with -javaagent and the built agent jar, its settings
 * pointing at the reporting API stand-in of stubs/ on 127.0.0.1, and reads back what arrived.
 */
public final class AgentRun {

    /** Below this root, the fixtures in it/test/ are test sources and those in it/app/ main sources. */
    public static final String SOURCE_ROOT = new File("src/test/java").getAbsolutePath();
    public static final String AGENT_JAR = System.getProperty("agent.jar");
    public static final String JACOCO_AGENT = Arrays.stream(System.getProperty("fixture.classpath").split(File.pathSeparator))
            .filter(entry -> entry.contains("org.jacoco.agent")).findFirst().get();
    private static final Pattern REPORT_LINK = Pattern.compile("http://\\S+/reports/(\\S+)");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static String endpoint;

    public final String output;
    public final String agentId;
    public final List<Map<String, Object>> spans;

    private AgentRun(String output) throws Exception {
        this.output = output;
        Matcher link = REPORT_LINK.matcher(output);
        this.agentId = link.find() ? link.group(1) : null;
        this.spans = agentId == null ? null : report(agentId);
    }

    /** The stand-in, started once for every test of this JVM. */
    public static synchronized String endpoint() throws Exception {
        if (endpoint == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = socket.getLocalPort();
            }
            Process standIn = new ProcessBuilder(java(), "-cp", AGENT_JAR, "stubs/ReportingApiStandIn.java", String.valueOf(port))
                    .redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
            endpoint = "http://127.0.0.1:" + port;
            for (int tries = 0; report("none") == null; tries++) {
                if (tries > 100) throw new IllegalStateException("The API stand-in did not start");
                Thread.sleep(200);
            }
        }
        return endpoint;
    }

    /** The spans the stand-in holds for an agent id, an empty list for an unknown one. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> report(String agentId) throws Exception {
        try {
            return JSON.readValue(new URL(endpoint + "/reports/" + agentId), List.class);
        } catch (FileNotFoundException unknownAgent) {
            return new ArrayList<>();
        } catch (java.net.ConnectException notYetListening) {
            return null;
        }
    }

    /** Starts java [-javaagent:<agent jar>] -cp <fixtures> with the given JVM options, main class and arguments. */
    public static Process start(Map<String, String> env, boolean withAgent, String... command) throws Exception {
        List<String> line = new ArrayList<>(Arrays.asList(java(), "-cp", classpath()));
        if (withAgent) line.add(1, "-javaagent:" + AGENT_JAR);
        line.addAll(Arrays.asList(command));
        ProcessBuilder builder = new ProcessBuilder(line).redirectErrorStream(true);
        Map<String, String> settings = new HashMap<>();
        settings.put("SCOPE_API_ENDPOINT", endpoint());
        settings.put("SCOPE_APIKEY", "test-key");
        settings.put("SCOPE_SOURCE_ROOT", SOURCE_ROOT);
        settings.putAll(env);
        settings.forEach((key, value) -> {
            if (value == null) builder.environment().remove(key);
            else builder.environment().put(key, value);
        });
        return builder.start();
    }

    public static AgentRun run(Map<String, String> env, String... command) throws Exception {
        return finish(start(env, true, command));
    }

    /** Waits for the child's end and reads what its run reported. */
    public static AgentRun finish(Process process) throws Exception {
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return new AgentRun(output);
    }

    public static AgentRun run(String... command) throws Exception {
        return run(new HashMap<>(), command);
    }

    /** The fixtures' classpath; the JaCoCo runtime is there only when a run attaches it. */
    private static String classpath() {
        return Arrays.stream(System.getProperty("fixture.classpath").split(File.pathSeparator))
                .filter(entry -> !entry.equals(JACOCO_AGENT)).collect(Collectors.joining(File.pathSeparator));
    }

    private static String java() {
        return System.getProperty("java.home") + "/bin/java";
    }

    public Map<String, Object> span(String operation) {
        return span(operation, span -> true);
    }

    /** The span of that operation whose tags match. */
    public Map<String, Object> span(String operation, Predicate<Map<String, Object>> tags) {
        return spans.stream().filter(span -> operation.equals(span.get("operation")) && tags.test(tags(span))).findFirst()
                .orElseThrow(() -> new AssertionError("No span " + operation + " in " + spans + "\n" + output));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> tags(Map<String, Object> span) {
        return (Map<String, Object>) span.get("tags");
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> events(Map<String, Object> span) {
        return ((List<Map<String, Object>>) span.get("logs")).stream()
                .map(log -> (Map<String, Object>) log.get("fields")).collect(Collectors.toList());
    }
}
