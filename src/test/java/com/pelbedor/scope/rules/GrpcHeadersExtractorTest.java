/*
 * Checks that gRPC Metadata becomes a plain name-to-value map, with credential headers masked,
 * binary headers Base64-encoded and null metadata giving an empty map.
 */
package com.pelbedor.scope.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.grpc.Metadata;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GrpcHeadersExtractorTest {

    @Test
    void headersBecomeAMapWithCredentialsHidden() {
        Metadata metadata = new Metadata();
        // The key is given as Authorization but expected as authorization, because gRPC
        // lower-cases Metadata key names when they are created.
        metadata.put(Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER), "Bearer secret");
        metadata.put(Metadata.Key.of("set-cookie", Metadata.ASCII_STRING_MARSHALLER), "id=1");
        metadata.put(Metadata.Key.of("x-request-id", Metadata.ASCII_STRING_MARSHALLER), "42");
        metadata.put(Metadata.Key.of("trace-bin", Metadata.BINARY_BYTE_MARSHALLER), new byte[]{1, 2, 3});
        Map<String, String> expected = new HashMap<>();
        expected.put("authorization", "<hidden>");
        expected.put("set-cookie", "<hidden>");
        expected.put("x-request-id", "42");
        // The bytes 1, 2, 3 encode in Base64 to AQID, so a -bin value comes out as Base64 text.
        expected.put("trace-bin", "AQID");
        assertEquals(expected, GrpcHeadersExtractor.INSTANCE.extractHeaders(metadata));
        assertEquals(new HashMap<>(), GrpcHeadersExtractor.INSTANCE.extractHeaders(null));
    }
}
