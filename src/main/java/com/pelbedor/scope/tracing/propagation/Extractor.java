package com.pelbedor.scope.tracing.propagation;

import com.pelbedor.scope.tracing.SpanContext;

/**
 * Handles extraction of an {@link SpanContext} from a propagated format.
 */
public interface Extractor<T> {
    /**
     * Extract a {@link SpanContext} from the given carrier.
     */
    SpanContext extract(T carrier);
}
