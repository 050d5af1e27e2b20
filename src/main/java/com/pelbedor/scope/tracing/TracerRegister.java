package com.pelbedor.scope.tracing;

import io.opentracing.Tracer;

/**
 * Registers a tracer as the global tracer.
 */
public interface TracerRegister {

    /**
     * False when another tracer is already the global one.
     */
    boolean registerAsGlobalTracer(Tracer tracer);
}
