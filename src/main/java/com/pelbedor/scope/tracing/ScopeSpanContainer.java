package com.pelbedor.scope.tracing;

import io.opentracing.Scope;
import io.opentracing.Span;

/**
 * Keeps a started span together with the scope that activated it, so that the advice that ends
 * the span can also close its scope.
 */
public class ScopeSpanContainer {

    private final Span span;
    private final Scope scope;

    public ScopeSpanContainer(Span span, Scope scope) {
        this.span = span;
        this.scope = scope;
    }

    public Span getSpan() {
        return span;
    }

    public Scope getScope() {
        return scope;
    }
}
