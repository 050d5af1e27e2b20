package com.pelbedor.scope.tracing;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Immutable identity of a span: trace id, span id, parent span id and baggage. Ids are written as
 * hex when they are propagated.
 */
public class SpanContext implements io.opentracing.SpanContext {

    /**
     * What extraction gives when a carrier holds no trace id.
     */
    public static final SpanContext EMPTY = new SpanContext(0L, 0L, null, Collections.<String, String>emptyMap());

    final long traceId;
    final long spanId;
    final Long parentSpanId;
    final Map<String, String> baggage;

    public SpanContext(long traceId, long spanId, Long parentSpanId, Map<String, String> baggage) {
        this.traceId = traceId;
        this.spanId = spanId;
        this.parentSpanId = parentSpanId;
        this.baggage = Collections.unmodifiableMap(new HashMap<>(baggage));
    }

    /**
     * A copy of this context with one more baggage item.
     */
    SpanContext withBaggageItem(String key, String value) {
        Map<String, String> newBaggage = new HashMap<>(this.baggage);
        newBaggage.put(key, value);
        return new SpanContext(this.traceId, this.spanId, this.parentSpanId, newBaggage);
    }

    @Override
    public String toTraceId() {
        return Long.toHexString(traceId);
    }

    @Override
    public String toSpanId() {
        return Long.toHexString(spanId);
    }

    /**
     * "0" when the span has no parent, so it can always be put into a header.
     */
    public String toParentSpanId() {
        return parentSpanId == null ? "0" : Long.toHexString(parentSpanId);
    }

    @Override
    public Iterable<Map.Entry<String, String>> baggageItems() {
        return baggage.entrySet();
    }

    /**
     * A parent id of 0, as a propagated root span carries it, counts as no parent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SpanContext)) return false;
        SpanContext that = (SpanContext) o;
        return traceId == that.traceId && spanId == that.spanId
                && toParentSpanId().equals(that.toParentSpanId()) && baggage.equals(that.baggage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(traceId, spanId, toParentSpanId(), baggage);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("traceId", toTraceId())
                .append("spanId", toSpanId())
                .append("parentSpanId", toParentSpanId())
                .append("baggage", baggage)
                .toString();
    }
}
