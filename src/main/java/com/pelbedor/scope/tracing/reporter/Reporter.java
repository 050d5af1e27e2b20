package com.pelbedor.scope.tracing.reporter;

import com.pelbedor.scope.tracing.ScopeSpan;

/**
 * Receives every finished span.
 */
public interface Reporter {

    void report(ScopeSpan span);

    void close();
}
