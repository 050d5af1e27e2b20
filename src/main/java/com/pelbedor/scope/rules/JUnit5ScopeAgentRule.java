/*
 * Instruments every TestExecutionListener implementation loaded by the system class loader so that
 * JUnit Platform test executions become OpenTracing spans. executionStarted opens and activates a
 * span and stores it by TestIdentifier, and executionFinished tags error, status and coverage,
 * logs any throwable, finishes the span and closes its scope. executionSkipped sends a span that
 * is already finished with status SKIP. Because every listener implementation carries the advice,
 * one event can reach several listeners; the three WAS_ maps, each locked on itself, make each
 * advice act once per identifier. Container identifiers are ignored, so only test leaves produce
 * spans.
 */
package com.pelbedor.scope.rules;

import com.pelbedor.scope.rules.model.JUnit5ScopeTestDisplayName;
import com.pelbedor.scope.rules.model.JUnit5ScopeUniqueId;
import com.pelbedor.scope.rules.transformer.ScopeAgentAdvicedTransformer;
import com.pelbedor.scope.tracing.ScopeSpanContainer;
import com.pelbedor.scope.tracing.coverage.CoverageUtils;
import com.pelbedor.scope.tracing.coverage.ScopeCoverageContainer;
import com.pelbedor.scope.tracing.coverage.ScopeCoverageExtractor;
import com.pelbedor.scope.tracing.events.EventFieldsFactory;
import com.pelbedor.scope.tracing.events.exception.ThrowableEvent;
import com.pelbedor.scope.tracing.jdk.OptionalMapper;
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
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatchers;

import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;

public class JUnit5ScopeAgentRule extends AbstractScopeAgentRule {

	/**
	 * Plain HashMaps, touched only inside a block synchronized on the map itself. Entries are only
	 * ever added, so once an identifier is marked, it stays marked.
	 */
	public static final Map<TestIdentifier, Boolean> TEST_IDENTIFIER_WAS_STARTED = new HashMap<TestIdentifier, Boolean>();
	public static final Map<TestIdentifier, Boolean> TEST_IDENTIFIER_WAS_FINISHED = new HashMap<TestIdentifier, Boolean>();
	public static final Map<TestIdentifier, Boolean> TEST_IDENTIFIER_WAS_SKIPPED = new HashMap<TestIdentifier, Boolean>();
	/**
	 * Open spans with their scopes: put on start, read and removed on finish.
	 */
	public static final Map<TestIdentifier, ScopeSpanContainer> SCOPE_SPAN_CONTAINER_BY_TEST_IDENTIFIER_MAP = new ConcurrentHashMap<TestIdentifier, ScopeSpanContainer>();

	@Override
	protected String instrumentedClassName() {
		// Matched with isSubTypeOf, so every implementation of this interface receives the
		// advices, not the interface itself.
		return "org.junit.platform.launcher.TestExecutionListener";
	}

	@Override
	protected Iterable<? extends AgentBuilder> transformers() {
		return Collections.singleton(
				new AgentBuilder.Default()
						.ignore(ElementMatchers.<TypeDescription>none())
						.with(AgentBuilder.InitializationStrategy.NoOp.INSTANCE)
						.with(AgentBuilder.RedefinitionStrategy.REDEFINITION)
						.with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
						.type(ElementMatchers.<TypeDescription>isSubTypeOf(instrumentedClass()), ElementMatchers.isSystemClassLoader())
						.transform(new ScopeAgentAdvicedTransformer(
								JUnit5ScopeAgentRule.JUnit5StartedTestAdvice.class,
								ElementMatchers.<MethodDescription>named("executionStarted")
						))
						.type(ElementMatchers.<TypeDescription>isSubTypeOf(instrumentedClass()), ElementMatchers.isSystemClassLoader())
						.transform(new ScopeAgentAdvicedTransformer(
								JUnit5ScopeAgentRule.JUnit5FinishedTestAdvice.class,
								ElementMatchers.<MethodDescription>named("executionFinished")
						))
						.type(ElementMatchers.<TypeDescription>isSubTypeOf(instrumentedClass()), ElementMatchers.isSystemClassLoader())
						.transform(new ScopeAgentAdvicedTransformer(
								JUnit5ScopeAgentRule.JUnit5DisabledTestAdvice.class,
								ElementMatchers.<MethodDescription>named("executionSkipped")
						))
		);
	}

	public static class JUnit5StartedTestAdvice {
		@Advice.OnMethodExit
		public static void exit(
				@Advice.This TestExecutionListener thiz,
				@Advice.Argument(0) TestIdentifier testIdentifier
		) {
			// Containers such as engines and test classes get no span of their own.
			if (testIdentifier.isContainer()) {
				return;
			}

			// The check and the put happen under one lock, so two listeners receiving the same
			// start create only one span.
			synchronized (TEST_IDENTIFIER_WAS_STARTED) {
				if (Boolean.TRUE.equals(TEST_IDENTIFIER_WAS_STARTED.get(testIdentifier))) {
					return;
				}

				Tracer tracer = GlobalTracer.get();
				// Class and method names from the unique-id wrapper feed the source frame and the
				// suite tag; the display name becomes the span name and test.name.
				JUnit5ScopeUniqueId jUnit5ScopeUniqueId = new JUnit5ScopeUniqueId(testIdentifier.getUniqueId());
				JUnit5ScopeTestDisplayName jUnit5ScopeTestDisplayName = new JUnit5ScopeTestDisplayName(testIdentifier.getDisplayName());
				SourceCodeFrame sourceCodeFrame = SourceCodeFrameFactory.INSTANCE.createFrame(
						jUnit5ScopeUniqueId.getClassName(),
						jUnit5ScopeUniqueId.getMethodName()
				);
				Span span = tracer.buildSpan(jUnit5ScopeTestDisplayName.get()).ignoreActiveSpan()
						.withTag(TagKeys.SPAN_KIND, "test")
						.withTag("test.name", jUnit5ScopeTestDisplayName.get())
						.withTag("test.suite", jUnit5ScopeUniqueId.getClassName())
						.withTag("test.framework", "JUnit5")
						.withTag("source", sourceCodeFrame.getLinkPath())
						.start();
				span.setBaggageItem("trace.kind", "test");

				// Update testIdentifier -> ScopeSpanContainer
				SCOPE_SPAN_CONTAINER_BY_TEST_IDENTIFIER_MAP.put(testIdentifier, new ScopeSpanContainer(span, tracer.activateSpan(span)));
				// Mark as started so a repeated call creates no second span for this testIdentifier.
				TEST_IDENTIFIER_WAS_STARTED.put(testIdentifier, Boolean.TRUE);
			}
		}
	}

	public static class JUnit5FinishedTestAdvice {
		@Advice.OnMethodExit
		public static void exit(
				@Advice.This TestExecutionListener thiz,
				@Advice.Argument(0) TestIdentifier testIdentifier,
				@Advice.Argument(1) TestExecutionResult testExecutionResult
		) {
			if (testIdentifier.isContainer()) {
				return;
			}

			synchronized (TEST_IDENTIFIER_WAS_FINISHED) {
				if (Boolean.TRUE.equals(TEST_IDENTIFIER_WAS_FINISHED.get(testIdentifier))) {
					return;
				}

				// Depends on the started advice having stored a container for an equal identifier.
				ScopeSpanContainer scopeSpanContainer = SCOPE_SPAN_CONTAINER_BY_TEST_IDENTIFIER_MAP.get(testIdentifier);
				Span span = scopeSpanContainer.getSpan();
				// Any status other than SUCCESSFUL, for example FAILED or ABORTED, sets
				// error=true.
				span.setTag("error", !TestExecutionResult.Status.SUCCESSFUL.equals(testExecutionResult.getStatus()));

				// Test status is decided by whether a throwable is present: an ABORTED result with
				// no throwable ends up with error=true but test.status=PASS.
				Throwable throwable = (Throwable) OptionalMapper.getByMethod(testExecutionResult, "getThrowable");

				if (throwable != null) {
					ExceptionSourceCodeFrame exceptionSourceCodeFrame = ExceptionSourceCodeFactory.INSTANCE.createFrame(
							throwable
					);
					ThrowableEvent.Builder throwableEventBuilder = ThrowableEvent.newBuilder();

					throwableEventBuilder
							.withEventType((exceptionSourceCodeFrame.getUserThrowable() instanceof AssertionError) ? "test_failure" : "error")
							.withThrowable(exceptionSourceCodeFrame.getUserThrowable())
							.withSource(exceptionSourceCodeFrame.getSourceCodeFrame().getLinkPath());

					// Status uses the raw throwable, while the event type uses the user throwable
					// chosen by the source frame.
					span.setTag("test.status", (throwable instanceof AssertionError) ? "FAIL" : "ERROR");
					span.log(EventFieldsFactory.INSTANCE.createFields(throwableEventBuilder.build()));
				} else {
					span.setTag("test.status", "PASS");
				}

				// Extract and save coverage information
				ScopeCoverageExtractor coverageExtractor = CoverageUtils.INSTANCE.getExtractor();
				// Coverage is keyed by the JUnit unique id string here, not by a class_method key.
				ScopeCoverageContainer coverageContainer = coverageExtractor.extract(testIdentifier.getUniqueId());
				SpanUtils.INSTANCE.setTagObject(span, "test.coverage", coverageContainer);

				span.finish();

				// Closing the scope after finishing deactivates the span that the started advice
				// activated.
				scopeSpanContainer.getScope().close();

				// Avoid another span being sent for this testIdentifier
				// Uses the previous defined Map TEST_IDENTIFIER_WAS_FINISHED
				SCOPE_SPAN_CONTAINER_BY_TEST_IDENTIFIER_MAP.remove(testIdentifier);
				// Marked only after the work is done, still under the lock, so a second listener
				// finishing the same test returns at the check above.
				TEST_IDENTIFIER_WAS_FINISHED.put(testIdentifier, Boolean.TRUE);
			}
		}
	}

	/**
	 * A skipped test never fires start or finish, so a span is built and finished here without
	 * entering the span map.
	 */
	public static class JUnit5DisabledTestAdvice {
		@Advice.OnMethodExit
		public static void exit(
				@Advice.This TestExecutionListener thiz,
				@Advice.Argument(0) TestIdentifier testIdentifier,
				@Advice.Argument(1) String reason
		) {
			if (testIdentifier.isContainer()) {
				return;
			}

			// Has its own lock and map, separate from start and finish, so skipping is
			// deduplicated on its own.
			synchronized (TEST_IDENTIFIER_WAS_SKIPPED) {
				if (Boolean.TRUE.equals(TEST_IDENTIFIER_WAS_SKIPPED.get(testIdentifier))) {
					return;
				}

				Tracer tracer = GlobalTracer.get();
				JUnit5ScopeUniqueId jUnit5ScopeUniqueId = new JUnit5ScopeUniqueId(testIdentifier.getUniqueId());
				JUnit5ScopeTestDisplayName jUnit5ScopeTestDisplayName = new JUnit5ScopeTestDisplayName(testIdentifier.getDisplayName());
				SourceCodeFrame sourceCodeFrame = SourceCodeFrameFactory.INSTANCE.createFrame(
						jUnit5ScopeUniqueId.getClassName(),
						jUnit5ScopeUniqueId.getMethodName()
				);
				Span span = tracer.buildSpan(jUnit5ScopeTestDisplayName.get()).ignoreActiveSpan()
						.withTag(TagKeys.SPAN_KIND, "test")
						.withTag("test.name", jUnit5ScopeTestDisplayName.get())
						.withTag("test.suite", jUnit5ScopeUniqueId.getClassName())
						.withTag("test.framework", "JUnit5")
						.withTag("test.status", "SKIP")
						.withTag("source", sourceCodeFrame.getLinkPath())
						.withTag("error", false)
						.start();
				span.setBaggageItem("trace.kind", "test");
				// Finished immediately; the reason argument is received but not recorded on the
				// span.
				span.finish();

				// Mark as skipped so a repeated call sends no second span for this testIdentifier.
				TEST_IDENTIFIER_WAS_SKIPPED.put(testIdentifier, Boolean.TRUE);
			}
		}
	}
}
