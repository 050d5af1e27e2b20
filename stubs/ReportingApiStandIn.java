/*
 * Stand-in for the reporting API, which is outside this project. It is not the real service: it
 * keeps what the agent sends in memory so that a run can be checked on this machine.
 *
 * Start: java -cp <agent jar> stubs/ReportingApiStandIn.java <port>   (listens on 127.0.0.1)
 *   POST /ingest             MessagePack ScopeData; needs a non-empty X-Api-Key, else 401.
 *   GET  /reports/<agentId>  the spans received for that agent as JSON, 404 for an unknown agent.
 */

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.msgpack.jackson.dataformat.MessagePackFactory;

public class ReportingApiStandIn {

    private static final ObjectMapper MSGPACK = new ObjectMapper(new MessagePackFactory());
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<String, List<Map<String, Object>>> SPANS_BY_AGENT = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ingest", ReportingApiStandIn::ingest);
        server.createContext("/reports/", ReportingApiStandIn::report);
        server.start();
        System.out.println("Reporting API stand-in listening on http://127.0.0.1:" + port);
    }

    @SuppressWarnings("unchecked")
    private static void ingest(HttpExchange exchange) throws IOException {
        String apiKey = exchange.getRequestHeaders().getFirst("X-Api-Key");
        if (apiKey == null || apiKey.isEmpty()) {
            answer(exchange, 401, new byte[0]);
            return;
        }
        Map<String, Object> data = MSGPACK.readValue(exchange.getRequestBody(), Map.class);
        String agentId = (String) ((Map<String, Object>) data.get("metadata")).get("agent.id");
        List<Map<String, Object>> spans = (List<Map<String, Object>>) data.get("spans");
        SPANS_BY_AGENT.computeIfAbsent(agentId, id -> new CopyOnWriteArrayList<>()).addAll(spans);
        for (Map<String, Object> span : spans) {
            Map<String, Object> tags = (Map<String, Object>) span.get("tags");
            System.out.printf("%s kind=%s status=%s error=%s trace=%s span=%s parent=%s%n",
                    span.get("operation"), tags.get("span.kind"), tags.get("test.status"), tags.get("error"),
                    span.get("trace_id"), span.get("span_id"), span.get("parent_span_id"));
        }
        answer(exchange, 200, new byte[0]);
    }

    private static void report(HttpExchange exchange) throws IOException {
        String agentId = exchange.getRequestURI().getPath().substring("/reports/".length());
        List<Map<String, Object>> spans = SPANS_BY_AGENT.get(agentId);
        if (spans == null) {
            answer(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        answer(exchange, 200, JSON.writeValueAsBytes(spans));
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
