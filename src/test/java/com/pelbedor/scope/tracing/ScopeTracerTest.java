/*
 * Checks how ScopeTracer propagates span contexts through text-map carriers. Injecting a context
 * and then extracting it gives an equal context that keeps its baggage. A carrier without a trace
 * id gives SpanContext.EMPTY, and an extracted context becomes the parent of a new span. All tests
 * share one tracer built with a CompositeReporter.
 */
package com.pelbedor.scope.tracing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.pelbedor.scope.tracing.propagation.carriers.TextMapCarrierAdapter;
import com.pelbedor.scope.tracing.reporter.internal.CompositeReporter;

import io.opentracing.Span;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMap;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ScopeTracerTest {

    private final ScopeTracer tracer = ScopeTracer.Builder.newDefault().withReporter(new CompositeReporter()).build();

    @Test
    void injectedContextIsExtractedAgainWithItsBaggage() {
        Span span = tracer.buildSpan("op").start().setBaggageItem("user", "ana maria/ç");
        // Both built-in text formats go through the same round trip, and the baggage assertion
        // below checks how each one encodes values.
        for (Format<TextMap> format : new Format[]{Format.Builtin.HTTP_HEADERS, Format.Builtin.TEXT_MAP}) {
            Map<String, String> carrier = new HashMap<>();
            tracer.inject(span.context(), format, new TextMapCarrierAdapter(carrier));
            SpanContext extracted = tracer.extract(format, new TextMapCarrierAdapter(carrier));
            assertEquals(span.context(), extracted);
            // The span is a root, so its parent is written as parent span id 0.
            assertEquals("0", carrier.get("ot-tracer-parentspanid"));
            // HTTP_HEADERS URL-encodes baggage: the space becomes +, / becomes %2F and ç becomes
            // its UTF-8 bytes %C3%A7, while TEXT_MAP keeps the value unchanged.
            assertEquals(format == Format.Builtin.HTTP_HEADERS ? "ana+maria%2F%C3%A7" : "ana maria/ç",
                    carrier.get("ot-baggage-user"));
        }
    }

    @Test
    void carrierWithoutTraceIdGivesEmptyAndAddsNoParent() {
        Map<String, String> carrier = new HashMap<>();
        carrier.put("ot-tracer-spanid", "a");
        SpanContext extracted = tracer.extract(Format.Builtin.HTTP_HEADERS, new TextMapCarrierAdapter(carrier));
        // A span id alone yields no context; the carrier also needs a trace id.
        assertSame(SpanContext.EMPTY, extracted);
        // Using EMPTY as the parent still starts a root span, so its parent span id stays 0.
        assertEquals("0", ((SpanContext) tracer.buildSpan("root").asChildOf(extracted).start().context()).toParentSpanId());
    }

    @Test
    void extractedContextWithoutParentIsTheParentOfANewSpan() {
        Map<String, String> carrier = new HashMap<>();
        carrier.put("ot-tracer-traceid", "ff");
        carrier.put("ot-tracer-spanid", "1a");
        SpanContext extracted = tracer.extract(Format.Builtin.TEXT_MAP, new TextMapCarrierAdapter(carrier));
        assertEquals("0", extracted.toParentSpanId());
        SpanContext child = (SpanContext) tracer.buildSpan("child").asChildOf(extracted).start().context();
        // The child keeps the extracted trace id ff and takes the extracted span id 1a as its
        // parent span id.
        assertEquals("ff", child.toTraceId());
        assertEquals("1a", child.toParentSpanId());
    }
}
