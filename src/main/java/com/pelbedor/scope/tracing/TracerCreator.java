package com.pelbedor.scope.tracing;

import com.pelbedor.scope.tracing.settings.ScopeSettings;

import io.opentracing.Tracer;

/**
 * Builds the agent's tracer from its settings.
 */
public interface TracerCreator {

    Tracer create(ScopeSettings settings);
}
