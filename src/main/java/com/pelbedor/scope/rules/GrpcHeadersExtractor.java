package com.pelbedor.scope.rules;

import io.grpc.Metadata;

import java.util.HashMap;
import java.util.Map;

public enum GrpcHeadersExtractor {

    INSTANCE;

    /**
     * Returns a new map that can be changed. Null metadata gives an empty map. Any key containing
     * "authorization" or "cookie", in any case, gets "<hidden>" instead of its value. For example,
     * "Set-Cookie" is hidden. Other values are read as ASCII strings.
     */
    public Map<String, String> extractHeaders(Metadata headers) {
        if (headers == null)
            return new HashMap<>();
        Map<String, String> headersMap = new HashMap<>();
        for (String key : headers.keys()) {
            String keyLowerCase = key.toLowerCase();
            boolean mustBeHidden = keyLowerCase.contains("authorization") ||
                    keyLowerCase.contains("cookie") ||
                    keyLowerCase.contains("cookies");
            headersMap.put(key, mustBeHidden ? "<hidden>" :
                    headers.get(Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER)));
        }
        return headersMap;
    }

}
