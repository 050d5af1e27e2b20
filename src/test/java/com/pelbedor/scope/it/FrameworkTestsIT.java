package com.pelbedor.scope.it;

import static com.pelbedor.scope.it.AgentRun.events;
import static com.pelbedor.scope.it.AgentRun.tags;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class FrameworkTestsIT {

    private static final String PACKAGE = "com.pelbedor.scope.it.test.";

    /** Checks one span per test with its status, and the event of a failure or error. */
    private static void assertStatuses(AgentRun run, String framework, String suite) {
        // Each row gives the test name, the expected status, and the expected first event name, or
        // null when no event is checked.
        String[][] expected = {{"passes", "PASS", null}, {"fails", "FAIL", "test_failure"}, {"errs", "ERROR", "error"}, {"skipped", "SKIP", null}};
        for (String[] test : expected) {
            Map<String, Object> span = run.span(test[0]);
            // run.span returns only the first match, so this count catches a test reported more
            // than once.
            assertEquals(1, run.spans.stream().filter(other -> test[0].equals(other.get("operation"))).count(), test[0]);
            assertEquals(test[1], tags(span).get("test.status"), test[0]);
            // For example, "fails" does not match PASS|SKIP, so the error tag must be true;
            // "passes" expects false.
            assertEquals(!test[1].matches("PASS|SKIP"), tags(span).get("error"), test[0]);
            assertEquals(framework, tags(span).get("test.framework"));
            assertEquals(PACKAGE + suite, tags(span).get("test.suite"));
            assertEquals("test", tags(span).get("span.kind"));
            if (test[2] != null) {
                assertEquals(test[2], events(span).get(0).get("event"), test[0]);
            }
        }
    }

    @Test
    void junit4TestsBecomeSpans() throws Exception {
        // JUnitCore runs both classes in one JVM, so the report holds spans of both.
        AgentRun run = AgentRun.run("org.junit.runner.JUnitCore", PACKAGE + "BrokenSetupJUnit4", PACKAGE + "StatusesJUnit4");
        assertStatuses(run, "JUnit4", "StatusesJUnit4");
        // Path relative to SOURCE_ROOT plus ":" and the line, in the form
        // SourceCodeFrame.getLinkPath builds.
        assertEquals("com/pelbedor/scope/it/test/StatusesJUnit4.java:15", tags(run.span("passes")).get("source"));
        assertEquals("com/pelbedor/scope/it/test/StatusesJUnit4.java:25", events(run.span("errs")).get(0).get("source"));
        assertFalse(run.spans.stream().anyMatch(span -> "notInstrumented".equals(span.get("operation"))));
        // Without the JaCoCo agent, the coverage tag is still sent, but its list is empty.
        assertEquals(List.of(), ((Map<?, ?>) tags(run.span("passes")).get("test.coverage")).get("scopeCoverageList"));
    }

    @Test
    void junit4StatusesStayWithTheirClassWhenClassesRunInParallel() throws Exception {
        AgentRun run = AgentRun.run(PACKAGE + "ParallelJUnit4");
        // Both nested classes have a test named same, so the suite tag tells them apart. Their
        // statuses must not swap while the classes run in parallel.
        assertEquals("FAIL", tags(run.span("same", tags -> (PACKAGE + "ParallelJUnit4$First").equals(tags.get("test.suite")))).get("test.status"));
        assertEquals("PASS", tags(run.span("same", tags -> (PACKAGE + "ParallelJUnit4$Second").equals(tags.get("test.suite")))).get("test.status"));
    }

    @Test
    void junit5TestsBecomeOneSpanEachAndLeaveNoActiveSpan() throws Exception {
        AgentRun run = AgentRun.run(PACKAGE + "StatusesJUnit5");
        assertStatuses(run, "JUnit5", "StatusesJUnit5");
        // The fixture prints the active span after its tests; null means none was left open.
        assertTrue(run.output.contains("active after tests: null"), run.output);
    }

    @Test
    void testNGTestsBecomeSpans() throws Exception {
        // -d points TestNG's own report files at target/testng-output.
        AgentRun run = AgentRun.run("org.testng.TestNG", "-d", "target/testng-output", "-testclass", PACKAGE + "StatusesTestNG");
        assertStatuses(run, "TestNG", "StatusesTestNG");
        // twice yields two spans, one failing and one passing; sorting makes the check independent
        // of run order.
        assertEquals(List.of("FAIL", "PASS"), run.spans.stream().filter(span -> "twice".equals(span.get("operation")))
                .map(span -> tags(span).get("test.status")).sorted().collect(Collectors.toList()));
    }

    @Test
    void eachTestGetsTheCoverageOfWhatItRan() throws Exception {
        // output=none stops JaCoCo writing an output file. classpath() leaves the JaCoCo jar off
        // the classpath, so it is attached only here.
        AgentRun run = AgentRun.run("-javaagent:" + AgentRun.JACOCO_AGENT + "=output=none",
                "org.junit.runner.JUnitCore", PACKAGE + "StatusesJUnit4", "DefaultPackageJUnit4");
        // Only main sources are listed. StatusesJUnit4's path contains /test/, so it is typed TEST
        // and left out, while Calculator under it/app/ is MAIN.
        assertEquals(List.of(Map.of("className", "com.pelbedor.scope.it.app.Calculator", "sourceFilePath", "com/pelbedor/scope/it/app/Calculator.java",
                        "fullyCoveredLines", List.of(7), "partialCoveredLines", List.of())),
                ((Map<?, ?>) tags(run.span("passes")).get("test.coverage")).get("scopeCoverageList"));
        // A partially covered line is one that ran without every branch on it being taken.
        assertEquals(List.of(Map.of("className", "com.pelbedor.scope.it.app.Calculator", "sourceFilePath", "com/pelbedor/scope/it/app/Calculator.java",
                        "fullyCoveredLines", List.of(), "partialCoveredLines", List.of(11))),
                ((Map<?, ?>) tags(run.span("fails")).get("test.coverage")).get("scopeCoverageList"));
        // The relative path DefaultPackageJUnit4.java has no /test/ segment, so this test class
        // counts as main source and its own lines are listed.
        assertEquals(List.of(Map.of("className", "DefaultPackageJUnit4", "sourceFilePath", "DefaultPackageJUnit4.java",
                        "fullyCoveredLines", List.of(6, 10, 11), "partialCoveredLines", List.of())),
                ((Map<?, ?>) tags(run.span("inDefaultPackage")).get("test.coverage")).get("scopeCoverageList"));
    }
}
