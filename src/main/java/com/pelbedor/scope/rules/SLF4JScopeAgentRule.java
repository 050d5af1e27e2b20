/*
 * Copies each info, debug, error, warn and trace call on an SLF4J Logger implementation into a log
 * event on the tracer's active span. The transformer binds one of five advice classes by method
 * name to every subtype of org.slf4j.Logger in the system class loader. Each advice runs after the
 * logging call returns, finds the first stack frame with source code, and passes the logger, the
 * raw call arguments, a fixed level and that frame to SLF4JLogEventFactory. The five classes
 * differ only in their level, so keeping them alike means editing all five.
 */
package com.pelbedor.scope.rules;

import com.pelbedor.scope.rules.events.log.SLF4JLogEventFactory;
import com.pelbedor.scope.rules.transformer.ScopeAgentAdvicedTransformer;
import com.pelbedor.scope.tracing.events.EventFieldsFactory;
import com.pelbedor.scope.tracing.events.log.LogLevel;
import com.pelbedor.scope.tracing.logger.ScopeLogger;
import com.pelbedor.scope.tracing.utils.sourcecode.SourceCodeFrame;
import com.pelbedor.scope.tracing.utils.sourcecode.SourceCodeFrameFactory;
import com.pelbedor.scope.tracing.utils.sourcecode.StackTraceElementLocator;

import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.util.GlobalTracer;

import java.util.Collections;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.matcher.ElementMatchers;

import org.slf4j.Logger;

public class SLF4JScopeAgentRule extends AbstractScopeAgentRule {

    /**
     * Maps info calls to LogLevel.INFO; as an exit advice without onThrowable it runs only when
     * the logging call returns normally, so a call that throws adds no event.
     */
    public static class SLF4JLogInfoAdvice {
        @Advice.OnMethodExit
        public static void exit(@Advice.This Logger thiz, @Advice.AllArguments Object[] args) {
            // Calls made through a logger whose name is the ScopeLogger class name add nothing to
            // the span.
            if (ScopeLogger.class.getName().equals(thiz.getName())) {
                return;
            }

            final Tracer tracer = GlobalTracer.get();

            final Span span = tracer.activeSpan();
            // With no active span there is nowhere to log, and the call is left as it was.
            if (span != null) {

                // The frame is taken at exit time and carries the location of the first stack
                // element that has source code.
                final SourceCodeFrame sourceCodeFrame = SourceCodeFrameFactory.INSTANCE.createFrame(StackTraceElementLocator.INSTANCE.getFirstWithSourceCode());
                // All arguments go through as given, so every overload, with or without format
                // arguments, a Throwable or a Marker, reaches the same factory.
                span.log(EventFieldsFactory.INSTANCE.createFields(SLF4JLogEventFactory.INSTANCE.newEvent(thiz, args, LogLevel.INFO, sourceCodeFrame)));
            }
        }
    }

    /**
     * Same steps as the info advice, at LogLevel.DEBUG.
     */
    public static class SLF4JLogDebugAdvice {
        @Advice.OnMethodExit
        public static void exit(@Advice.This Logger thiz, @Advice.AllArguments Object[] args) {
            if (ScopeLogger.class.getName().equals(thiz.getName())) {
                return;
            }

            final Tracer tracer = GlobalTracer.get();

            final Span span = tracer.activeSpan();
            if (span != null) {

                final SourceCodeFrame sourceCodeFrame = SourceCodeFrameFactory.INSTANCE.createFrame(StackTraceElementLocator.INSTANCE.getFirstWithSourceCode());
                span.log(EventFieldsFactory.INSTANCE.createFields(SLF4JLogEventFactory.INSTANCE.newEvent(thiz, args, LogLevel.DEBUG, sourceCodeFrame)));
            }
        }
    }

    /**
     * Same steps as the info advice, at LogLevel.ERROR.
     */
    public static class SLF4JLogErrorAdvice {
        @Advice.OnMethodExit
        public static void exit(@Advice.This Logger thiz, @Advice.AllArguments Object[] args) {
            if (ScopeLogger.class.getName().equals(thiz.getName())) {
                return;
            }

            final Tracer tracer = GlobalTracer.get();

            final Span span = tracer.activeSpan();
            if (span != null) {

                final SourceCodeFrame sourceCodeFrame = SourceCodeFrameFactory.INSTANCE.createFrame(StackTraceElementLocator.INSTANCE.getFirstWithSourceCode());
                span.log(EventFieldsFactory.INSTANCE.createFields(SLF4JLogEventFactory.INSTANCE.newEvent(thiz, args, LogLevel.ERROR, sourceCodeFrame)));
            }
        }
    }

    /**
     * warn calls map to LogLevel.WARNING; otherwise the steps match the info advice.
     */
    public static class SLF4JLogWarnAdvice {
        @Advice.OnMethodExit
        public static void exit(@Advice.This Logger thiz, @Advice.AllArguments Object[] args) {
            if (ScopeLogger.class.getName().equals(thiz.getName())) {
                return;
            }

            final Tracer tracer = GlobalTracer.get();

            final Span span = tracer.activeSpan();
            if (span != null) {

                final SourceCodeFrame sourceCodeFrame = SourceCodeFrameFactory.INSTANCE.createFrame(StackTraceElementLocator.INSTANCE.getFirstWithSourceCode());
                span.log(EventFieldsFactory.INSTANCE.createFields(SLF4JLogEventFactory.INSTANCE.newEvent(thiz, args, LogLevel.WARNING, sourceCodeFrame)));
            }
        }
    }

    /**
     * trace calls map to LogLevel.VERBOSE, as LogLevel has no trace constant used here; otherwise
     * the steps match the info advice.
     */
    public static class SLF4JLogTraceAdvice {
        @Advice.OnMethodExit
        public static void exit(@Advice.This Logger thiz, @Advice.AllArguments Object[] args) {
            if (ScopeLogger.class.getName().equals(thiz.getName())) {
                return;
            }

            final Tracer tracer = GlobalTracer.get();

            final Span span = tracer.activeSpan();
            if (span != null) {

                final SourceCodeFrame sourceCodeFrame = SourceCodeFrameFactory.INSTANCE.createFrame(StackTraceElementLocator.INSTANCE.getFirstWithSourceCode());
                span.log(EventFieldsFactory.INSTANCE.createFields(SLF4JLogEventFactory.INSTANCE.newEvent(thiz, args, LogLevel.VERBOSE, sourceCodeFrame)));
            }
        }
    }

    @Override
    protected String instrumentedClassName() {
        return "org.slf4j.Logger";
    }

    @Override
    protected Iterable<? extends AgentBuilder> transformers() {
        // Five type and transform pairs share one agent builder, each matching the same Logger
        // subtypes and binding one advice class to every overload of one method name. isSubTypeOf
        // reaches the concrete logger classes that hold the method bodies, and an exact name match
        // leaves methods such as isInfoEnabled alone.
        return Collections.singleton(new AgentBuilder.Default()
                .ignore(ElementMatchers.none())
                .with(AgentBuilder.InitializationStrategy.NoOp.INSTANCE)
                .with(AgentBuilder.RedefinitionStrategy.REDEFINITION)
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)

                .type(ElementMatchers.isSubTypeOf(instrumentedClass()), ElementMatchers.isSystemClassLoader())
                .transform(new ScopeAgentAdvicedTransformer(SLF4JLogInfoAdvice.class, ElementMatchers.named("info")))

                .type(ElementMatchers.isSubTypeOf(instrumentedClass()), ElementMatchers.isSystemClassLoader())
                .transform(new ScopeAgentAdvicedTransformer(SLF4JLogDebugAdvice.class, ElementMatchers.named("debug")))

                .type(ElementMatchers.isSubTypeOf(instrumentedClass()), ElementMatchers.isSystemClassLoader())
                .transform(new ScopeAgentAdvicedTransformer(SLF4JLogErrorAdvice.class, ElementMatchers.named("error")))

                .type(ElementMatchers.isSubTypeOf(instrumentedClass()), ElementMatchers.isSystemClassLoader())
                .transform(new ScopeAgentAdvicedTransformer(SLF4JLogWarnAdvice.class, ElementMatchers.named("warn")))

                .type(ElementMatchers.isSubTypeOf(instrumentedClass()), ElementMatchers.isSystemClassLoader())
                .transform(new ScopeAgentAdvicedTransformer(SLF4JLogTraceAdvice.class, ElementMatchers.named("trace")))


        );
    }
}
