/*
 * Baggage value constant marking a trace as a test, under trace.kind.
 */
package com.pelbedor.scope.tracing.utils.baggage;

public class BaggageValues {

    public static final String TRACE_KIND_TEST = "test";
}
