/*
 * Turns a finished ScopeSpan into the JSON-mapped shape named by the property annotations. Ids
 * come from the context's hex strings, start and log times are converted from epoch microseconds
 * to Instant, and baggage and logs are copied into the object's own collections while tags are
 * kept as the span's map.
 */
package com.pelbedor.scope.tracing.reporter.internal.remote.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelbedor.scope.tracing.ScopeSpan;
import com.pelbedor.scope.tracing.SpanContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.threeten.bp.Instant;

/**
 * A finished span as the API receives it. Ids are hex; the duration is in nanoseconds.
 */
public class SpanData {

    @JsonProperty("trace_id")
    private final String traceId;
    @JsonProperty("span_id")
    private final String spanId;
    @JsonProperty("parent_span_id")
    private final String parentSpanId;
    @JsonProperty("operation")
    private final String operation;
    @JsonProperty("start")
    private final Instant start;
    @JsonProperty("duration")
    private final long duration;
    @JsonProperty("tags")
    private final Map<String, Object> tags;
    @JsonProperty("baggage")
    private final Map<String, String> baggage = new HashMap<>();
    @JsonProperty("logs")
    private final List<EventData> logs = new ArrayList<>();

    SpanData(ScopeSpan span) {
        SpanContext context = span.context();
        this.traceId = context.toTraceId();
        this.spanId = context.toSpanId();
        // A root span gives "0" here.
        this.parentSpanId = context.toParentSpanId();
        this.operation = span.getOperationName();
        this.start = toInstant(span.getStartMicros());
        // Microseconds times 1000; a span from 1,000,000 to 1,002,500 gives 2,500 µs, so 2,500,000
        // ns.
        this.duration = (span.getFinishMicros() - span.getStartMicros()) * 1000L;
        // The span's tag map itself, not a copy.
        this.tags = span.getTags();
        for (Map.Entry<String, String> item : context.baggageItems()) {
            this.baggage.put(item.getKey(), item.getValue());
        }
        for (ScopeSpan.LogEntry log : span.getLogs()) {
            this.logs.add(new EventData(toInstant(log.getTimestampMicros()), log.getFields()));
        }
    }

    private static Instant toInstant(long micros) {
        // Splits microseconds into whole seconds and nanoseconds: 1,500,000,250 µs gives second
        // 1,500 and 250 × 1000 = 250,000 ns.
        return Instant.ofEpochSecond(micros / 1000000L, (micros % 1000000L) * 1000L);
    }

    /**
     * One log event of a span.
     */
    public static class EventData {
        @JsonProperty("timestamp")
        private final Instant timestamp;
        @JsonProperty("fields")
        private final Map<String, Object> fields;

        EventData(Instant timestamp, Map<String, Object> fields) {
            this.timestamp = timestamp;
            this.fields = fields;
        }
    }
}
