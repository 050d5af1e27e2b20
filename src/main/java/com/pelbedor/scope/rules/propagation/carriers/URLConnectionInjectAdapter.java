package com.pelbedor.scope.rules.propagation.carriers;

import io.opentracing.propagation.TextMap;

import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;

/**
 * Inject-only carrier that writes each entry as a request property of the connection. The URL
 * advice creates it by reflection through its public constructor.
 */
public class URLConnectionInjectAdapter implements TextMap {

    private final URLConnection urlConnection;

    public URLConnectionInjectAdapter(URLConnection urlConnection) {
        this.urlConnection = urlConnection;
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        throw new UnsupportedOperationException("URLConnectionInjectAdapter should only be used with Tracer.inject()");
    }

    @Override
    public void put(String key, String value) {
        this.urlConnection.setRequestProperty(key, value);
    }
}
