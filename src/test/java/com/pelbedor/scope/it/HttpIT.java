/*
 * Checks, from a single run of HttpCalls under JUnitCore with the agent, that HTTP calls made by
 * tests produce correctly linked spans. runHttpCalls makes that run once, and every test reads it
 * through the static run field, so the tests only query spans and never start processes. span
 * picks one span by operation, span.kind and URL suffix. assertChain walks the expected parent
 * links from the test span through the client span and Tomcat's valve span down to the servlet
 * span.
 */
package com.pelbedor.scope.it;

import static com.pelbedor.scope.it.AgentRun.events;
import static com.pelbedor.scope.it.AgentRun.tags;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpIT {

    /**
     * Set once by runHttpCalls before any test runs; the tests only read it.
     */
    private static AgentRun run;

    @BeforeAll
    static void runHttpCalls() throws Exception {
        run = AgentRun.run("org.junit.runner.JUnitCore", "com.pelbedor.scope.it.test.HttpCalls");
    }

    private static Map<String, Object> span(String operation, String kind, String url) {
        // Matches on the end of http.url because the base URL holds the port that Tomcat picked at
        // start.
        return run.span(operation, tags -> kind.equals(tags.get("span.kind")) && ((String) tags.get("http.url")).endsWith(url));
    }

    /** The client span of a test, the valve span of its request and the servlet span below it. */
    private static void assertChain(String test, String url) {
        Map<String, Object> client = span("HTTP GET", "client", url);
        Map<String, Object> valve = span("Tomcat:Catalina GET", "server", url);
        Map<String, Object> servlet = span("HTTP GET", "server", url);
        // Each link is checked by comparing a parent_span_id with the span_id one level up, in the
        // order test, client, valve, servlet.
        assertEquals(run.span(test).get("span_id"), client.get("parent_span_id"));
        assertEquals(client.get("span_id"), valve.get("parent_span_id"));
        assertEquals(valve.get("span_id"), servlet.get("parent_span_id"));
        // A shared trace id shows the context crossed the HTTP hop, and the printed line shows the
        // servlet read that id from the ot-tracer-traceid header.
        assertEquals(client.get("trace_id"), servlet.get("trace_id"));
        assertTrue(run.output.contains("server saw trace " + client.get("trace_id")), run.output);
        for (Map<String, Object> span : new Map[]{client, valve, servlet}) {
            assertEquals(200, tags(span).get("http.status_code"));
            assertEquals("GET", tags(span).get("http.method"));
        }
        // Only the servlet span is checked for the error flag and the peer address.
        assertEquals(false, tags(servlet).get("error"));
        assertEquals("127.0.0.1", tags(servlet).get("peer.ipv4"));
    }

    @Test
    void urlConnectionCallsAreTracedToTheServlet() {
        assertChain("urlConnection", "/hello?url");
    }

    @Test
    void urlConnectionCallsInARowAreSiblingsAndLeaveNoSpanActive() {
        Object test = run.span("twoUrlConnections").get("span_id");
        assertEquals(test, span("HTTP GET", "client", "/hello?one").get("parent_span_id"));
        assertEquals(test, span("HTTP GET", "client", "/hello?two").get("parent_span_id"));
        // HttpCalls prints the active span after all its tests, so null means no client span was
        // left active.
        assertTrue(run.output.contains("active after tests: null"), run.output);
    }

    @Test
    void okHttpCallsAreTracedToTheServletButNotTheAgentsOwn() {
        assertChain("okHttp", "/hello?ok");
        // No span may carry an /ingest URL.
        assertFalse(run.spans.stream().anyMatch(span -> String.valueOf(tags(span).get("http.url")).contains("/ingest")));
        // Exactly one client span for /hello?derived: a client made with newBuilder() from a
        // traced client must be traced once, neither zero times nor twice.
        assertEquals(1, run.spans.stream().filter(span -> String.valueOf(tags(span).get("http.url")).endsWith("/hello?derived")
                && "client".equals(tags(span).get("span.kind"))).count(), "a client built from another's builder");
    }

    @Test
    void responsesWrappedByTheApplicationAreTracedAndAnswered() {
        // The wrapping filter must not break the request: the JUnit test itself passed, and the
        // servlet span still sits under the valve span.
        assertEquals("PASS", tags(run.span("wrappedResponse")).get("test.status"));
        Map<String, Object> servlet = span("HTTP GET", "server", "/wrapped");
        assertEquals(span("Tomcat:Catalina GET", "server", "/wrapped").get("span_id"), servlet.get("parent_span_id"));
    }

    @Test
    void requestsOnOneWorkerThreadWithoutTraceHeadersAreRoots() {
        // Both requests were made in @BeforeClass, outside any span and without trace headers, on
        // Tomcat's single worker thread. A parent of 0 for the second shows that no context
        // carried over from the first.
        assertEquals("0", span("Tomcat:Catalina GET", "server", "/hello?first").get("parent_span_id"));
        assertEquals("0", span("Tomcat:Catalina GET", "server", "/hello?second").get("parent_span_id"));
    }

    @Test
    void failuresMarkTheSpansAsErrors() {
        Map<String, Object> refused = span("HTTP GET", "client", "/down");
        assertEquals(true, tags(refused).get("error"));
        // The refused connection records java.net.ConnectException as error.kind in its first
        // event.
        assertEquals("java.net.ConnectException", events(refused).get(0).get("error.kind"));

        Map<String, Object> thrown = span("HTTP GET", "server", "/fail");
        assertEquals(500, tags(thrown).get("http.status_code"));
        assertEquals(true, tags(thrown).get("error"));
        assertEquals("server boom", events(thrown).get(0).get("message"));
        // The source is the throw in AppServlet.doGet.
        assertEquals("com/pelbedor/scope/it/test/HttpCalls.java:42", events(thrown).get(0).get("source"));

        // A 404 sent with sendError, with no exception, still marks both the servlet span and the
        // valve span as errors.
        assertEquals(404, tags(span("HTTP GET", "server", "/missing")).get("http.status_code"));
        assertEquals(true, tags(span("HTTP GET", "server", "/missing")).get("error"));
        assertEquals(true, tags(span("Tomcat:Catalina GET", "server", "/missing")).get("error"));
    }
}
