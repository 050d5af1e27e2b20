/*
 * Creates spans through an inner builder, which picks a parent (an explicit reference or else the
 * calling thread's active span), draws random non-zero ids and passes each span a reference to
 * this tracer. inject and extract look up a codec by format and cast the carrier to TextMap, so
 * only the two formats registered in the constructor are served. Finished spans reach the reporter
 * through report, and close closes the reporter, so the Builder must be given a reporter before
 * build.
 */
package com.pelbedor.scope.tracing;

import com.pelbedor.scope.tracing.propagation.Codec;
import com.pelbedor.scope.tracing.propagation.internal.TextMapCodec;
import com.pelbedor.scope.tracing.reporter.Reporter;

import io.opentracing.References;
import io.opentracing.Scope;
import io.opentracing.ScopeManager;
import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMap;
import io.opentracing.tag.Tag;
import io.opentracing.util.ThreadLocalScopeManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The agent's OpenTracing tracer. Spans are kept active per thread, propagated as text maps and,
 * once finished, handed to the reporter.
 */
public class ScopeTracer implements Tracer {

    /**
     * Each thread sees only the spans it activated; activeSpan and activateSpan delegate here, and
     * start reads it to find an implicit parent.
     */
    private final ScopeManager scopeManager = new ThreadLocalScopeManager();
    /**
     * Keyed by format instance; get returns null for any format other than the two put in the
     * constructor.
     */
    private final Map<Format<?>, Codec<TextMap>> codecs = new HashMap<>();
    private final Reporter reporter;

    /**
     * The reporter is stored without a null check, so withReporter must have been called on the
     * Builder before report or close are used.
     */
    private ScopeTracer(Builder builder) {
        this.reporter = builder.reporter;
        // Header values are URL-encoded; text maps carry the values as they are.
        this.codecs.put(Format.Builtin.HTTP_HEADERS, TextMapCodec.newBuilder().withUseUrlEncoding(true).build());
        this.codecs.put(Format.Builtin.TEXT_MAP, TextMapCodec.newBuilder().build());
    }

    @Override
    public ScopeManager scopeManager() {
        return scopeManager;
    }

    @Override
    public Span activeSpan() {
        return scopeManager.activeSpan();
    }

    @Override
    public Scope activateSpan(Span span) {
        return scopeManager.activate(span);
    }

    @Override
    public SpanBuilder buildSpan(String operationName) {
        return new ScopeSpanBuilder(operationName);
    }

    @Override
    public <C> void inject(io.opentracing.SpanContext spanContext, Format<C> format, C carrier) {
        // The context must be this package's SpanContext and the carrier a TextMap, or the casts
        // throw ClassCastException.
        codecs.get(format).inject((SpanContext) spanContext, (TextMap) carrier);
    }

    /**
     * Gives SpanContext.EMPTY when the carrier holds no trace id.
     */
    @Override
    public <C> SpanContext extract(Format<C> format, C carrier) {
        SpanContext spanContext = codecs.get(format).extract((TextMap) carrier);
        // newId never returns 0, so a trace id of 0 means the codec found no trace id in the
        // carrier.
        return spanContext.traceId == 0L ? SpanContext.EMPTY : spanContext;
    }

    @Override
    public void close() {
        reporter.close();
    }

    void report(ScopeSpan span) {
        reporter.report(span);
    }

    /**
     * Zero is kept to mean no id, as in SpanContext.EMPTY and the check in extract; when nextLong
     * gives 0, the loop draws again.
     */
    private static long newId() {
        long id;
        do {
            id = ThreadLocalRandom.current().nextLong();
        } while (id == 0L);
        return id;
    }

    /**
     * An inner class, so start can read the enclosing tracer's active span and hand
     * ScopeTracer.this to the new span.
     */
    private class ScopeSpanBuilder implements SpanBuilder {
        private final String operationName;
        private final Map<String, Object> tags = new HashMap<>();
        /**
         * Each accepted asChildOf overwrites this, so with several references the last non-empty
         * one becomes the parent.
         */
        private SpanContext parent;
        private boolean ignoreActiveSpan;
        /**
         * 0 means not set; start then takes the current time instead.
         */
        private long startMicros;

        ScopeSpanBuilder(String operationName) {
            this.operationName = operationName;
        }

        /**
         * A null or EMPTY context adds no parent.
         */
        @Override
        public SpanBuilder asChildOf(io.opentracing.SpanContext parent) {
            if (parent != null && !SpanContext.EMPTY.equals(parent)) {
                this.parent = (SpanContext) parent;
            }
            return this;
        }

        @Override
        public SpanBuilder asChildOf(Span parent) {
            // A null span becomes a null context, which the other overload ignores.
            return asChildOf(parent == null ? null : parent.context());
        }

        @Override
        public SpanBuilder addReference(String referenceType, io.opentracing.SpanContext referencedContext) {
            // FOLLOWS_FROM is treated the same as CHILD_OF; any other reference type is ignored
            // and leaves the parent as it was.
            return References.CHILD_OF.equals(referenceType) || References.FOLLOWS_FROM.equals(referenceType)
                    ? asChildOf(referencedContext) : this;
        }

        @Override
        public SpanBuilder ignoreActiveSpan() {
            this.ignoreActiveSpan = true;
            return this;
        }

        @Override
        public SpanBuilder withTag(String key, String value) {
            tags.put(key, value);
            return this;
        }

        @Override
        public SpanBuilder withTag(String key, boolean value) {
            tags.put(key, value);
            return this;
        }

        @Override
        public SpanBuilder withTag(String key, Number value) {
            tags.put(key, value);
            return this;
        }

        @Override
        public <T> SpanBuilder withTag(Tag<T> tag, T value) {
            // Stored under the tag's string key, so it replaces any value given for the same key
            // by another withTag call.
            tags.put(tag.getKey(), value);
            return this;
        }

        @Override
        public SpanBuilder withStartTimestamp(long microseconds) {
            this.startMicros = microseconds;
            return this;
        }

        /**
         * Without an explicit parent, and unless ignoreActiveSpan was called, the active span is
         * the parent. A child takes its parent's trace id and baggage; a root starts a new trace.
         */
        @Override
        public ScopeSpan start() {
            // The active span is read only when no parent was given, so an explicit parent always
            // wins over it.
            if (parent == null && !ignoreActiveSpan && activeSpan() != null) {
                asChildOf(activeSpan());
            }
            // A root gets fresh trace and span ids and no parent id; a child keeps the parent's
            // trace id and records the parent's span id, and the SpanContext constructor copies
            // the baggage map.
            SpanContext context = parent == null
                    ? new SpanContext(newId(), newId(), null, Collections.<String, String>emptyMap())
                    : new SpanContext(parent.traceId, newId(), parent.spanId, parent.baggage);
            return new ScopeSpan(ScopeTracer.this, operationName,
                    startMicros == 0L ? ScopeSpan.nowMicros() : startMicros, tags, context);
        }
    }

    public static class Builder {
        private Reporter reporter;

        public static Builder newDefault() {
            return new Builder();
        }

        public Builder withReporter(Reporter reporter) {
            this.reporter = reporter;
            return this;
        }

        public ScopeTracer build() {
            return new ScopeTracer(this);
        }
    }
}
