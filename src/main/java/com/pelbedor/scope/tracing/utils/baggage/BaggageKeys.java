/*
 * Baggage key constant; its value for test traces is in BaggageValues.
 */
package com.pelbedor.scope.tracing.utils.baggage;

public class BaggageKeys {

    public static final String TRACE_KIND = "trace.kind";
}
