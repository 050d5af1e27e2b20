/*
 * Passes a custom event's unmodifiable field map through as it is, and turns a null event into
 * null.
 */
package com.pelbedor.scope.tracing.events.custom;

import java.util.Map;

public class CustomEventFieldsFactory {
    public Map<String, Object> createFields(CustomEvent customEvent) {
        if(customEvent == null) return null;
        return customEvent.getFields();
    }
}
