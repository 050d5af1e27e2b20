/*
 * Completes the span of an outgoing `HttpURLConnection` request when `getResponseCode` returns or
 * throws an `IOException`. The connection is linked to its span and scope by a UUID in the
 * `scope_op_urlconn_uuid` request property; the span and scope are kept under that UUID in
 * `URLConnectionScopeUtils` maps. The exit advice is inlined into JDK classes from the bootstrap
 * loader, which cannot link to classes on the system class path. It therefore loads
 * `ReflectionContext` and this rule from the system class loader and does every step by
 * reflection, with the public instance methods here as its entry points. It names and tags the
 * span, logs an error event on failure, finishes the span, closes the scope and removes the map
 * entries.
 */
package com.pelbedor.scope.rules;

import com.pelbedor.scope.rules.transformer.ScopeAgentAdvicedTransformer;
import com.pelbedor.scope.tracing.logger.ScopeLogger;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Map;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.matcher.ElementMatchers;

import org.slf4j.Logger;

public class HttpURLConnectionScopeAgentRule extends AbstractScopeAgentRule {

    public static final Logger LOGGER = ScopeLogger.INSTANCE;

    /**
     * Returns `Object` so the reflective caller needs no span type. The advice treats a null
     * result as no span stored for that UUID.
     */
    public Object getSpanByUuid(String uuid) {
        return URLConnectionScopeUtils.getSpanByUuid().get(uuid);
    }

    public void removeSpanByUuid(String uuid) {
        URLConnectionScopeUtils.getSpanByUuid().remove(uuid);
    }

    /**
     * Removes the scope and returns it, so the advice can close the scope it takes out of the map.
     */
    public Object removeScopeByUuid(String uuid) {
        return URLConnectionScopeUtils.getScopeByUuid().remove(uuid);
    }

    public void logInfo(String message) {
        LOGGER.info(message);
    }

    @Override
    protected String instrumentedClassName() {
        return "java.net.HttpURLConnection";
    }

    @Override
    protected Iterable<? extends AgentBuilder> transformers() {
        return Collections.singleton(new AgentBuilder.Default()
                .ignore(ElementMatchers.none())
                .with(AgentBuilder.InitializationStrategy.NoOp.INSTANCE)
                .with(AgentBuilder.RedefinitionStrategy.REDEFINITION)
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .type(ElementMatchers.isSubTypeOf(instrumentedClass()), ElementMatchers.isBootstrapClassLoader())
                .transform(new ScopeAgentAdvicedTransformer(HttpURLGetResponseCodeAdvice.class, ElementMatchers.named("getResponseCode")))
        );
    }

    /**
     * The advice has no enter part; all of its work happens after `getResponseCode` returns or
     * throws.
     */
    public static class HttpURLGetResponseCodeAdvice {

        /**
         * On an `IOException` this exit still runs. `throwable` is then set and `responseCode` is
         * left at its default of 0, which the error branch does not use.
         */
        @Advice.OnMethodExit(onThrowable = IOException.class)
        public static void exit(
                @Advice.This HttpURLConnection httpURLConnection,
                @Advice.Return int responseCode,
                @Advice.Thrown Throwable throwable) {

            try {
                // A connection without this property has no stored span and is skipped.
                final String spanUuid = httpURLConnection.getRequestProperty("scope_op_urlconn_uuid");
                if (spanUuid == null) {
                    return;
                }
                // Loading the class from SystemLoader
                final Class reflectionContextClass = Class.forName("com.pelbedor.scope.tracing.jdk.reflection.ReflectionContext", false, ClassLoader.getSystemClassLoader());
                // `INSTANCE` is a static field, so it is read with a null receiver.
                final Object reflCtxtInstance = reflectionContextClass.getDeclaredField("INSTANCE").get(null);
                // `getScopeMethod` takes its parameter types as a `Class[]`, so every call below
                // passes an explicit array.
                final Method getScopeMethod = reflectionContextClass.getMethod("getScopeMethod", String.class, String.class, Class[].class);
                final Method getScopeClass = reflectionContextClass.getMethod("getScopeClass", String.class);

                final Class<?> ruleClass = Class.forName("com.pelbedor.scope.rules.HttpURLConnectionScopeAgentRule", false, ClassLoader.getSystemClassLoader());
                // A fresh rule instance, made from the system loader's class through its no-arg
                // constructor, serves only to call the map accessors.
                final Object ruleInstance = ruleClass.newInstance();
                final Method getSpanByUuidMethod = ruleClass.getMethod("getSpanByUuid", String.class);
                final Method removeSpanByUuidMethod = ruleClass.getMethod("removeSpanByUuid", String.class);
                final Method removeScopeByUuidMethod = ruleClass.getMethod("removeScopeByUuid", String.class);
                final Method logInfoMethod = ruleClass.getMethod("logInfo", String.class);
                final Object span = getSpanByUuidMethod.invoke(ruleInstance, spanUuid);
                if (span == null) {
                    return;
                }
                // Span methods are looked up by the span's class name through `ReflectionContext`,
                // because bootstrap-loaded code cannot name the span's type directly.
                final Class spanClass = (Class) getScopeClass.invoke(reflCtxtInstance, span.getClass().getName());
                final Method setOperationNameMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, spanClass.getName(), "setOperationName", new Class[]{String.class});
                final Method setTagStringStringMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, spanClass.getName(), "setTag", new Class[]{String.class, String.class});
                // `boolean.class` selects the `setTag(String, boolean)` overload and
                // `Number.class` the numeric one. The boxed arguments passed later are unboxed or
                // matched by `invoke`.
                final Method setTagStringBooleanMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, spanClass.getName(), "setTag", new Class[]{String.class, boolean.class});
                final Method setTagStringNumberMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, spanClass.getName(), "setTag", new Class[]{String.class, Number.class});
                final Method logFieldsSpanMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, spanClass.getName(), "log", new Class[]{Map.class});
                final Method finishMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, spanClass.getName(), "finish", new Class[]{});
                final Class tagKeysClass = (Class) getScopeClass.invoke(reflCtxtInstance, "com.pelbedor.scope.tracing.utils.tag.TagKeys");
                final Class tagKeysNetworkClass = (Class) getScopeClass.invoke(reflCtxtInstance, "com.pelbedor.scope.tracing.utils.tag.TagKeys$Network");
                // A POST connection gives the span the name `HTTP POST`.
                final String operationName = String.format("HTTP %s", httpURLConnection.getRequestMethod());
                setOperationNameMethod.invoke(span, operationName);
                setTagStringStringMethod.invoke(span, tagKeysNetworkClass.getDeclaredField("HTTP_METHOD").get(null), httpURLConnection.getRequestMethod());
                if (throwable == null) {
                    setTagStringNumberMethod.invoke(span, tagKeysNetworkClass.getDeclaredField("HTTP_STATUS_CODE").get(null), responseCode);
                    // A status of 400 or higher marks an error, so 404 is an error and 302 is not.
                    setTagStringBooleanMethod.invoke(span, tagKeysClass.getDeclaredField("ERROR").get(null), responseCode >= 400);
                } else {
                    // On failure no status tag is set. Instead, the exception is turned into a
                    // throwable event, built through reflection, and logged on the span.
                    final Class throwableEventClass = (Class) getScopeClass.invoke(reflCtxtInstance, "com.pelbedor.scope.tracing.events.exception.ThrowableEvent");
                    final Method newBuilderMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, throwableEventClass.getName(), "newBuilder", new Class[]{});
                    final Object throwableBuilder = newBuilderMethod.invoke(null);
                    final Class throwableBuilderClass = throwableBuilder.getClass();
                    final Method withEventTypeMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, throwableBuilderClass.getName(), "withEventType", new Class[]{String.class});
                    final Method withThrowableMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, throwableBuilderClass.getName(), "withThrowable", new Class[]{Throwable.class});
                    final Method withSourceMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, throwableBuilderClass.getName(), "withSource", new Class[]{String.class});
                    final Method buildMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, throwableBuilderClass.getName(), "build", new Class[]{});
                    final Class eventValuesGeneralClass = (Class) getScopeClass.invoke(reflCtxtInstance, "com.pelbedor.scope.tracing.utils.event.EventValues$General");
                    final Class sourceCodeFactoryClass = (Class) getScopeClass.invoke(reflCtxtInstance, "com.pelbedor.scope.tracing.utils.sourcecode.SourceCodeFrameFactory");
                    final Object sourceCodeFactoryInstance = sourceCodeFactoryClass.getDeclaredField("INSTANCE").get(null);
                    final Method createFrameMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, sourceCodeFactoryClass.getName(), "createFrame", new Class[]{StackTraceElement[].class});
                    final Class eventFieldsFactoryClass = (Class) getScopeClass.invoke(reflCtxtInstance, "com.pelbedor.scope.tracing.events.EventFieldsFactory");
                    final Object eventFieldsFactoryInstance = eventFieldsFactoryClass.getDeclaredField("INSTANCE").get(null);
                    final Method createFieldsMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, eventFieldsFactoryClass.getName(), "createFields", new Class[]{throwableEventClass});
                    setTagStringBooleanMethod.invoke(span, tagKeysClass.getDeclaredField("ERROR").get(null), true);
                    withEventTypeMethod.invoke(throwableBuilder, eventValuesGeneralClass.getDeclaredField("ERROR").get(null));
                    withThrowableMethod.invoke(throwableBuilder, throwable);
                    // The stack trace is wrapped in an `Object[]` so that `invoke` passes it as
                    // the single argument instead of spreading its elements as separate arguments.
                    final Object sourceCodeFrameInstance = createFrameMethod.invoke(sourceCodeFactoryInstance, new Object[]{throwable.getStackTrace()});
                    final Method getLinkPathMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, sourceCodeFrameInstance.getClass().getName(), "getLinkPath", new Class[]{});
                    withSourceMethod.invoke(throwableBuilder, getLinkPathMethod.invoke(sourceCodeFrameInstance));
                    final Object throwableEventInstance = buildMethod.invoke(throwableBuilder);
                    final Object throwableEventFields = createFieldsMethod.invoke(eventFieldsFactoryInstance, throwableEventInstance);
                    logFieldsSpanMethod.invoke(span, throwableEventFields);
                }
                // The UUID entry is removed only after the span is finished. If any earlier step
                // throws, the entry stays in the map. Closing the scope makes the span that was
                // active when the connection was opened active again.
                finishMethod.invoke(span);
                final Method closeScopeMethod = (Method) getScopeMethod.invoke(reflCtxtInstance, "io.opentracing.Scope", "close", new Class[]{});
                // `removeScopeByUuid` both takes the scope out of the map and supplies it as the
                // receiver of `close`.
                closeScopeMethod.invoke(removeScopeByUuidMethod.invoke(ruleInstance, spanUuid));
                logInfoMethod.invoke(ruleInstance, "HttpURLOpenConnectionAdvice#exit - Active Span: " + span);
                removeSpanByUuidMethod.invoke(ruleInstance, spanUuid);
            } catch (final Exception e) {
                // A tracing failure is dropped, so `getResponseCode` keeps its own result or
                // exception.
            }
        }
    }
}
