/*
 * Value object holding an event type label, the throwable that occurred and a source string, put
 * together with a fluent Builder. No field is checked, so any of them may be null.
 * ThrowableEventFieldsFactory, however, calls methods on the throwable, so the throwable must be
 * set for events that reach it.
 */
package com.pelbedor.scope.tracing.events.exception;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ThrowableEvent {

    private final String eventType;
    private final Throwable throwable;
    private final String source;

    /**
     * The builder's values are copied when the event is made, so later changes to the builder
     * don't affect this event.
     */
    public ThrowableEvent(Builder builder){
        this.eventType = builder.eventType;
        this.throwable = builder.throwable;
        this.source = builder.source;
    }

    public String getEventType() {
        return eventType;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public String getSource() {
        return source;
    }

    public static Builder newBuilder(){
        return new Builder();
    }

    public static class Builder {
        private String eventType;
        private Throwable throwable;
        private String source;

        public Builder withEventType(String eventType){
            this.eventType = eventType;
            return this;
        }

        public Builder withThrowable(Throwable throwable){
            this.throwable = throwable;
            return this;
        }

        public Builder withSource(String source){
            this.source = source;
            return this;
        }

        /**
         * Each call makes a new event from the builder's current state, so one builder can produce
         * several events, each with the values set up to that point.
         */
        public ThrowableEvent build(){
            return new ThrowableEvent(this);
        }
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("eventType", eventType)
                .append("throwable", throwable)
                .append("source", source)
                .toString();
    }
}
