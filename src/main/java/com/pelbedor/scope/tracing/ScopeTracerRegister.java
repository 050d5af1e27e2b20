/*
 * Sets the given tracer as the OpenTracing GlobalTracer through registerIfAbsent, leaving any
 * tracer registered earlier in place.
 */
package com.pelbedor.scope.tracing;

import io.opentracing.Tracer;
import io.opentracing.util.GlobalTracer;

public enum ScopeTracerRegister implements TracerRegister {
    INSTANCE;

    @Override
    public boolean registerAsGlobalTracer(Tracer tracer) {
        return GlobalTracer.registerIfAbsent(tracer);
    }
}
