/*
 * Checks how the agent starts in a JVM running StartFixture: with the JVM at launch, with settings
 * that turn parts of it off, and when loaded into an already running JVM. StartFixture prints the
 * status of a report-page request, whether a global tracer is registered, and the agent id, and
 * these tests read all of that from the output.
 */
package com.pelbedor.scope.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.tools.attach.VirtualMachine;

import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class StartIT {

    private static final String FIXTURE = "com.pelbedor.scope.it.test.StartFixture";

    @Test
    void startsAtLaunchAndLinksTheReport() throws Exception {
        AgentRun run = AgentRun.run(FIXTURE);
        assertTrue(run.output.contains("Access the detailed test report"), run.output);
        // The printed report link carries this run's agent id.
        assertTrue(run.output.contains(AgentRun.endpoint() + "/reports/" + run.agentId), run.output);
        assertTrue(run.output.contains("registered=true agent.id=" + run.agentId), run.output);
        assertEquals("passes", run.span("passes").get("operation"));
    }

    @Test
    void settingsTurnOffInstrumentationAndGlobalRegistration() throws Exception {
        AgentRun notInstrumented = AgentRun.run(Collections.singletonMap("SCOPE_AUTO_INSTRUMENT", "false"), FIXTURE);
        // Takes the agent id from the fixture's "registered=... agent.id=" line.
        String agentId = notInstrumented.output.replaceAll("(?s).*agent.id=(\\S+).*", "$1");
        assertTrue(notInstrumented.output.contains("registered=true"), notInstrumented.output);
        assertFalse(notInstrumented.output.contains("/reports/"), notInstrumented.output);
        // With auto-instrumentation off, the report for this agent id must be empty.
        assertTrue(AgentRun.report(agentId).isEmpty());

        AgentRun notGlobal = AgentRun.run(Collections.singletonMap("SCOPE_SET_GLOBAL_TRACER", "false"), FIXTURE);
        // With the global tracer not set, the fixture's request for /reports/none answers 404 and
        // the tracer shows as unregistered.
        assertTrue(notGlobal.output.contains("report page: 404"), notGlobal.output);
        assertTrue(notGlobal.output.contains("registered=false"), notGlobal.output);
        assertFalse(notGlobal.output.contains("/reports/"), notGlobal.output);
    }

    @Test
    void attachesToARunningJvmOnce() throws Exception {
        // With an extra argument, the fixture prints "ready" and waits for a line on stdin before
        // running its tests.
        Process process = AgentRun.start(new HashMap<>(), false, FIXTURE, "wait");
        // Blocks until the ready line arrives, so the attach happens while the fixture is waiting.
        process.getInputStream().read(new byte[6]);
        VirtualMachine vm = VirtualMachine.attach(String.valueOf(process.pid()));
        vm.loadAgent(AgentRun.AGENT_JAR);
        // The agent is loaded twice; the assertion below requires the report link to appear
        // exactly once.
        vm.loadAgent(AgentRun.AGENT_JAR);
        vm.detach();
        // The newline releases the fixture's readLine, so it goes on to run its tests.
        process.getOutputStream().write('\n');
        process.getOutputStream().flush();
        AgentRun run = AgentRun.finish(process);
        // split yields one more piece than there are occurrences, hence the minus one.
        assertEquals(1, run.output.split("Access the detailed test report").length - 1, run.output);
        assertEquals("errs", run.span("errs").get("operation"));
    }
}
