/*
 * Fixture for TracerIT. With no arguments it uses the global tracer to make a parent span with
 * baggage, a child inside it that logs an error, a log event and a custom event, and a root span
 * that ignores the active one. It then reads its own report from the API to see whether the child
 * was already sent. With arguments it builds its own ScopeTracer around the sender named by the
 * first argument, finishes one span, closes the tracer and prints "went on".
 */
package com.pelbedor.scope.it.test;

import com.pelbedor.scope.tracing.ScopeTracer;
import com.pelbedor.scope.tracing.events.EventFieldsFactory;
import com.pelbedor.scope.tracing.events.custom.CustomEvent;
import com.pelbedor.scope.tracing.events.exception.ThrowableEvent;
import com.pelbedor.scope.tracing.events.log.LogEvent;
import com.pelbedor.scope.tracing.events.log.LogLevel;
import com.pelbedor.scope.tracing.reporter.internal.RemoteReporter;
import com.pelbedor.scope.tracing.sender.Sender;
import com.pelbedor.scope.tracing.sender.internal.LoggingSender;
import com.pelbedor.scope.tracing.sender.internal.NoopSender;
import com.pelbedor.scope.tracing.sender.internal.OkHttpSender;

import com.pelbedor.scope.tracing.utils.metadata.MetadataValues;

import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.util.GlobalTracer;

import java.net.URL;

/** Makes spans through the global tracer, or through a tracer of its own with the sender named. */
public class TracerFixture {
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            Tracer tracer = GlobalTracer.get();
            Span parent = tracer.buildSpan("parent").withTag("kind", "outer").start();
            parent.setBaggageItem("user", "ana");
            // Activating parent makes it the implicit parent of child and passes its baggage on.
            try (Scope scope = tracer.activateSpan(parent)) {
                Span child = tracer.buildSpan("child").withTag("count", 2).withTag("on", true).start();
                child.log(EventFieldsFactory.INSTANCE.createFields(ThrowableEvent.newBuilder().withEventType("error")
                        .withThrowable(new IllegalStateException("bad", new RuntimeException("root"))).build()));
                child.log(EventFieldsFactory.INSTANCE.createFields(LogEvent.newBuilder().withMessage("hello")
                        .withLogLevel(LogLevel.INFO).build()));
                child.log(EventFieldsFactory.INSTANCE.createFields(CustomEvent.newBuilder().putField("event", "custom").build()));
                child.finish();
                // ignoreActiveSpan makes root start a new trace even though parent is active.
                tracer.buildSpan("root").ignoreActiveSpan().start().finish();
            }
            parent.finish();
            // Gives the reporter time to send before the report is read; TracerIT sets a short
            // flush interval for this.
            Thread.sleep(1500);
            URL report = new URL(System.getenv("SCOPE_API_ENDPOINT") + "/reports/" + MetadataValues.AGENT_ID);
            String sent = new String(report.openStream().readAllBytes());
            System.out.println("sent before exit: " + sent.contains("\"operation\":\"child\""));
            return;
        }
        // args[1] is the endpoint, and args[2], when given, becomes the builder's second value;
        // otherwise null is passed.
        Sender sender = args[0].equals("logging") ? new LoggingSender()
                : args[0].equals("noop") ? new NoopSender()
                : OkHttpSender.Builder.newDefault(args[1], args.length > 2 ? args[2] : null).build();
        // The long flush interval leaves the sending to tracer.close(), so each run reports its
        // single span there.
        RemoteReporter reporter = RemoteReporter.Builder.newDefault().withFlushInterval(60000).withSender(sender).build();
        ScopeTracer tracer = ScopeTracer.Builder.newDefault().withReporter(reporter).build();
        tracer.buildSpan("sent-by-" + args[0]).start().finish();
        tracer.close();
        System.out.println("went on");
    }
}
