package com.pelbedor.scope.rules.propagation.carriers;

import com.pelbedor.scope.tracing.jdk.reflection.ReflectionContext;

import io.opentracing.propagation.TextMap;

import java.util.Iterator;
import java.util.Map;

/**
 * Inject-only carrier that stores each entry as an attribute of a servlet request. The request is
 * known only as Object, so setAttribute is called through reflection.
 */
public class ServletRequestAttrsInjectAdapter implements TextMap {

    private final Object request;

    public ServletRequestAttrsInjectAdapter(Object request) {
        this.request = request;
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        throw new UnsupportedOperationException("ServletRequestAttrsInjectAdapter should only be used with Tracer.inject()");
    }

    @Override
    public void put(String key, String value) {
        try {
            ReflectionContext.INSTANCE.getScopeMethod(this.request.getClass().getName(), "setAttribute", String.class, Object.class)
                    .invoke(this.request, key, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
