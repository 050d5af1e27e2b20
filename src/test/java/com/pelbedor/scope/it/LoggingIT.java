/*
 * Runs the Logging fixture and checks that each SLF4J call in its logs test becomes a log event on
 * that test's span. Each expected row holds the message, the level, the marker (null means any
 * marker) and the line of the call in Logging.java.
 */
package com.pelbedor.scope.it;

import static com.pelbedor.scope.it.AgentRun.events;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LoggingIT {

    @Test
    void logCallsInASpanBecomeEvents() throws Exception {
        AgentRun run = AgentRun.run("org.junit.runner.JUnitCore", "com.pelbedor.scope.it.test.Logging");
        List<Map<String, Object>> events = events(run.span("logs"));
        // Messages arrive formatted with their arguments, and levels are renamed, with warn
        // becoming WARNING and trace becoming VERBOSE.
        String[][] expected = {{"x=1", "INFO", null, "22"}, {"warned a b", "WARNING", "AUDIT", "23"},
                {"failed", "ERROR", null, "24"}, {"debugged 1 2 3", "DEBUG", null, "25"}, {"traced", "VERBOSE", null, "26"}};
        for (String[] call : expected) {
            // Events are found by content rather than position, so their order on the span does
            // not matter.
            Map<String, Object> event = events.stream()
                    .filter(candidate -> call[0].equals(candidate.get("message")) && call[1].equals(candidate.get("log.level"))
                            && (call[2] == null || call[2].equals(candidate.get("log.marker"))))
                    .findFirst().orElseThrow(() -> new AssertionError(call[0] + " not in " + events));
            assertEquals("log", event.get("event"));
            assertEquals("com.pelbedor.scope.it.test.Logging", event.get("log.logger"));
            assertEquals("com.pelbedor.scope.it.test.Logging", event.get("log.module"));
            assertEquals("com/pelbedor/scope/it/test/Logging.java:" + call[3], event.get("source"));
        }
        // Neither the ScopeLogger call nor the @BeforeClass call outside any span may become an
        // event on any span.
        assertFalse(run.spans.stream().flatMap(span -> events(span).stream())
                .anyMatch(event -> "own".equals(event.get("message")) || "outside".equals(event.get("message"))));
    }
}
