/*
 * Tag value constants; Network holds the client value for span.kind.
 */
package com.pelbedor.scope.tracing.utils.tag;

public class TagValues {

    public static class Network {
        public static final String SPAN_KIND_CLIENT = "client";
    }
}
