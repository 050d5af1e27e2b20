/*
 * Adds one shared interceptor to the builder handed to each OkHttpClient constructor in the system
 * class loader, so each HTTP call made while a span is active gets its own client span. The
 * constructor advice puts the interceptor on the builder. The interceptor then starts the span,
 * injects its context into the request headers, and finishes it when the call returns or throws.
 * The parent span is read from GlobalTracer at call time, so the interceptor keeps no state of its
 * own.
 */
package com.pelbedor.scope.rules;

import com.pelbedor.scope.rules.propagation.carriers.RequestBuilderInjectAdapter;
import com.pelbedor.scope.rules.transformer.ScopeAgentAdvicedTransformer;
import com.pelbedor.scope.tracing.events.EventFieldsFactory;
import com.pelbedor.scope.tracing.events.exception.ThrowableEvent;
import com.pelbedor.scope.tracing.logger.ScopeLogger;
import com.pelbedor.scope.tracing.sender.internal.OkHttpSender;
import com.pelbedor.scope.tracing.utils.sourcecode.ExceptionSourceCodeFactory;
import com.pelbedor.scope.tracing.utils.sourcecode.ExceptionSourceCodeFrame;
import com.pelbedor.scope.tracing.utils.tag.TagKeys;

import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.util.GlobalTracer;

import java.io.IOException;
import java.util.Collections;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.matcher.ElementMatchers;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;

public class OkHttp3ClientScopeAgentRule extends AbstractScopeAgentRule {

    public static final Logger LOGGER = ScopeLogger.INSTANCE;

    /**
     * One instance serves all clients, and the advice's contains check finds it by identity, since
     * this anonymous class keeps Object's equals.
     */
    public static final Interceptor SCOPE_OKHTTP_INTERCEPTOR = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            // Requests carrying the sender's own user agent pass through with no span and no
            // injected headers.
            if (OkHttpSender.SCOPE_JAVA_USER_AGENT.equals(chain.request().header("User-Agent"))) {
                return chain.proceed(chain.request());
            }

            final Tracer tracer = GlobalTracer.get();

            final Request request = chain.request();
            final Span previousSpan = tracer.activeSpan();
            // Only trace requests made while a span is active
            if (previousSpan == null) {
                return chain.proceed(request);
            }

            // A GET request, for example, gives the operation name HTTP GET.
            final String operationName = String.format("HTTP %s", request.method());

            Span span = tracer.buildSpan(operationName)
                    .withTag(TagKeys.SPAN_KIND, "client")
                    .withTag(TagKeys.Network.HTTP_URL, request.url().toString())
                    .withTag(TagKeys.Network.HTTP_METHOD, request.method())
                    .withTag(TagKeys.Network.PEER_HOSTNAME, request.url().host())
                    .withTag(TagKeys.Network.PEER_PORT, request.url().port())
                    .start();

            // OkHttp requests are immutable, so the trace headers go onto a copy built from this
            // builder and the original request is left unchanged.
            final Request.Builder requestBuilder = chain.request().newBuilder();

            // Activating the span makes it the active span for the rest of the chain, so later
            // interceptors and traced calls made inside it become its children; the finally block
            // closes the scope.
            final Scope scope = tracer.activateSpan(span);
            tracer.inject(span.context(), Format.Builtin.HTTP_HEADERS, new RequestBuilderInjectAdapter(requestBuilder));

            try {
                final Request modifiedRequest = requestBuilder.build();
                final Response response = chain.proceed(modifiedRequest);
                // The status code is tagged for every response, 4xx and 5xx included; only a
                // thrown exception sets the error tag.
                span.setTag("http.status_code", response.code());
                return response;
            } catch (final Throwable t) {
                span.setTag("error", true);

                final ExceptionSourceCodeFrame exceptionFrame = ExceptionSourceCodeFactory.INSTANCE.createFrame(t);
                final ThrowableEvent.Builder throwableEventBuilder = ThrowableEvent.newBuilder();
                throwableEventBuilder.withEventType("error")
                        .withThrowable(exceptionFrame.getUserThrowable())
                        .withSource(exceptionFrame.getSourceCodeFrame().getLinkPath());
                span.log(EventFieldsFactory.INSTANCE.createFields(throwableEventBuilder.build()));

                // Rethrowing hands the caller the same failure, so tracing never hides an error.
                throw t;
            } finally {
                span.finish();
                scope.close();
            }
        }
    };

    public static class OkHttp3ClientBuildAdvice {

        @Advice.OnMethodEnter
        public static void enter(@Advice.AllArguments Object[] args) {
            // The no-argument constructor has no builder to add the interceptor to.
            if (args.length == 0) {
                return;
            }
            try {
                // Any other first argument fails this cast and is logged below, and the
                // constructor still runs as usual.
                final OkHttpClient.Builder okBuilder = (OkHttpClient.Builder) args[0];
                // A builder taken from a built client, or built twice, already holds it.
                if (!okBuilder.interceptors().contains(SCOPE_OKHTTP_INTERCEPTOR)) {
                    okBuilder.addInterceptor(SCOPE_OKHTTP_INTERCEPTOR);
                }
            } catch (Throwable t) {
                LOGGER.error("Could not add interceptor to OkHttpClient.Builder. Exception: ", t);
            }
        }
    }

    @Override
    protected String instrumentedClassName() {
        return "okhttp3.OkHttpClient";
    }

    @Override
    protected Iterable<? extends AgentBuilder> transformers() {
        // Only OkHttpClient itself, loaded by the system class loader, is matched, and the advice
        // runs on entry to each of its constructors; ignore(none()) keeps Byte Buddy's default
        // ignore list from excluding any type, and retransformation lets an already loaded class
        // be changed.
        return Collections.singleton(new AgentBuilder.Default()
                .ignore(ElementMatchers.none())
                .with(AgentBuilder.InitializationStrategy.NoOp.INSTANCE)
                .with(AgentBuilder.RedefinitionStrategy.REDEFINITION)
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)

                .type(ElementMatchers.is(instrumentedClass()), ElementMatchers.isSystemClassLoader())
                .transform(new ScopeAgentAdvicedTransformer(OkHttp3ClientBuildAdvice.class, ElementMatchers.isConstructor()))
        );
    }
}
