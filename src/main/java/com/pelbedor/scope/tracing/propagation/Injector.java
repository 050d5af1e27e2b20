package com.pelbedor.scope.tracing.propagation;

import com.pelbedor.scope.tracing.SpanContext;

/**
 * Handles injection into a carrier for a given format.
 */
public interface Injector<T> {
    /**
     * Inject a {@link SpanContext} into the given carrier.
     */
    void inject(SpanContext spanContext, T carrier);
}
