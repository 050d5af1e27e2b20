/*
 * Checks the tracer through TracerFixture. With no arguments, the fixture makes spans with the
 * OpenTracing API on the global tracer, and they are reported to the API. With a sender name and
 * an endpoint, it builds a tracer of its own, including against an unreachable endpoint and one
 * that refuses the spans.
 */
package com.pelbedor.scope.it;

import static com.pelbedor.scope.it.AgentRun.events;
import static com.pelbedor.scope.it.AgentRun.tags;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TracerIT {

    private static final String FIXTURE = "com.pelbedor.scope.it.test.TracerFixture";

    @Test
    void spansReachTheApiInBatchesWithTheirEvents() throws Exception {
        // A short flush interval, so spans can be reported before the fixture ends its sleep and
        // reads its own report.
        AgentRun run = AgentRun.run(Collections.singletonMap("SCOPE_REPORTER_FLUSH_INTERVAL", "200"), FIXTURE);
        Map<String, Object> parent = run.span("parent");
        Map<String, Object> child = run.span("child");
        Map<String, Object> root = run.span("root");
        assertEquals(parent.get("trace_id"), child.get("trace_id"));
        assertEquals(parent.get("span_id"), child.get("parent_span_id"));
        // Baggage set on the parent is carried by the child, which started while the parent was
        // active.
        assertEquals(Collections.singletonMap("user", "ana"), child.get("baggage"));
        assertNotEquals(parent.get("trace_id"), root.get("trace_id"));
        // root ignored the active span, so it begins a new trace with parent id "0".
        assertEquals("0", root.get("parent_span_id"));
        assertEquals(2, tags(child).get("count"));
        assertEquals(true, tags(child).get("on"));
        // start is a UTC timestamp in ISO-8601 form.
        assertTrue(((String) child.get("start")).matches("\\d{4}-\\d\\d-\\d\\dT.*Z"), (String) child.get("start"));
        assertTrue(((Number) parent.get("duration")).longValue() > 0);

        List<Map<String, Object>> events = events(child);
        // Events keep the order of the child's log calls: the error, then the log, then the custom
        // event.
        Map<String, Object> error = events.get(0);
        assertEquals("java.lang.IllegalStateException", error.get("error.kind"));
        assertEquals("bad", ((Map<?, ?>) error.get("error.object")).get("message"));
        // The exception's cause is serialized nested under exception.cause.
        assertEquals("root", ((Map<?, ?>) ((Map<?, ?>) error.get("exception")).get("cause")).get("message"));
        assertEquals("INFO", events.get(1).get("log.level"));
        assertEquals("custom", events.get(2).get("event"));
        assertTrue(run.output.contains("sent before exit: true"), run.output);
    }

    @Test
    void otherSendersAndFailingSendsLetTheProgramGoOn() throws Exception {
        // With the simple logger at debug, the LoggingSender's span JSON must appear in the
        // output.
        AgentRun logging = AgentRun.run("-Dorg.slf4j.simpleLogger.defaultLogLevel=debug", FIXTURE, "logging");
        assertTrue(logging.output.contains("\"operation\":\"sent-by-logging\""), logging.output);
        AgentRun noop = AgentRun.run(FIXTURE, "noop");
        // The NoopSender sends nothing, so the operation name never appears.
        assertFalse(noop.output.contains("sent-by-noop"), noop.output);

        // A failed send must be reported and must not stop the program: "went on" is printed after
        // tracer.close().
        AgentRun down = AgentRun.run(FIXTURE, "down", "http://127.0.0.1:9");
        assertTrue(down.output.contains("Could not send 1 spans.") && down.output.contains("went on"), down.output);
        // With no third argument, the fixture passes null as the sender builder's second value,
        // and the API does not accept the span.
        AgentRun unauthorized = AgentRun.run(FIXTURE, "unauthorized", AgentRun.endpoint());
        assertTrue(unauthorized.output.contains("The API did not accept 1 spans.") && unauthorized.output.contains("went on"), unauthorized.output);
    }
}
