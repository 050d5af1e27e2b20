package com.pelbedor.scope.tracing.coverage;

import com.pelbedor.scope.tracing.coverage.internal.JacocoAnalyzer;
import com.pelbedor.scope.tracing.coverage.internal.JacocoExecutionDataReader;
import com.pelbedor.scope.tracing.coverage.internal.JacocoScopeCoverageExtractor;
import com.pelbedor.scope.tracing.coverage.internal.JacocoUtils;
import com.pelbedor.scope.tracing.logger.ScopeLogger;

public enum CoverageUtils {
    INSTANCE;

    /**
     * Made once. CoverageAgent, the only class that uses the JaCoCo agent runtime, is loaded only
     * when that runtime is present.
     */
    private final ScopeCoverageExtractor extractor = JacocoUtils.INSTANCE.isJacocoAvailable()
            ? newJacocoExtractor()
            : sessionId -> ScopeCoverageContainer.EMPTY;

    public ScopeCoverageExtractor getExtractor() {
        return extractor;
    }

    private static ScopeCoverageExtractor newJacocoExtractor() {
        final CoverageAgent agent;
        try {
            agent = new CoverageAgent();
        } catch (IllegalStateException e) {
            // The runtime is on the class path, but no JaCoCo agent was started in this JVM.
            ScopeLogger.INSTANCE.warn("JaCoCo agent is not started. Coverage will not be calculated.");
            return sessionId -> ScopeCoverageContainer.EMPTY;
        }
        return new JacocoScopeCoverageExtractor(agent, new JacocoExecutionDataReader(agent), new JacocoAnalyzer());
    }
}
