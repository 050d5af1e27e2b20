package com.pelbedor.scope.tracing.propagation.carriers;

import io.opentracing.propagation.TextMap;

import java.util.Iterator;
import java.util.Map;

/**
 * A TextMap over a plain map, for injecting into or extracting from it.
 */
public class TextMapCarrierAdapter implements TextMap {

    private final Map<String, String> map;

    public TextMapCarrierAdapter(Map<String, String> map) {
        this.map = map;
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        return map.entrySet().iterator();
    }

    @Override
    public void put(String key, String value) {
        map.put(key, value);
    }
}
