/*
 * Flattens a LogEvent into a read-only map with "event" set to "log" and one dotted key per event
 * field; unset fields stay as keys mapped to null.
 */
package com.pelbedor.scope.tracing.events.log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LogEventFieldsFactory {

    public Map<String, Object> createFields(LogEvent logEvent) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("event", "log");
        fields.put("log.logger", logEvent.getLoggerName());
        fields.put("log.module", logEvent.getLoggerModule());
        fields.put("log.level", logEvent.getLogLevel());
        fields.put("message", logEvent.getMessage());
        fields.put("log.marker", logEvent.getLogMarker());
        fields.put("source", logEvent.getSource());
        // Callers that try to modify the result get UnsupportedOperationException.
        return Collections.unmodifiableMap(fields);
    }
}
