package com.pelbedor.scope.tracing.coverage;

import com.pelbedor.scope.tracing.coverage.internal.JacocoAnalyzer;
import com.pelbedor.scope.tracing.coverage.internal.JacocoExecutionDataReader;
import com.pelbedor.scope.tracing.coverage.internal.JacocoScopeCoverageExtractor;
import com.pelbedor.scope.tracing.coverage.internal.JacocoUtils;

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
        CoverageAgent agent = new CoverageAgent();
        return new JacocoScopeCoverageExtractor(agent, new JacocoExecutionDataReader(agent), new JacocoAnalyzer());
    }
}
