/*
 * Traces outgoing HTTP calls made through URL.openConnection by adding exit advice to java.net.URL
 * in the bootstrap class loader. The advice code runs inside URL, whose loader cannot see classes
 * on the system class path, so it reaches the tracer, the tag constants and the header inject
 * adapter by reflection, through a ReflectionContext singleton loaded from the system class
 * loader. When a span is already active, it starts a client span with URL, host and port tags,
 * activates it and injects its context into the request headers. It then stores the span and scope
 * under a random UUID, which it also sets on the connection as a marker header.
 */
package com.pelbedor.scope.rules;

import com.pelbedor.scope.rules.transformer.ScopeAgentAdvicedTransformer;
import com.pelbedor.scope.tracing.logger.ScopeLogger;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.UUID;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.matcher.ElementMatchers;

import org.slf4j.Logger;

/**
 * Attaches a {@link ScopeAgentAdvicedTransformer} to {@link URL#openConnection()} to trace HTTP connections.
 */
public class URLScopeAgentRule extends AbstractScopeAgentRule {

    /**
     * Shared agent logger, used by logInfo, which the advice calls by reflection.
     */
    private static final Logger LOGGER = ScopeLogger.INSTANCE;

    @Override
    protected String instrumentedClassName() {
        return "java.net.URL";
    }

    @Override
    protected Iterable<? extends AgentBuilder> transformers() {
        return Collections.singleton(new AgentBuilder.Default()
                .ignore(ElementMatchers.none())
                .with(AgentBuilder.InitializationStrategy.NoOp.INSTANCE)
                .with(AgentBuilder.RedefinitionStrategy.REDEFINITION)
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .type(ElementMatchers.is(instrumentedClass()), ElementMatchers.isBootstrapClassLoader())
                .transform(new ScopeAgentAdvicedTransformer(HttpURLOpenConnectionAdvice.class, ElementMatchers.named("openConnection"))));
    }

    /**
     * Called by reflection from the advice. It files the span under the UUID that the connection
     * carries in its marker header.
     */
    public void putSpanByUUID(String uuid, Object span) {
        URLConnectionScopeUtils.getSpanByUuid().put(uuid, span);
    }

    /**
     * This is the scope counterpart of putSpanByUUID, filed under the same UUID so both can be
     * found from one connection.
     */
    public void putScopeByUUID(String uuid, Object scope) {
        URLConnectionScopeUtils.getScopeByUuid().put(uuid, scope);
    }

    public void logInfo(String logInfo) {
        LOGGER.info(logInfo);
    }

    /**
     * Advice @OnMethodExit for method `openConnection`
     */
    public static class HttpURLOpenConnectionAdvice {

        /**
         * With onThrowable set, the exit advice also runs when openConnection throws an
         * IOException. The return value is then null, so the instanceof check fails and nothing is
         * traced.
         */
        @Advice.OnMethodExit(onThrowable = IOException.class)
        public static void exit(@Advice.This URL url,
                                @Advice.Return(readOnly = false) URLConnection urlConnection,
                                @Advice.Thrown Throwable throwable) {
            if (urlConnection instanceof HttpURLConnection) {
                if (urlConnection.getRequestProperty("scope_op_urlconn_uuid") != null) {
                    // we are already instrumented
                    return;
                }
                // Every reflective failure below, such as a missing class, field or method, lands
                // in the catch block.
                try {
                    final HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;

                    // The UUID is the shared key for the span map, the scope map and the marker
                    // header.
                    final String uuid = UUID.randomUUID().toString();

                    // Passing false loads the class through the system loader without running its
                    // static initializers at this point.
                    final Class<?> reflectionContextClass = Class.forName("com.pelbedor.scope.tracing.jdk.reflection.ReflectionContext", false, ClassLoader.getSystemClassLoader());

                    // reflection objects
                    Object reflCtxtInstance = reflectionContextClass.getDeclaredField("INSTANCE").get(null);
                    // getScopeMethod resolves a method from a class name, a method name and
                    // parameter types, and getScopeClass resolves a class by name. All later
                    // lookups go through these two.
                    Method getScopeMethod = reflectionContextClass.getMethod("getScopeMethod", String.class, String.class, Class[].class);
                    Method getScopeClass = reflectionContextClass.getMethod("getScopeClass", String.class);

                    // A fresh instance of this rule is created below only to call its three public
                    // instance methods by reflection.
                    Class<?> urlScopeAgentRuleClass = Class.forName("com.pelbedor.scope.rules.URLScopeAgentRule", false, ClassLoader.getSystemClassLoader());
                    Method putSpanByUUIDMethod = urlScopeAgentRuleClass.getMethod("putSpanByUUID", String.class, Object.class);
                    Method putScopeByUUIDMethod = urlScopeAgentRuleClass.getMethod("putScopeByUUID", String.class, Object.class);
                    Method logInfoMethod = urlScopeAgentRuleClass.getMethod("logInfo", String.class);

                    // Reflexion support
                    Object scopeAgentRule = urlScopeAgentRuleClass.newInstance();

                    Class<?> globalTracerClass = (Class<?>) getScopeClass.invoke(reflCtxtInstance, "io.opentracing.util.GlobalTracer");
                    // GlobalTracer.get is static, so it is invoked below with a null target.
                    Method globalTracerGetMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, globalTracerClass.getName(), "get", new Class[0]);

                    // tracer
                    Object tracer = globalTracerGetMethod.invoke(null);
                    Class<?> tracerClass = tracer.getClass();

                    Method activeSpanMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, tracerClass.getName(), "activeSpan", new Class[0]);
                    // get the current active span.. if is null it's because we are outside of a trace, so we dont create the current trace ...
                    Object spanToRestore = activeSpanMethod.invoke(tracer);
                    if (spanToRestore == null) {
                        return;
                    }

                    // The span is created under the fixed operation name passed here.
                    Method buildSpanMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, tracerClass.getName(), "buildSpan", new Class[]{String.class});
                    // builder
                    Object spanBuilder = buildSpanMethod.invoke(tracer, "temporal_op_name");
                    Class<?> spanBuilderClass = spanBuilder.getClass();

                    Method withTagStringStringMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, spanBuilderClass.getName(), "withTag", new Class[]{String.class, String.class});
                    // Two withTag overloads are resolved: the String one for text tags and the
                    // Number one for the boxed port.
                    Method withTagStringNumberMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, spanBuilderClass.getName(), "withTag", new Class[]{String.class, Number.class});
                    Method startMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, spanBuilderClass.getName(), "start", new Class[0]);

                    Class tagKeysClass = (Class<?>) getScopeClass.invoke(reflCtxtInstance, "com.pelbedor.scope.tracing.utils.tag.TagKeys");
                    Class tagKeysNetworkClass = (Class<?>) getScopeClass.invoke(reflCtxtInstance, "com.pelbedor.scope.tracing.utils.tag.TagKeys$Network");
                    Class tagValuesNetworkClass = (Class<?>) getScopeClass.invoke(reflCtxtInstance, "com.pelbedor.scope.tracing.utils.tag.TagValues$Network");
                    Class baggageKeysClass = (Class<?>) getScopeClass.invoke(reflCtxtInstance, "com.pelbedor.scope.tracing.utils.baggage.BaggageKeys");
                    Class baggageValuesClass = (Class<?>) getScopeClass.invoke(reflCtxtInstance, "com.pelbedor.scope.tracing.utils.baggage.BaggageValues");

                    // Tag keys and values are read by reflection from static fields of the agent's
                    // constant classes, with a null target.
                    withTagStringStringMethod.invoke(spanBuilder, tagKeysClass.getDeclaredField("SPAN_KIND").get(null), tagValuesNetworkClass.getDeclaredField("SPAN_KIND_CLIENT").get(null));
                    withTagStringStringMethod.invoke(spanBuilder, tagKeysNetworkClass.getDeclaredField("HTTP_URL").get(null), httpURLConnection.getURL().toString());
                    withTagStringStringMethod.invoke(spanBuilder, tagKeysNetworkClass.getDeclaredField("PEER_HOSTNAME").get(null), httpURLConnection.getURL().getHost());
                    withTagStringNumberMethod.invoke(spanBuilder, tagKeysNetworkClass.getDeclaredField("PEER_PORT").get(null), httpURLConnection.getURL().getPort());

                    // span
                    Object span = startMethod.invoke(spanBuilder);
                    Class<?> spanClass = span.getClass();

                    Method setBaggageItemMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, spanClass.getName(), "setBaggageItem", new Class[]{String.class, String.class});
                    setBaggageItemMethod.invoke(span, baggageKeysClass.getDeclaredField("TRACE_KIND").get(null), baggageValuesClass.getDeclaredField("TRACE_KIND_TEST").get(null));

                    // The parameter type is taken from the first interface that the concrete span
                    // class declares. If that is not the span interface activateSpan expects, the
                    // lookup throws and the catch block drops tracing for this connection.
                    Method activateSpanMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, tracerClass.getName(), "activateSpan", new Class[]{spanClass.getInterfaces()[0]});
                    // The scope is not closed here; it is stored under the UUID below for later
                    // use.
                    Object scope = activateSpanMethod.invoke(tracer, span);

                    Class spanContextClass = (Class<?>) getScopeClass.invoke(reflCtxtInstance, "io.opentracing.SpanContext");
                    Class formatClass = (Class<?>) getScopeClass.invoke(reflCtxtInstance, "io.opentracing.propagation.Format");
                    Class formatBuiltinClass = (Class<?>) getScopeClass.invoke(reflCtxtInstance, "io.opentracing.propagation.Format$Builtin");

                    Object formatHttpConstant = formatBuiltinClass.getDeclaredField("HTTP_HEADERS").get(null);
                    Class urlConnectionInjectAdapterClass = (Class<?>) getScopeClass.invoke(reflCtxtInstance, "com.pelbedor.scope.rules.propagation.carriers.URLConnectionInjectAdapter");

                    Method contextMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, spanClass.getName(), "context", new Class[0]);
                    Object spanCtxt = contextMethod.invoke(span);
                    // inject trace context to requester
                    Object injectAdapter = urlConnectionInjectAdapterClass.getConstructor(URLConnection.class).newInstance(httpURLConnection);

                    // The parameter types SpanContext, Format and Object match the erased
                    // signature of Tracer.inject, whose carrier type is generic.
                    Method injectMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, tracerClass.getName(), "inject", new Class[]{spanContextClass, formatClass, Object.class});
                    injectMethod.invoke(tracer, spanCtxt, formatHttpConstant, injectAdapter);

                    // Stores the span and its scope under the same uuid that the connection carries
                    // in its header, so both can be found again from the connection.
                    putSpanByUUIDMethod.invoke(scopeAgentRule, uuid, span);
                    putScopeByUUIDMethod.invoke(scopeAgentRule, uuid, scope);
                    logInfoMethod.invoke(scopeAgentRule, "HttpURLOpenConnectionAdvice#exit - Active Span: " + span);

                    // The marker header is set last, so a connection is marked as traced only when
                    // every reflective step above has succeeded.
                    httpURLConnection.setRequestProperty("scope_op_urlconn_uuid", uuid);

                } catch (Exception e) {
                    // A tracing failure is dropped, so openConnection keeps its own result.
                }
            }
        }
    }
}
