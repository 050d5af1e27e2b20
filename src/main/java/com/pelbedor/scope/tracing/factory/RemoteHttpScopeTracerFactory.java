/*
 * Builds a tracer that reports over HTTP: it reads the endpoint, API key and flush interval from
 * the settings, wires an OkHttpSender into a RemoteReporter, wraps that in a CompositeReporter and
 * hands it to a default ScopeTracer builder.
 */
package com.pelbedor.scope.tracing.factory;

import com.pelbedor.scope.tracing.ScopeTracer;
import com.pelbedor.scope.tracing.ScopeTracerFactory;
import com.pelbedor.scope.tracing.reporter.internal.CompositeReporter;
import com.pelbedor.scope.tracing.reporter.internal.RemoteReporter;
import com.pelbedor.scope.tracing.sender.internal.OkHttpSender;
import com.pelbedor.scope.tracing.settings.ScopeSettings;

import io.opentracing.Tracer;

public class RemoteHttpScopeTracerFactory implements ScopeTracerFactory {

    @Override
    public Tracer create(ScopeSettings settings) {
        String apiEndpoint = (String) settings.getSetting("SCOPE_API_ENDPOINT");
        String apiKey = (String) settings.getSetting("SCOPE_APIKEY");
        // Unboxing into int throws NullPointerException if this setting is null, and each cast
        // throws ClassCastException if a setting holds another type.
        int flushInterval = (Integer) settings.getSetting("SCOPE_REPORTER_FLUSH_INTERVAL");

        return ScopeTracer.Builder.newDefault()
                .withReporter(new CompositeReporter(RemoteReporter.Builder.newDefault()
                        .withFlushInterval(flushInterval)
                        .withSender(OkHttpSender.Builder.newDefault(apiEndpoint, apiKey).build())
                        .build()))
                .build();
    }

}
