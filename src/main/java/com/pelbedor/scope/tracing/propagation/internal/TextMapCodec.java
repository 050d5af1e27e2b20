/*
 * Writes a span context into a text map as prefixed string entries and reads one back. inject
 * emits the trace, span and parent span ids, a sampled flag fixed to "true", and one entry per
 * baggage item under the baggage prefix; extract splits carrier entries by that prefix and parses
 * the ids as hexadecimal. The Builder's single flag, false unless set, decides whether keys and
 * values are URL-encoded on inject and decoded on extract, so both ends of a hop need the same
 * setting.
 */
package com.pelbedor.scope.tracing.propagation.internal;

import com.pelbedor.scope.tracing.SpanContext;
import com.pelbedor.scope.tracing.propagation.Codec;
import com.pelbedor.scope.tracing.utils.URLUtils;

import io.opentracing.propagation.TextMap;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class TextMapCodec implements Codec<TextMap> {

    private static final String PREFIX_TRACE_STATE = "ot-tracer-";
    protected static final String PREFIX_BAGGAGE = "ot-baggage-";

    protected static final String FIELD_TRACE_ID = PREFIX_TRACE_STATE + "traceid";
    protected static final String FIELD_SPAN_ID = PREFIX_TRACE_STATE + "spanid";
    protected static final String FIELD_PARENT_SPAN_ID = PREFIX_TRACE_STATE + "parentspanid";
    protected static final String FIELD_SAMPLED = PREFIX_TRACE_STATE + "sampled";

    private final boolean useUrlEncoding;

    private TextMapCodec(Builder builder) {
        this.useUrlEncoding = builder.useUrlEncoding;
    }

    @Override
    public void inject(SpanContext spanContext, TextMap carrier) {
        carrier.put(FIELD_TRACE_ID, useUrlEncoding ? URLUtils.encodeUTF8(spanContext.toTraceId()) : spanContext.toTraceId());
        carrier.put(FIELD_SPAN_ID, useUrlEncoding ? URLUtils.encodeUTF8(spanContext.toSpanId()) : spanContext.toSpanId());
        carrier.put(FIELD_PARENT_SPAN_ID, useUrlEncoding ? URLUtils.encodeUTF8(spanContext.toParentSpanId()) : spanContext.toParentSpanId());
        carrier.put(FIELD_SAMPLED, "true");
        for (Map.Entry<String, String> baggageItem : spanContext.baggageItems()) {
            String key = useUrlEncoding ? URLUtils.encodeUTF8(baggageItem.getKey()) : baggageItem.getKey();
            String value = useUrlEncoding ? URLUtils.encodeUTF8(baggageItem.getValue()) : baggageItem.getValue();
            // The prefix is added after encoding, so only the baggage key text is encoded, never
            // the prefix itself.
            carrier.put(PREFIX_BAGGAGE + key, value);
        }
    }

    @Override
    public SpanContext extract(TextMap carrier) {
        Map<String, String> idsMap = new HashMap<>();
        Map<String, String> baggage = new HashMap<>();

        for (Map.Entry<String, String> carrierEntry : carrier) {
            if (carrierEntry.getKey().startsWith(PREFIX_BAGGAGE)) {
                // The baggage key is the text after the prefix. Key and value are decoded as inject
                // encoded them.
                String key = carrierEntry.getKey().substring(PREFIX_BAGGAGE.length());
                baggage.put(useUrlEncoding ? URLUtils.decodeUTF8(key) : key,
                        useUrlEncoding ? URLUtils.decodeUTF8(carrierEntry.getValue()) : carrierEntry.getValue());
            } else {
                // Every entry without the baggage prefix lands here, including unrelated ones, but
                // only the three id fields are read below; id keys are not decoded, only their
                // values.
                idsMap.put(carrierEntry.getKey(),
                        useUrlEncoding ? URLUtils.decodeUTF8(carrierEntry.getValue()) : carrierEntry.getValue());
            }
        }

        // Ids are parsed as base 16, e.g. "1f" gives 31, and longValue keeps only the low 64 bits,
        // so a wider value wraps. A missing trace or span id becomes 0 and a missing parent id
        // becomes null; a non-hex value throws NumberFormatException.
        return new SpanContext(
                idsMap.get(FIELD_TRACE_ID) == null ? 0L : new BigInteger(idsMap.get(FIELD_TRACE_ID), 16).longValue(),
                idsMap.get(FIELD_SPAN_ID) == null ? 0L : new BigInteger(idsMap.get(FIELD_SPAN_ID), 16).longValue(),
                idsMap.get(FIELD_PARENT_SPAN_ID) == null ? null : Long.valueOf(new BigInteger(idsMap.get(FIELD_PARENT_SPAN_ID), 16).longValue()),
                baggage);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private boolean useUrlEncoding;

        public Builder withUseUrlEncoding(boolean useUrlEncoding) {
            this.useUrlEncoding = useUrlEncoding;
            return this;
        }

        public TextMapCodec build() {
            return new TextMapCodec(this);
        }
    }
}
