/*
 * An in-memory OpenTracing span that records tags, log entries, baggage and timing, and passes
 * itself to its ScopeTracer when finished. Tags and logs are guarded by the instance lock and read
 * out as copies, while the context, operation name and finish time are volatile fields read
 * without locking. Timestamps are microseconds derived from millisecond clock readings. Finishing
 * does not stop further changes, and each finish call reports the span again.
 */
package com.pelbedor.scope.tracing;

import io.opentracing.Span;
import io.opentracing.tag.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A span of the ScopeTracer. Times are in microseconds since the epoch. Finishing the span hands
 * it to the tracer's reporter.
 */
public class ScopeSpan implements Span {

    private final ScopeTracer tracer;
    private final long startMicros;
    private final Map<String, Object> tags = new LinkedHashMap<>();
    private final List<LogEntry> logs = new ArrayList<>();
    /**
     * Volatile because setBaggageItem replaces it while context() and getBaggageItem read it
     * without the lock.
     */
    private volatile SpanContext context;
    private volatile String operationName;
    private volatile long finishMicros;

    ScopeSpan(ScopeTracer tracer, String operationName, long startMicros, Map<String, Object> tags, SpanContext context) {
        this.tracer = tracer;
        this.operationName = operationName;
        this.startMicros = startMicros;
        this.tags.putAll(tags);
        this.context = context;
    }

    static long nowMicros() {
        // Millisecond readings scaled up, so the last three digits are always zero, e.g. 1500 ms
        // gives 1500000.
        return System.currentTimeMillis() * 1000L;
    }

    @Override
    public SpanContext context() {
        return context;
    }

    @Override
    public ScopeSpan setTag(String key, String value) {
        return setObjectTag(key, value);
    }

    @Override
    public ScopeSpan setTag(String key, boolean value) {
        return setObjectTag(key, value);
    }

    @Override
    public ScopeSpan setTag(String key, Number value) {
        return setObjectTag(key, value);
    }

    @Override
    public <T> ScopeSpan setTag(Tag<T> tag, T value) {
        // A typed Tag contributes only its key, and the value is stored as it is.
        return setObjectTag(tag.getKey(), value);
    }

    /**
     * Keeps the object itself, so it is written as nested data.
     */
    public synchronized ScopeSpan setObjectTag(String key, Object value) {
        tags.put(key, value);
        return this;
    }

    @Override
    public ScopeSpan log(Map<String, ?> fields) {
        return log(nowMicros(), fields);
    }

    @Override
    public synchronized ScopeSpan log(long timestampMicroseconds, Map<String, ?> fields) {
        // The fields are copied into a new map, so later changes by the caller do not reach the
        // stored entry.
        logs.add(new LogEntry(timestampMicroseconds, new HashMap<String, Object>(fields)));
        return this;
    }

    @Override
    public ScopeSpan log(String event) {
        return log(nowMicros(), event);
    }

    @Override
    public ScopeSpan log(long timestampMicroseconds, String event) {
        // A plain string becomes an entry with one field, under the key "event".
        return log(timestampMicroseconds, Collections.singletonMap("event", event));
    }

    @Override
    public synchronized ScopeSpan setBaggageItem(String key, String value) {
        // The context returned by withBaggageItem replaces the current one; the lock makes
        // concurrent baggage writes each build on the latest context.
        context = context.withBaggageItem(key, value);
        return this;
    }

    @Override
    public String getBaggageItem(String key) {
        // Reads the baggage of whichever context is current at the time, without taking the lock.
        return context.baggage.get(key);
    }

    @Override
    public ScopeSpan setOperationName(String operationName) {
        this.operationName = operationName;
        return this;
    }

    @Override
    public void finish() {
        finish(nowMicros());
    }

    @Override
    public void finish(long finishMicros) {
        // Set before reporting so that the reporter sees the finish time; until a finish call it
        // stays 0.
        this.finishMicros = finishMicros;
        tracer.report(this);
    }

    public String getOperationName() {
        return operationName;
    }

    public long getStartMicros() {
        return startMicros;
    }

    public long getFinishMicros() {
        return finishMicros;
    }

    public synchronized Map<String, Object> getTags() {
        // Copied under the lock, so callers get a snapshot in insertion order that later tags do
        // not change.
        return new LinkedHashMap<>(tags);
    }

    public synchronized List<LogEntry> getLogs() {
        return new ArrayList<>(logs);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("operationName", operationName)
                .append("context", context)
                .toString();
    }

    /**
     * One log event: its time in microseconds and its fields.
     */
    public static class LogEntry {
        private final long timestampMicros;
        private final Map<String, Object> fields;

        LogEntry(long timestampMicros, Map<String, Object> fields) {
            this.timestampMicros = timestampMicros;
            // The map is kept as given; the span always passes in a fresh copy.
            this.fields = fields;
        }

        public long getTimestampMicros() {
            return timestampMicros;
        }

        public Map<String, Object> getFields() {
            return fields;
        }
    }
}
