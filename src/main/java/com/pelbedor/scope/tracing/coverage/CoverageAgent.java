package com.pelbedor.scope.tracing.coverage;

import org.jacoco.agent.rt.IAgent;
import org.jacoco.agent.rt.RT;

/**
 * The JaCoCo agent running in this JVM. Only create it when the JaCoCo agent runtime is present:
 * RT.getAgent() throws IllegalStateException when the agent was not started.
 */
public class CoverageAgent {

    private final IAgent agent = RT.getAgent();

    /**
     * Dumps and resets, so each call gives what ran since the previous one.
     */
    public byte[] getExecutionData() {
        return agent.getExecutionData(true);
    }

    /**
     * The id that the next dump's session info carries.
     */
    public void setSessionId(String sessionId) {
        agent.setSessionId(sessionId);
    }
}
