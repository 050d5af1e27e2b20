/*
 * Event name constants grouped by nested category; General holds error.
 */
package com.pelbedor.scope.tracing.utils.event;

public class EventValues {

    public static class General {
        public static final String ERROR = "error";
    }
}
