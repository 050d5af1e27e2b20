package com.pelbedor.scope.rules;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the spans opened by the URL rule, and the scopes that activated them, until the
 * HttpURLConnection rule finishes the spans and closes the scopes, keyed by the uuid the connection
 * carries.
 */
public class URLConnectionScopeUtils {

    private static final Map<String, Object> SPAN_BY_UUID = new ConcurrentHashMap<String, Object>();
    private static final Map<String, Object> SCOPE_BY_UUID = new ConcurrentHashMap<String, Object>();

    public static Map<String, Object> getSpanByUuid() {
        return SPAN_BY_UUID;
    }

    public static Map<String, Object> getScopeByUuid() {
        return SCOPE_BY_UUID;
    }
}
