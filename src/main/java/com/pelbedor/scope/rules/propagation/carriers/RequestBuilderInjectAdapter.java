/*
 * Lets a tracer write propagation entries into an OkHttp request under construction, each entry
 * becoming a header on the builder.
 */
package com.pelbedor.scope.rules.propagation.carriers;

import io.opentracing.propagation.TextMap;

import java.util.Iterator;
import java.util.Map;

import okhttp3.Request;

/**
 * Inject-only carrier that sets each entry as a header of the OkHttp request being built.
 */
public class RequestBuilderInjectAdapter implements TextMap {

    private final Request.Builder requestBuilder;

    public RequestBuilderInjectAdapter(Request.Builder requestBuilder) {
        this.requestBuilder = requestBuilder;
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        // Reading is refused, so extracting a span context from this carrier fails.
        throw new UnsupportedOperationException("RequestBuilderInjectAdapter should only be used with Tracer.inject()");
    }

    @Override
    public void put(String key, String value) {
        // header() replaces any earlier value under the same name, so injecting a key twice keeps
        // the last value.
        this.requestBuilder.header(key, value);
    }
}
