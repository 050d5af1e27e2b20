/*
 * Traces Tomcat request handling by adding advice to invoke on each Valve subtype loaded by the
 * system class loader. The enter advice reads the request by reflection, continues any trace found
 * in the incoming HTTP headers, starts and activates a server span, and marks the request with a
 * hash of the valve's class name. The exit advice acts only for that same valve class: it sets
 * status and error tags, logs any exception, finishes the span, closes the scope and removes the
 * mark. Byte Buddy passes the ScopeSpanContainer returned by enter to exit through @Advice.Enter.
 */
package com.pelbedor.scope.rules;

import com.pelbedor.scope.rules.propagation.carriers.ServletRequestAttrsInjectAdapter;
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
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.matcher.ElementMatchers;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class CatalinaValveScopeAgentRule extends AbstractScopeAgentRule {

    /**
     * enter and exit both store or compare the Base64 text of this digest of the valve class name,
     * so they must use the same algorithm and encoding for exit ever to match.
     */
    public static final String HASH_ALGORITHM = "SHA1";
    /**
     * Name of the request attribute that marks a request whose span is already open.
     */
    public static final String SCOPE_TOMCAT_CATALINA_INVOKE_KEY = "scope_tomcat_catalina_invoke_key";

    public static final Logger LOGGER = ScopeLogger.INSTANCE;

    /**
     * Because installOn checks that this class loads before it calls transformers(),
     * instrumentedClass() is non-null when the type matcher below is built.
     */
    protected String instrumentedClassName() {
        return "org.apache.catalina.Valve";
    }

    @Override
    protected Iterable<? extends AgentBuilder> transformers() {
        // ignore(none()) removes Byte Buddy's default ignore list. Retransformation lets valve
        // classes that are already loaded be changed too. The type matcher accepts subtypes of
        // Valve, but only those whose class loader is the system class loader.
        return Collections.singleton(new AgentBuilder.Default()
                .ignore(ElementMatchers.none())
                .with(AgentBuilder.InitializationStrategy.NoOp.INSTANCE)
                .with(AgentBuilder.RedefinitionStrategy.REDEFINITION)
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .type(ElementMatchers.isSubTypeOf(this.instrumentedClass()), ElementMatchers.isSystemClassLoader())
                .transform(new ScopeAgentAdvicedTransformer(
                        CatalinaValveInvokeAdvice.class,
                        ElementMatchers.named("invoke"))));
    }

    /**
     * Byte Buddy inlines these static methods into each matched invoke method, so they can use
     * only static members and their arguments.
     */
    public static class CatalinaValveInvokeAdvice {

        @Advice.OnMethodEnter
        public static ScopeSpanContainer enter(@Advice.This Object valve, @Advice.AllArguments Object[] args) {
            // With no arguments there is no request; returning null also makes exit return at
            // once.
            if (args.length == 0) return null;
            try {
                ReflectionContext reflectionContext = ReflectionContext.INSTANCE;
                // The request is reached only through reflective lookups by method name on its
                // runtime class, so no servlet type is referenced directly.
                Object request = args[0];
                String requestClassName = request.getClass().getName();
                /*
                This flags will be used to activate the interceptor just for the first
                Valve who reach the invoke method. Applications can reach more than 1
                Valve at the same time.
                */
                Method getRequestAttribute = reflectionContext.getScopeMethod(requestClassName, "getAttribute", String.class);
                // A non-null marker means an outer valve in this request already opened a span;
                // inner valves return null and add no span of their own.
                Object requestInvokeKey = getRequestAttribute.invoke(request, SCOPE_TOMCAT_CATALINA_INVOKE_KEY);
                if (requestInvokeKey != null) return null;

                Method getRequestMethodMethod = reflectionContext.getScopeMethod(requestClassName, "getMethod");
                Method getQueryStringMethod = reflectionContext.getScopeMethod(requestClassName, "getQueryString");
                Method getRequestURLMethod = reflectionContext.getScopeMethod(requestClassName, "getRequestURL");
                Method getRemoteHostMethod = reflectionContext.getScopeMethod(requestClassName, "getRemoteHost");
                Method getRemoteAddrMethod = reflectionContext.getScopeMethod(requestClassName, "getRemoteAddr");
                Method getRemotePortMethod = reflectionContext.getScopeMethod(requestClassName, "getRemotePort");
                Method getHeaderNamesMethod = reflectionContext.getScopeMethod(requestClassName, "getHeaderNames");
                Method getHeaderMethod = reflectionContext.getScopeMethod(requestClassName, "getHeader", String.class);

                // Builds a map from each header name to the single value getHeader returns for it,
                // which the extraction reads as its carrier.
                Enumeration<String> headerNames = (Enumeration<String>) getHeaderNamesMethod.invoke(request);
                Map<String, String> headers = new HashMap<>();
                while (headerNames.hasMoreElements()) {
                    String headerName = headerNames.nextElement();
                    headers.put(headerName, (String) getHeaderMethod.invoke(request, headerName));
                }
                Tracer tracer = GlobalTracer.get();
                // When extract gives null, the span starts as a trace root; otherwise it becomes a
                // child of the caller's span.
                SpanContext parentSpanCtx = tracer.extract(Format.Builtin.HTTP_HEADERS,
                        new TextMapCarrierAdapter(headers));
                String requestMethod = (String) getRequestMethodMethod.invoke(request);
                String queryString = (String) getQueryStringMethod.invoke(request);
                // getRequestURL returns a StringBuffer without the query string; the query is
                // added back to the URL tag below.
                String requestURL = ((StringBuffer) getRequestURLMethod.invoke(request)).toString();
                String remoteHost = (String) getRemoteHostMethod.invoke(request);
                String remoteAddr = (String) getRemoteAddrMethod.invoke(request);
                int remotePort = (int) getRemotePortMethod.invoke(request);

                // For example, a GET request gets the operation name "Tomcat:Catalina GET".
                String operationName = String.format("Tomcat:Catalina %s", requestMethod);
                Tracer.SpanBuilder spanBuilder = parentSpanCtx == null ?
                        tracer.buildSpan(operationName) :
                        tracer.buildSpan(operationName).asChildOf(parentSpanCtx);
                // A request URL R with query q is tagged as "R?q"; a null or empty query leaves R
                // unchanged. peer.address joins address and port as "A:P".
                Span span = spanBuilder.withTag(TagKeys.SPAN_KIND, "server")
                        .withTag(TagKeys.Network.HTTP_URL,
                                StringUtils.isNotEmpty(queryString) ?
                                        String.format("%s?%s", requestURL, queryString) : requestURL)
                        .withTag(TagKeys.Network.HTTP_METHOD, requestMethod)
                        .withTag(TagKeys.Network.PEER_HOSTNAME, remoteHost)
                        .withTag(TagKeys.Network.PEER_IPV4, remoteAddr)
                        .withTag("peer.address", String.format("%s:%s", remoteAddr, String.valueOf(remotePort)))
                        .withTag(TagKeys.Network.PEER_PORT, remotePort)
                        .start();

                // activateSpan makes the span current on this thread. The container keeps both the
                // span and its scope so that exit can finish one and close the other.
                ScopeSpanContainer scopeSpanContainer = new ScopeSpanContainer(span, tracer.activateSpan(span));
                /**
                 * A hash of the catalina's Valve class name is needed to ensure
                 * if the same Valve instance was trying to exit the current advice.
                 */
                tracer.inject(span.context(), Format.Builtin.TEXT_MAP, new ServletRequestAttrsInjectAdapter(request));
                // Every instance of the same valve class gives the same marker value, and the
                // marker is set only after the span has been started and its context injected.
                String valveClassName = valve.getClass().getName();
                String valveClassNameHash = DatatypeConverter.printBase64Binary(
                        MessageDigest.getInstance(HASH_ALGORITHM).digest(valveClassName.getBytes()));
                Method setAttributeMethod = reflectionContext.getScopeMethod(requestClassName, "setAttribute", String.class, Object.class);
                setAttributeMethod.invoke(request, SCOPE_TOMCAT_CATALINA_INVOKE_KEY, valveClassNameHash);
                LOGGER.info("CatalinaValveInvokeAdvice#enter - Active Span: " + span);
                return scopeSpanContainer;
            } catch (Exception e) {
                // Any reflective, casting or digest failure is wrapped in a RuntimeException and
                // thrown from the advice into the valve's invoke.
                throw new RuntimeException(e);
            }
        }

        /**
         * onThrowable makes exit run even when invoke throws; in that case throwable holds the
         * exception, and otherwise it is null.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit(@Advice.This Object valve, @Advice.AllArguments Object[] args, @Advice.Enter Object scopeSpanContainerObj,
                                @Advice.Thrown Throwable throwable) {
            if (args.length == 0) return;
            // Null means enter skipped this call, because of a nested valve or no arguments, so
            // there is no span to finish.
            if (scopeSpanContainerObj == null) return;
            try {
                ReflectionContext reflectionContext = ReflectionContext.INSTANCE;
                Object request = args[0];
                String requestClassName = request.getClass().getName();
                Method getRequestAttribute = reflectionContext.getScopeMethod(requestClassName, "getAttribute", String.class);
                Object valveClassNameHashInRequest = getRequestAttribute.invoke(request, SCOPE_TOMCAT_CATALINA_INVOKE_KEY);
                if (valveClassNameHashInRequest == null) return;

                /*
                In case of multiples valves, only the same valve who entered is allowed to exit.
                The flag is also removed to allow the upcoming requests to generate its span.
                */
                String valveClassName = valve.getClass().getName();
                String valveClassNameHash = DatatypeConverter.printBase64Binary(
                        MessageDigest.getInstance(HASH_ALGORITHM).digest(valveClassName.getBytes()));
                // The exit of a nested valve of another class returns here and leaves both the
                // span and the marker for the outer valve.
                if (!valveClassNameHashInRequest.equals(valveClassNameHash)) return;

                // Takes the second argument as the response, so invoke must have at least two
                // arguments.
                Object response = args[1];
                String responseClassName = response.getClass().getName();
                ScopeSpanContainer scopeSpanContainer = (ScopeSpanContainer) scopeSpanContainerObj;
                Span span = scopeSpanContainer.getSpan();
                Scope scope = scopeSpanContainer.getScope();
                Method getStatusMethod = reflectionContext.getScopeMethod(responseClassName, "getStatus");
                int statusCode = (int) getStatusMethod.invoke(response);
                // The servlet error attribute covers exceptions the container recorded on the
                // request without letting them reach invoke.
                Throwable requestThrowable = (Throwable) getRequestAttribute.invoke(request, "javax.servlet.error.exception");
                // Without any exception the status is kept as it is, and the error tag follows it:
                // 404 gives error true, while 200 gives false.
                if (throwable == null && requestThrowable == null) {
                    span.setTag("http.status_code", statusCode);
                    span.setTag("error", statusCode >= 400);
                } else {
                    // With an exception, a status below 400 is replaced by 500, so 200 becomes 500
                    // while 503 stays 503, and error is always true.
                    span.setTag("http.status_code", statusCode >= 400 ? statusCode : 500);
                    span.setTag("error", true);
                    ExceptionSourceCodeFrame exceptionSourceCodeFrame = ExceptionSourceCodeFactory.INSTANCE
                            .createFrame(throwable != null ? throwable : requestThrowable);
                    ThrowableEvent.Builder throwableEventBuilder = ThrowableEvent.newBuilder();
                    throwableEventBuilder.withEventType("error")
                            .withThrowable(exceptionSourceCodeFrame.getUserThrowable())
                            .withSource(exceptionSourceCodeFrame.getSourceCodeFrame().getLinkPath());
                    span.log(EventFieldsFactory.INSTANCE.createFields(throwableEventBuilder.build()));
                }
                // The span is finished before its scope is closed; closing the scope ends its
                // activation on this thread.
                span.finish();
                scope.close();

                Method removeRequestAttribute = reflectionContext.getScopeMethod(requestClassName, "removeAttribute", String.class);
                removeRequestAttribute.invoke(request, SCOPE_TOMCAT_CATALINA_INVOKE_KEY);
                LOGGER.info("CatalinaValveInvokeAdvice#exit - Finished Span: " + span);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
