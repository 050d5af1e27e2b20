package com.pelbedor.scope.tracing;

import com.pelbedor.scope.tracing.settings.ScopeSettings;

import io.opentracing.Tracer;

/**
 * Builds a tracer with one way of reporting.
 */
public interface ScopeTracerFactory {

    Tracer create(ScopeSettings settings);
}
