/*
 * Traces each TestNG test run as an OpenTracing span by adding exit advice to the four result
 * callbacks of every ITestListener subtype that the system class loader loads. The start advice
 * builds a span with tags for the test name, suite, framework and source link. It activates the
 * span and parks the span and its scope in a shared map keyed by the ITestResult. The success,
 * failure or skip advice later looks that entry up, adds status tags, finishes the span, closes
 * the scope and removes the entry. So the start callback must have run for a result before its end
 * callback can find the span.
 */
package com.pelbedor.scope.rules;

import com.pelbedor.scope.rules.transformer.ScopeAgentAdvicedTransformer;
import com.pelbedor.scope.tracing.ScopeSpanContainer;
import com.pelbedor.scope.tracing.coverage.CoverageUtils;
import com.pelbedor.scope.tracing.coverage.ScopeCoverageContainer;
import com.pelbedor.scope.tracing.coverage.ScopeCoverageExtractor;
import com.pelbedor.scope.tracing.events.EventFieldsFactory;
import com.pelbedor.scope.tracing.events.exception.ThrowableEvent;
import com.pelbedor.scope.tracing.utils.SpanUtils;
import com.pelbedor.scope.tracing.utils.sourcecode.ExceptionSourceCodeFactory;
import com.pelbedor.scope.tracing.utils.sourcecode.ExceptionSourceCodeFrame;
import com.pelbedor.scope.tracing.utils.sourcecode.SourceCodeFrame;
import com.pelbedor.scope.tracing.utils.sourcecode.SourceCodeFrameFactory;
import com.pelbedor.scope.tracing.utils.tag.TagKeys;

import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.util.GlobalTracer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.matcher.ElementMatchers;

import org.testng.ITestResult;

/**
 * Attaches {@link ScopeAgentAdvicedTransformer}s to TestNG {@code ITestListener} implementations to trace test executions.
 */
public class TestNGScopeAgentRule extends AbstractScopeAgentRule {

    /**
     * Per-run guards, one map per callback. Every ITestListener subtype is instrumented, so
     * several listeners may report the same run. Each advice records the ITestResult it has
     * handled, one per run of a method, and ignores later calls for it. A map is only read or
     * written inside a block synchronized on that same map.
     */
    public static final Map<ITestResult, Boolean> TEST_WAS_STARTED = new HashMap<>();
    public static final Map<ITestResult, Boolean> TEST_WAS_SUCCEED = new HashMap<>();
    public static final Map<ITestResult, Boolean> TEST_WAS_FAILED = new HashMap<>();
    public static final Map<ITestResult, Boolean> TEST_WAS_SKIPPED = new HashMap<>();
    /**
     * Carries the span and its scope from onTestStart to whichever end callback runs for the same
     * run. The entry is removed once the span is finished.
     */
    public static final Map<ITestResult, ScopeSpanContainer> SCOPE_SPAN_CONTAINER_BY_TEST_RESULT_MAP = new ConcurrentHashMap<>();

    @Override
    protected String instrumentedClassName() {
        // The transformers match subtypes of the class with this name, so every listener
        // implementation is woven, not just the interface.
        return "org.testng.ITestListener";
    }

    @Override
    protected Iterable<? extends AgentBuilder> transformers() {
        // ignore(none()) clears Byte Buddy's default ignore matcher, and the redefinition strategy
        // lets listener classes loaded before the agent attached be rewritten too. Each
        // type/transform pair below adds one advice class to one named callback, and only types
        // from the system class loader match.
        return Collections.singleton(new AgentBuilder.Default()
                .ignore(ElementMatchers.none())
                .with(AgentBuilder.InitializationStrategy.NoOp.INSTANCE)
                .with(AgentBuilder.RedefinitionStrategy.REDEFINITION)
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .type(ElementMatchers.isSubTypeOf(instrumentedClass()), ElementMatchers.isSystemClassLoader())
                .transform(new ScopeAgentAdvicedTransformer(TestNGStartedTestAdvice.class, ElementMatchers.named("onTestStart")))

                .type(ElementMatchers.isSubTypeOf(instrumentedClass()), ElementMatchers.isSystemClassLoader())
                .transform(new ScopeAgentAdvicedTransformer(TestNGSucceedTestAdvice.class, ElementMatchers.named("onTestSuccess")))

                .type(ElementMatchers.isSubTypeOf(instrumentedClass()), ElementMatchers.isSystemClassLoader())
                .transform(new ScopeAgentAdvicedTransformer(TestNGFailedTestAdvice.class, ElementMatchers.named("onTestFailure")))

                .type(ElementMatchers.isSubTypeOf(instrumentedClass()), ElementMatchers.isSystemClassLoader())
                .transform(new ScopeAgentAdvicedTransformer(TestNGSkippedTestAdvice.class, ElementMatchers.named("onTestSkipped"))));
    }

    /**
     * Advice @OnMethodExit for method `onTestStart`
     */
    public static class TestNGStartedTestAdvice {

        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) ITestResult testResult) {
            // Holding the lock across check and put means only one span is started per run,
            // even when listeners fire on different threads.
            synchronized (TEST_WAS_STARTED) {
                // An absent key gives null, which counts as not started, so the first call for a
                // result goes ahead.
                if (Boolean.TRUE.equals(TEST_WAS_STARTED.get(testResult))) {
                    return;
                }
                final Tracer tracer = GlobalTracer.get();
                // The frame is built from the instance name and the method name; its link path
                // becomes the span's source tag.
                final SourceCodeFrame sourceCodeFrame = SourceCodeFrameFactory.INSTANCE.createFrame(testResult.getInstanceName(), testResult.getMethod().getMethodName());
                // ignoreActiveSpan makes this a root span even if another span is active on this
                // thread, so a test never becomes the child of an earlier test's span.
                final Span span = tracer.buildSpan(testResult.getName())
                        .ignoreActiveSpan()
                        .withTag(TagKeys.SPAN_KIND, "test")
                        .withTag("test.name", testResult.getName())
                        .withTag("test.suite", testResult.getInstanceName())
                        .withTag("test.framework", "TestNG")
                        .withTag("source", sourceCodeFrame.getLinkPath())
                        .start();
                // Baggage travels with the span context, so spans started under this one also
                // carry the test trace kind.
                span.setBaggageItem("trace.kind", "test");
                // Activating the span makes it the thread's active span, so spans created while
                // the test body runs become its children. The scope is kept so an end advice can
                // close it later.
                SCOPE_SPAN_CONTAINER_BY_TEST_RESULT_MAP.put(testResult, new ScopeSpanContainer(span, tracer.activateSpan(span)));
                // The result is marked only after the container is stored, so an end advice never
                // sees a started flag without its span.
                TEST_WAS_STARTED.put(testResult, true);
            }
        }
    }

    /**
     * Advice @OnMethodExit for method `onTestSuccess`
     */
    public static class TestNGSucceedTestAdvice {

        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) ITestResult testResult) {
            // This locks the success map only, not the start map, so it does not wait on start
            // advice running for other results.
            synchronized (TEST_WAS_SUCCEED) {
                if (Boolean.TRUE.equals(TEST_WAS_SUCCEED.get(testResult))) {
                    return;
                }

                // Relies on onTestStart having stored a container for this same run.
                final ScopeSpanContainer scopeSpanContainer = SCOPE_SPAN_CONTAINER_BY_TEST_RESULT_MAP.get(testResult);
                final Span span = scopeSpanContainer.getSpan();

                // An explicit false error tag marks the span as a pass rather than leaving the
                // error state unset.
                span.setTag("error", false);
                span.setTag("test.status", "PASS");

                final ScopeCoverageExtractor coverageExtractor = CoverageUtils.INSTANCE.getExtractor();
                // Coverage is looked up by the test method's toString, so the extractor must key
                // its data the same way.
                final ScopeCoverageContainer coverageContainer = coverageExtractor.extract(testResult.getMethod().toString());
                SpanUtils.INSTANCE.setTagObject(span, "test.coverage", coverageContainer);

                // The span is finished before its scope is closed and its entry removed, so the
                // tags set above are on the span when it ends.
                span.finish();
                scopeSpanContainer.getScope().close();
                SCOPE_SPAN_CONTAINER_BY_TEST_RESULT_MAP.remove(testResult);
                // The success flag is set last, so a run that threw before this point is not
                // marked as handled.
                TEST_WAS_SUCCEED.put(testResult, true);
            }
        }
    }

    /**
     * Advice @OnMethodExit for method `onTestFailure`
     */
    public static class TestNGFailedTestAdvice {

        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) ITestResult testResult) {
            synchronized (TEST_WAS_FAILED) {
                if (Boolean.TRUE.equals(TEST_WAS_FAILED.get(testResult))) {
                    return;
                }

                final ScopeSpanContainer scopeSpanContainer = SCOPE_SPAN_CONTAINER_BY_TEST_RESULT_MAP.get(testResult);
                final Span span = scopeSpanContainer.getSpan();

                // Two throwables drive the result. The event type comes from the throwable that
                // the frame factory picks as the user's, while the status tag uses the result's
                // throwable directly. For a plain AssertionError the span gets FAIL and a
                // test_failure event; for any other exception it gets ERROR and an error event.
                final Throwable throwable = testResult.getThrowable();
                ExceptionSourceCodeFrame exceptionSourceCodeFrame = ExceptionSourceCodeFactory.INSTANCE.createFrame(throwable);
                final ThrowableEvent.Builder throwableEventBuilder = ThrowableEvent.newBuilder();
                throwableEventBuilder
                        .withEventType(exceptionSourceCodeFrame.getUserThrowable() instanceof AssertionError ? "test_failure" : "error")
                        .withThrowable(exceptionSourceCodeFrame.getUserThrowable())
                        .withSource(exceptionSourceCodeFrame.getSourceCodeFrame().getLinkPath());

                span.setTag("error", true);
                span.setTag("test.status", throwable instanceof AssertionError ? "FAIL" : "ERROR");
                // The exception event is logged as span fields, with its source link and
                // throwable.
                span.log(EventFieldsFactory.INSTANCE.createFields(throwableEventBuilder.build()));

                final ScopeCoverageExtractor coverageExtractor = CoverageUtils.INSTANCE.getExtractor();
                // Coverage is attached on failure as well, just as on success.
                final ScopeCoverageContainer coverageContainer = coverageExtractor.extract(testResult.getMethod().toString());
                SpanUtils.INSTANCE.setTagObject(span, "test.coverage", coverageContainer);

                span.finish();
                scopeSpanContainer.getScope().close();
                SCOPE_SPAN_CONTAINER_BY_TEST_RESULT_MAP.remove(testResult);
                TEST_WAS_FAILED.put(testResult, true);
            }
        }
    }

    /**
     * Advice @OnMethodExit for method `onTestSkipped`
     */
    public static class TestNGSkippedTestAdvice {

        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) ITestResult testResult) {
            synchronized (TEST_WAS_SKIPPED) {
                if (Boolean.TRUE.equals(TEST_WAS_SKIPPED.get(testResult))) {
                    return;
                }
                final ScopeSpanContainer scopeSpanContainer = SCOPE_SPAN_CONTAINER_BY_TEST_RESULT_MAP.get(testResult);
                // A test skipped before it started, after a failed dependency or configuration
                // method, has no span.
                if (scopeSpanContainer == null) {
                    return;
                }
                final Span span = scopeSpanContainer.getSpan();
                // A skip is not an error and gets no coverage tag, only the SKIP status.
                span.setTag("error", false);
                span.setTag("test.status", "SKIP");

                span.finish();
                scopeSpanContainer.getScope().close();
                SCOPE_SPAN_CONTAINER_BY_TEST_RESULT_MAP.remove(testResult);
                // This flag is set only when a span was found; a skip without a span leaves it
                // unset and returns early.
                TEST_WAS_SKIPPED.put(testResult, true);
            }
        }
    }
}
