package com.pelbedor.scope.tracing.coverage;

public interface ScopeCoverageExtractor {

    /**
     * The coverage of what ran since the previous extraction, recorded under the given session id.
     */
    ScopeCoverageContainer extract(String sessionId);
}
