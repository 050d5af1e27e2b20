/*
 * Instruments JUnit4's RunNotifier with Byte Buddy exit advices so that each test run becomes an
 * OpenTracing span. The started advice opens and activates a span and stores it in a shared map
 * keyed by class and method name. The failure advice records "FAIL" or "ERROR" in a second map and
 * logs the throwable as an event on that span. The finished advice reads both maps, tags status
 * and coverage, finishes the span, closes its scope and removes both entries, so the calls must
 * arrive in the order started, failure, finished. Ignored tests get a span that is created and
 * finished at once with status SKIP.
 */
package com.pelbedor.scope.rules;

import com.pelbedor.scope.rules.transformer.ScopeAgentAdvicedTransformer;
import com.pelbedor.scope.tracing.ScopeSpanContainer;
import com.pelbedor.scope.tracing.coverage.CoverageUtils;
import com.pelbedor.scope.tracing.coverage.ScopeCoverageContainer;
import com.pelbedor.scope.tracing.coverage.ScopeCoverageExtractor;
import com.pelbedor.scope.tracing.events.EventFieldsFactory;
import com.pelbedor.scope.tracing.events.exception.ThrowableEvent;
import com.pelbedor.scope.tracing.logger.ScopeLogger;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatchers;

import org.apache.commons.lang3.StringUtils;
import org.junit.runner.Description;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.slf4j.Logger;

public class JUnit4ScopeAgentRule extends AbstractScopeAgentRule {

    public static final Logger LOG = ScopeLogger.INSTANCE;
    /**
     * Failure status keyed like the span containers below. An absent entry means the test passed.
     * Values are "FAIL" or "ERROR".
     */
    public static final Map<String, String> TEST_STATUS_MAP = new ConcurrentHashMap<String, String>();
    /**
     * Open test spans with their activated scopes, keyed as class name + "_" + method name, for
     * example "com.acme.FooTest_testBar". Filled on start, read on failure and finish, removed on
     * finish; a second start for the same key replaces the earlier entry.
     */
    public static final Map<String, ScopeSpanContainer> SCOPE_SPAN_CONTAINER_BY_CLASSNAME_AND_METHOD_MAP = new ConcurrentHashMap<String, ScopeSpanContainer>();

    @Override
    protected String instrumentedClassName() {
        return "org.junit.runner.notification.RunNotifier";
    }

    @Override
    public Iterable<? extends AgentBuilder> transformers() {
        return Collections.singleton(
                new AgentBuilder.Default()
                        .ignore(ElementMatchers.<TypeDescription>none())
                        .with(AgentBuilder.InitializationStrategy.NoOp.INSTANCE)
                        .with(AgentBuilder.RedefinitionStrategy.REDEFINITION)
                        .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                        .type(ElementMatchers.<TypeDescription>is(instrumentedClass()), ElementMatchers.isSystemClassLoader())
                        .transform(new ScopeAgentAdvicedTransformer(
                                JUnit4ScopeAgentRule.JUnit4StartedTestAdvice.class,
                                ElementMatchers.<MethodDescription>named("fireTestStarted")
                        ))
                        .type(ElementMatchers.<TypeDescription>is(instrumentedClass()), ElementMatchers.isSystemClassLoader())
                        .transform(new ScopeAgentAdvicedTransformer(
                                JUnit4ScopeAgentRule.JUnit4FailureTestAdvice.class,
                                ElementMatchers.<MethodDescription>named("fireTestFailure")
                        ))
                        .type(ElementMatchers.<TypeDescription>is(instrumentedClass()), ElementMatchers.isSystemClassLoader())
                        .transform(new ScopeAgentAdvicedTransformer(
                                JUnit4ScopeAgentRule.JUnit4FinishedTestAdvice.class,
                                ElementMatchers.<MethodDescription>named("fireTestFinished")
                        ))
                        .type(ElementMatchers.<TypeDescription>is(instrumentedClass()), ElementMatchers.isSystemClassLoader())
                        .transform(new ScopeAgentAdvicedTransformer(
                                JUnit4ScopeAgentRule.JUnit4IgnoredTestAdvice.class,
                                ElementMatchers.<MethodDescription>named("fireTestIgnored")
                        ))
        );
    }

    /**
     * Runs after fireTestStarted returns, so JUnit's own listeners have already been notified
     * before the span opens.
     */
    public static class JUnit4StartedTestAdvice {
        @Advice.OnMethodExit
        public static void exit(@Advice.This RunNotifier thiz,
                                @Advice.Argument(0) Description description
        ) {
            // Descriptions carrying NotInstrument get no span, and the failure and finished
            // advices return early for them too, so no map lookup happens.
            if (description.getAnnotation(NotInstrument.class) != null) {
                return;
            }
            Tracer tracer = GlobalTracer.get();
            SourceCodeFrame sourceCodeFrame = SourceCodeFrameFactory.INSTANCE.createFrame(
					description.getClassName(),
					description.getMethodName()
			);
            // ignoreActiveSpan makes each test span a root span rather than a child of whatever
            // span is active on the thread.
            Span span = tracer.buildSpan(description.getMethodName()).ignoreActiveSpan()
                    .withTag(TagKeys.SPAN_KIND, "test")
                    .withTag("test.name", description.getMethodName())
                    .withTag("test.suite", description.getClassName())
                    .withTag("test.framework", "JUnit4")
                    .withTag("source", sourceCodeFrame.getLinkPath())
                    .start();
            // Baggage travels to spans created under this one, which marks them as part of a test
            // trace.
            span.setBaggageItem("trace.kind", "test");
            // Activating the span makes spans opened during the test its children; the returned
            // scope is kept so the finished advice can close it.
            ScopeSpanContainer scopeSpanContainer = new ScopeSpanContainer(span, tracer.activateSpan(span));
            SCOPE_SPAN_CONTAINER_BY_CLASSNAME_AND_METHOD_MAP.put(description.getClassName() + "_" + description.getMethodName(), scopeSpanContainer);
            LOG.info("JUnit4StartedTestAdvice#exit - Active Span: " + span);
        }
    }

    /**
     * Runs after fireTestFinished and depends on the started advice having stored a container
     * under the same key.
     */
    public static class JUnit4FinishedTestAdvice {
        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) Description description) {
        	
            if (description.getAnnotation(NotInstrument.class) != null) {
                return;
            }
        	
        	String descriptionId = description.getClassName() + "_" + description.getMethodName();
            ScopeSpanContainer scopeSpanContainer = SCOPE_SPAN_CONTAINER_BY_CLASSNAME_AND_METHOD_MAP.get(descriptionId);
            // Null when no failure was reported, and StringUtils treats null as empty: with null
            // the tags become error=false and test.status=PASS, and with "ERROR" they become
            // error=true and test.status=ERROR.
            String failedOrErrorStatus = TEST_STATUS_MAP.get(descriptionId);
            Span span = scopeSpanContainer.getSpan();

			// Set boolean tag for if this span was an error
            span.setTag("error", StringUtils.isNotEmpty(failedOrErrorStatus))
					.setTag("test.status", StringUtils.isEmpty(failedOrErrorStatus) ? "PASS" : failedOrErrorStatus);

			// Extract and save coverage information
			ScopeCoverageExtractor coverageExtractor = CoverageUtils.INSTANCE.getExtractor();
			// Coverage is looked up by the same class_method key and attached as an object tag
			// before the span is finished.
			ScopeCoverageContainer coverageContainer = coverageExtractor.extract(descriptionId);
			SpanUtils.INSTANCE.setTagObject(span, "test.coverage", coverageContainer);
			
            // Finishing records the span's end; closing the scope afterwards deactivates it on
            // this thread.
            span.finish();
            scopeSpanContainer.getScope().close();
            LOG.info("JUnit4FinishedTestAdvice#exit - Finishing Span: " + scopeSpanContainer.getSpan());
            // Removing both entries means a later run of a test with the same key starts with no
            // stale FAIL status or old span.
            TEST_STATUS_MAP.remove(descriptionId);
            SCOPE_SPAN_CONTAINER_BY_CLASSNAME_AND_METHOD_MAP.remove(descriptionId);
        }
    }

    /**
     * Runs after fireTestFailure, between start and finish. It only records status and an event;
     * the finished advice writes the tags.
     */
    public static class JUnit4FailureTestAdvice {
        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) Failure failure) {
            if (failure.getDescription().getAnnotation(NotInstrument.class) != null) {
                return;
            }
            // A null exception is only logged and processing continues; since null is not an
            // AssertionError, the status becomes "ERROR".
            if (failure.getException() == null) {
                LOG.info("Failure Exception is Null");
            }
            String descriptionId = failure.getDescription().getClassName() + "_" + failure.getDescription().getMethodName();
            ScopeSpanContainer scopeSpanContainer = SCOPE_SPAN_CONTAINER_BY_CLASSNAME_AND_METHOD_MAP.get(descriptionId);
            // A class-level failure, such as a failing @BeforeClass, has no started test span.
            if (scopeSpanContainer == null) {
                return;
            }
            // AssertionError, which JUnit's assertions throw, maps to "FAIL" and anything else to
            // "ERROR"; for example, a NullPointerException gives "ERROR".
            TEST_STATUS_MAP.put(descriptionId, (failure.getException() instanceof AssertionError) ? "FAIL" : "ERROR");
            ExceptionSourceCodeFrame exceptionSourceCodeFrame = ExceptionSourceCodeFactory.INSTANCE.createFrame(
					failure.getException()
			);
			ThrowableEvent.Builder throwableEventBuilder = ThrowableEvent.newBuilder();
            // The event type is chosen from the user throwable picked by the source frame, while
            // the status above uses the raw exception, so the two are judged on different
            // throwables.
            ThrowableEvent throwableEvent = throwableEventBuilder.withEventType((exceptionSourceCodeFrame.getUserThrowable() instanceof AssertionError) ? "test_failure" : "error")
                    .withThrowable(exceptionSourceCodeFrame.getUserThrowable())
                    .withSource(exceptionSourceCodeFrame.getSourceCodeFrame().getLinkPath())
					.build();
            // The failure goes on the span as a log event, not as a tag.
            scopeSpanContainer.getSpan().log(EventFieldsFactory.INSTANCE.createFields(throwableEvent));
        }
    }

    /**
     * fireTestIgnored has no matching start or finish, so this span never enters either map and is
     * finished within this advice, tagged SKIP with error=false.
     */
    public static class JUnit4IgnoredTestAdvice {
        @Advice.OnMethodExit
        public static void exit(@Advice.This RunNotifier thiz,
                                @Advice.Argument(0) Description description
        ) {
            if (description.getAnnotation(NotInstrument.class) != null) {
                return;
            }
            Tracer tracer = GlobalTracer.get();
            SourceCodeFrame sourceCodeFrame = SourceCodeFrameFactory.INSTANCE.createFrame(
					description.getClassName(),
					description.getMethodName()
			);
            Span span = tracer.buildSpan(description.getMethodName()).ignoreActiveSpan()
                    .withTag(TagKeys.SPAN_KIND, "test")
                    .withTag("test.name", description.getMethodName())
                    .withTag("test.suite", description.getClassName())
                    .withTag("test.framework", "JUnit4")
                    .withTag("test.status", "SKIP")
                    .withTag("source", sourceCodeFrame.getLinkPath())
					.withTag("error", false)
                    .start();
            span.setBaggageItem("trace.kind", "test");
            // Finished immediately, so its duration is only the time taken to build it.
            span.finish();
        }
    }
}
