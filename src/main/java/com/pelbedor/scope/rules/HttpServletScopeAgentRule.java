/*
 * Instruments `HttpServlet.service(HttpServletRequest, …)` so that each request runs inside a
 * server span. The enter advice reads the request through reflection. It takes a parent context
 * from the string request attributes, or else from the headers. It then starts and activates a
 * span tagged with the URL, the method and peer details, and hands the span and its scope to the
 * exit advice in a `ScopeSpanContainer`. The exit advice reads the response status and any thrown
 * or forwarded exception, tags the span and logs an error event, then finishes the span and closes
 * its scope.
 */
package com.pelbedor.scope.rules;

import com.pelbedor.scope.rules.transformer.ScopeAgentAdvicedTransformer;
import com.pelbedor.scope.tracing.ScopeSpanContainer;
import com.pelbedor.scope.tracing.events.EventFieldsFactory;
import com.pelbedor.scope.tracing.events.exception.ThrowableEvent;
import com.pelbedor.scope.tracing.jdk.reflection.ReflectionContext;
import com.pelbedor.scope.tracing.logger.ScopeLogger;
import com.pelbedor.scope.tracing.propagation.carriers.TextMapCarrierAdapter;
import com.pelbedor.scope.tracing.utils.sourcecode.ExceptionSourceCodeFactory;
import com.pelbedor.scope.tracing.utils.sourcecode.ExceptionSourceCodeFrame;
import com.pelbedor.scope.tracing.utils.tag.TagKeys;

import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.util.GlobalTracer;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class HttpServletScopeAgentRule extends AbstractScopeAgentRule {

    public static final Logger LOGGER = ScopeLogger.INSTANCE;

    @Override
    protected String instrumentedClassName() {
        return "javax.servlet.http.HttpServlet";
    }

    @Override
    protected Iterable<? extends AgentBuilder> transformers() {
        // The request type is resolved through `ReflectionContext` at runtime. Only `service`
        // overloads whose first parameter is exactly this type match, so `service(ServletRequest,
        // ServletResponse)` is left alone.
        final Class httpServletRequestClass = ReflectionContext.INSTANCE.getScopeClass("javax.servlet.http.HttpServletRequest");
        final ElementMatcher.Junction serviceMethodMatcher = ElementMatchers.named("service")
                .and(ElementMatchers.takesArgument(0, httpServletRequestClass));
        // `ignore(none())` drops Byte Buddy's default ignore rules. The retransformation strategy
        // lets an `HttpServlet` that was already loaded when the agent installs be instrumented
        // too.
        return Collections.singleton(new AgentBuilder.Default()
                .ignore(ElementMatchers.none())
                .with(AgentBuilder.InitializationStrategy.NoOp.INSTANCE)
                .with(AgentBuilder.RedefinitionStrategy.REDEFINITION)
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .type(ElementMatchers.is(instrumentedClass()))
                .transform(new ScopeAgentAdvicedTransformer(HttpServletServiceAdvice.class, serviceMethodMatcher))
        );
    }

    public static class HttpServletServiceAdvice {
        @Advice.OnMethodEnter
        public static ScopeSpanContainer enter(@Advice.This final Object servlet,
                                               @Advice.AllArguments final Object[] args) {
            // With no arguments there is no request to read. Returning null also makes `exit` skip
            // all of its work.
            if (args.length == 0) {
                return null;
            }
            try {
                final ReflectionContext reflectionContext = ReflectionContext.INSTANCE;
                final Object request = args[0];
                final String requestClassName = request.getClass().getName();
                // Each method is looked up on the request's runtime class name, so whatever
                // request implementation the container supplies is read through its own methods.
                final Method getRequestMethodMethod = reflectionContext.getScopeMethod(requestClassName, "getMethod");
                final Method getQueryStringMethod = reflectionContext.getScopeMethod(requestClassName, "getQueryString");
                final Method getRequestURLMethod = reflectionContext.getScopeMethod(requestClassName, "getRequestURL");
                final Method getRemoteHostMethod = reflectionContext.getScopeMethod(requestClassName, "getRemoteHost");
                final Method getRemoteAddrMethod = reflectionContext.getScopeMethod(requestClassName, "getRemoteAddr");
                final Method getRemotePortMethod = reflectionContext.getScopeMethod(requestClassName, "getRemotePort");
                final Method getHeaderNamesMethod = reflectionContext.getScopeMethod(requestClassName, "getHeaderNames");
                final Method getHeaderMethod = reflectionContext.getScopeMethod(requestClassName, "getHeader", String.class);
                final Enumeration<String> headerNames = (Enumeration<String>) getHeaderNamesMethod.invoke(request);
                final Map<String, String> headers = new HashMap<String, String>();
                // A header name reported twice overwrites the earlier entry, and `getHeader` gives
                // only the first value of a multi-valued header.
                while (headerNames.hasMoreElements()) {
                    final String headerName = headerNames.nextElement();
                    headers.put(headerName, (String) getHeaderMethod.invoke(request, headerName));
                }
                final Method getAttributesNamesMethod = reflectionContext.getScopeMethod(requestClassName, "getAttributeNames");
                final Method getAttributeMethod = reflectionContext.getScopeMethod(requestClassName, "getAttribute", String.class);
                final Enumeration<String> attributesNames = (Enumeration<String>) getAttributesNamesMethod.invoke(request);
                final Map<String, String> attributes = new HashMap<String, String>();
                while (attributesNames.hasMoreElements()) {
                    final String attributeName = attributesNames.nextElement();
                    final Object attributeValue = getAttributeMethod.invoke(request, attributeName);
                    // Only string attributes are kept, because the carrier is built from a map of
                    // strings; any other value is skipped.
                    if (attributeValue instanceof String) {
                        attributes.put(attributeName, (String) attributeValue);
                    }
                }
                final Tracer tracer = GlobalTracer.get();
                final SpanContext headersParentSpanCtx = tracer.extract(Format.Builtin.HTTP_HEADERS, new TextMapCarrierAdapter(headers));
                final SpanContext attributesParentSpanCtx = tracer.extract(Format.Builtin.TEXT_MAP, new TextMapCarrierAdapter(attributes));
                // An extraction that equals the tracer's `EMPTY` context counts as no parent
                // found.
                final boolean useHeadersCtx = !headersParentSpanCtx.equals(com.pelbedor.scope.tracing.SpanContext.EMPTY);
                final boolean useAttrsCtx = !attributesParentSpanCtx.equals(com.pelbedor.scope.tracing.SpanContext.EMPTY);
                // An attribute context wins over a header context, and with neither the span
                // starts as a root. For example, if the headers carry a context and the attributes
                // carry none, the header context becomes the parent.
                final SpanContext parentSpanCtx = useAttrsCtx ? attributesParentSpanCtx : (useHeadersCtx ? headersParentSpanCtx : null);
                final String requestMethod = (String) getRequestMethodMethod.invoke(request);
                final String queryString = (String) getQueryStringMethod.invoke(request);
                // `getRequestURL` returns the URL without its query string; the string is added
                // back in the URL tag below.
                final String requestURL = ((StringBuffer) getRequestURLMethod.invoke(request)).toString();
                final String remoteHost = (String) getRemoteHostMethod.invoke(request);
                final String remoteAddr = (String) getRemoteAddrMethod.invoke(request);
                final int remotePort = (Integer) getRemotePortMethod.invoke(request);
                // A GET request gives the span the name `HTTP GET`.
                final String operationName = String.format("HTTP %s", requestMethod);
                final Tracer.SpanBuilder spanBuilder = parentSpanCtx == null
                        ? tracer.buildSpan(operationName)
                        : tracer.buildSpan(operationName).asChildOf(parentSpanCtx);
                // The URL tag appends a non-empty query string after `?`, so `…/orders` with
                // `id=7` gives `…/orders?id=7`. `peer.address` joins the address and port, so
                // address `A` with port 8080 gives `A:8080`.
                final Span span = spanBuilder
                        .withTag(TagKeys.SPAN_KIND, "server")
                        .withTag(TagKeys.Network.HTTP_URL, StringUtils.isNotEmpty(queryString) ? String.format("%s?%s", requestURL, queryString) : requestURL)
                        .withTag(TagKeys.Network.HTTP_METHOD, requestMethod)
                        .withTag(TagKeys.Network.PEER_HOSTNAME, remoteHost)
                        .withTag(TagKeys.Network.PEER_IPV4, remoteAddr)
                        .withTag("peer.address", String.format("%s:%s", remoteAddr, String.valueOf(remotePort)))
                        .withTag(TagKeys.Network.PEER_PORT, remotePort)
                        .start();
                // `activateSpan` makes the span current for the rest of `service`. Its scope is
                // kept with the span so that `exit` can close it.
                final ScopeSpanContainer scopeSpanContainer = new ScopeSpanContainer(span, tracer.activateSpan(span));
                LOGGER.info("HttpServletServiceAdvice#enter - Active Span: " + span);
                return scopeSpanContainer;
            } catch (final Exception e) {
                // Any reflection or tracing failure is rethrown unchecked, with the original
                // exception as its cause.
                throw new RuntimeException(e);
            }
        }

        /**
         * `onThrowable` makes this run also when `service` throws. `throwable` is then non-null;
         * otherwise it is null.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit(@Advice.This final Object servlet,
                                @Advice.AllArguments Object[] args,
                                @Advice.Enter final Object scopeSpanContainerObj,
                                @Advice.Thrown final Throwable throwable) {
            // A null container means `enter` had no request to read and started no span.
            if (args.length == 0 || scopeSpanContainerObj == null) {
                return;
            }
            // `@Advice.Enter` is typed `Object` here, so the container is cast back.
            final ScopeSpanContainer scopeSpanContainer = (ScopeSpanContainer) scopeSpanContainerObj;
            final Span span = scopeSpanContainer.getSpan();
            final Scope scope = scopeSpanContainer.getScope();
            try {
                final ReflectionContext reflectionContext = ReflectionContext.INSTANCE;
                final Object request = args[0];
                final String requestClassName = request.getClass().getName();
                final Method getAttributeMethod = reflectionContext.getScopeMethod(requestClassName, "getAttribute", String.class);
                final Object response = args[1];
                final String responseClassName = response.getClass().getName();
                final Method getStatusMethod = reflectionContext.getScopeMethod(responseClassName, "getStatus");
                final int statusCode = (Integer) getStatusMethod.invoke(response);
                // The servlet container stores an exception forwarded to an error page under this
                // standard attribute. The value is null when no exception was forwarded.
                final Throwable requestThrowable = (Throwable) getAttributeMethod.invoke(request, "javax.servlet.error.exception");
                // Without any exception, the status alone decides the error flag: 404 gives error
                // true and 200 gives false.
                if (throwable == null && requestThrowable == null) {
                    span.setTag("http.status_code", statusCode);
                    span.setTag("error", statusCode >= 400);
                } else {
                    // With an exception, a status below 400 is reported as 500. For example, 200
                    // becomes 500, while 503 stays 503.
                    span.setTag("http.status_code", statusCode >= 400 ? statusCode : 500);
                    span.setTag("error", true);
                    // An exception thrown out of `service` takes precedence over one held in the
                    // request attribute.
                    final ExceptionSourceCodeFrame exceptionSourceCodeFrame = ExceptionSourceCodeFactory.INSTANCE.createFrame(throwable != null ? throwable : requestThrowable);
                    final ThrowableEvent.Builder throwableEventBuilder = ThrowableEvent.newBuilder();
                    throwableEventBuilder.withEventType("error")
                            .withThrowable(exceptionSourceCodeFrame.getUserThrowable())
                            .withSource(exceptionSourceCodeFrame.getSourceCodeFrame().getLinkPath());
                    span.log(EventFieldsFactory.INSTANCE.createFields(throwableEventBuilder.build()));
                }
            } catch (final Exception e) {
                // A response the system class loader cannot reach, such as a web application's
                // own wrapper, leaves the span without its status; the request keeps its answer.
                LOGGER.error("Could not read the response of a request. Exception: ", e);
            } finally {
                // The span is finished before its scope is closed, so whatever was active before
                // `service` is current again afterwards, even when a step above failed.
                span.finish();
                scope.close();
                LOGGER.info("HttpServletServiceAdvice#exit - Finished Span: " + span);
            }
        }
    }
}
