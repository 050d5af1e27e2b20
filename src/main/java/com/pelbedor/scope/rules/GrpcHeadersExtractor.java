package com.pelbedor.scope.rules;

import io.grpc.Metadata;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public enum GrpcHeadersExtractor {

    INSTANCE;

    /**
     * Returns a new map that can be changed. Null metadata gives an empty map. Any key containing
     * "authorization" or "cookie", in any case, gets "<hidden>" instead of its value. For example,
     * "Set-Cookie" is hidden. Other values are read as ASCII strings, and those of binary ("-bin")
     * keys as their bytes in Base64, as gRPC sends them.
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
            headersMap.put(key, mustBeHidden ? "<hidden>" : key.endsWith(Metadata.BINARY_HEADER_SUFFIX)
                    ? Base64.getEncoder().encodeToString(headers.get(Metadata.Key.of(key, Metadata.BINARY_BYTE_MARSHALLER)))
                    : headers.get(Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER)));
        }
        return headersMap;
    }

}
