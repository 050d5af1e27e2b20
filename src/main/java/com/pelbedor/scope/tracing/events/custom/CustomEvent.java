/*
 * An unmodifiable map of arbitrary named fields, filled through a mutable Builder and frozen by
 * build.
 */
package com.pelbedor.scope.tracing.events.custom;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class CustomEvent {

    private final Map<String, Object> eventFields;

    CustomEvent(Builder builder){
        // The builder's map is copied, then wrapped. Later putField calls on the same builder
        // don't change events already built, and callers of getFields cannot modify the result.
        this.eventFields = Collections.unmodifiableMap(new HashMap<>(builder.eventFields));
    }

    public Map<String, Object> getFields() {
        return eventFields;
    }

    public static Builder newBuilder(){
        return new Builder();
    }

    public static class Builder {
        private Map<String, Object> eventFields = new HashMap<>();

        public Builder putField(String key, Object value){
            // A repeated key replaces its earlier value, and the HashMap accepts null keys and
            // values.
            this.eventFields.put(key, value);
            return this;
        }

        public CustomEvent build(){
            return new CustomEvent(this);
        }
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("eventFields", eventFields)
                .toString();
    }
}
