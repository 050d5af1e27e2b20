package com.pelbedor.scope.tracing;

import com.pelbedor.scope.tracing.factory.RemoteHttpScopeTracerFactory;
import com.pelbedor.scope.tracing.settings.ScopeSettings;

import io.opentracing.Tracer;

/**
 * Creates a tracer that reports to the API over HTTP.
 */
public enum ScopeTracerCreator implements TracerCreator {
    INSTANCE;

    @Override
    public Tracer create(ScopeSettings settings) {
        return new RemoteHttpScopeTracerFactory().create(settings);
    }
}
