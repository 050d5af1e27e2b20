package com.pelbedor.scope.tracing.utils;

import com.pelbedor.scope.tracing.ScopeSpan;

import io.opentracing.Span;

public enum SpanUtils {
    INSTANCE;

    /**
     * A ScopeSpan keeps the object itself, written as nested data. Another tracer's span gets its
     * string form.
     */
    public void setTagObject(Span span, String key, Object value) {
        if (span instanceof ScopeSpan) {
            ((ScopeSpan) span).setObjectTag(key, value);
        } else {
            span.setTag(key, String.valueOf(value));
        }
    }
}
