/*
 * Turns JDBC statement executions made while a span is active into client spans tagged with
 * connection, driver and SQL details. Two advice pairs cover two call shapes: executeQuery and
 * executeUpdate with a SQL string, and parameterless execute, executeQuery and executeUpdate on
 * prepared statements. Each enter advice starts a span and returns it, and Byte Buddy hands that
 * value to the matching exit advice, which marks errors, logs the throwable and finishes the span.
 * A null from enter means nothing was started. The spans are started but never activated, so they
 * do not become the parent of other spans.
 */
package com.pelbedor.scope.rules;

import com.pelbedor.scope.rules.sql.model.ConnectionInfo;
import com.pelbedor.scope.rules.sql.model.PreparedStatementQuery;
import com.pelbedor.scope.rules.sql.provider.ConnectionInfoProviderRegistry;
import com.pelbedor.scope.rules.sql.provider.PreparedStatementQueryProviderRegistry;
import com.pelbedor.scope.rules.sql.provider.internal.PreparedStatementQueryUtils;
import com.pelbedor.scope.rules.transformer.ScopeAgentAdvicedTransformer;
import com.pelbedor.scope.tracing.events.EventFieldsFactory;
import com.pelbedor.scope.tracing.events.exception.ThrowableEvent;
import com.pelbedor.scope.tracing.logger.ScopeLogger;
import com.pelbedor.scope.tracing.utils.SpanUtils;
import com.pelbedor.scope.tracing.utils.sourcecode.ExceptionSourceCodeFactory;
import com.pelbedor.scope.tracing.utils.sourcecode.ExceptionSourceCodeFrame;
import com.pelbedor.scope.tracing.utils.tag.TagKeys;

import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.util.GlobalTracer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.matcher.ElementMatchers;

import org.slf4j.Logger;

public class StatementScopeAgentRule extends AbstractScopeAgentRule {

    public static final Logger LOGGER = ScopeLogger.INSTANCE;

    /**
     * Handles the string-argument calls, where the SQL text is the first argument.
     */
    public static class StatementExecuteNativeAdvice {

        @Advice.OnMethodEnter
        public static Span enter(@Advice.This Object thiz, @Advice.AllArguments Object[] args) {

            if (!(thiz instanceof Statement) && args.length == 0) {
                return null;
            }

            final Tracer tracer = GlobalTracer.get();

            final Span previousSpan = tracer.activeSpan();
            // Only trace statements executed while a span is active
            if (previousSpan == null) {
                return null;
            }

            try {
                // The transformer matches only methods whose first parameter is a String, so
                // args[0] holds the SQL text.
                final String sql = (String) args[0];
                final Statement statement = (Statement) thiz;

                // getConnection and getCatalog throw SQLException, which the catch below handles
                // along with any failure in the provider lookups.
                final Connection connection = statement.getConnection();

                // The provider is chosen by connection and supplies the URL, user, product and
                // driver details used as tags below.
                final ConnectionInfo connectionInfo = ConnectionInfoProviderRegistry.INSTANCE.getProvider(connection).extractInfo(connection);

                // The operation name has the form product:method, so spans group by database
                // product and statement kind.
                final Span span = tracer.buildSpan(connectionInfo.getProductName() + ":" + PreparedStatementQueryUtils.INSTANCE.extractSqlMethod(sql))
                        .withTag(TagKeys.SPAN_KIND, "client")
                        .withTag("db.conn", connectionInfo.getUrl())
                        .withTag(TagKeys.DB.DB_TYPE, "sql")
                        .withTag(TagKeys.DB.DB_USER, connectionInfo.getUserName())
                        .withTag(TagKeys.DB.DB_INSTANCE, connection.getCatalog())
                        .withTag(TagKeys.DB.DB_STATEMENT, sql)
                        .withTag("db.product", connectionInfo.getProductName())
                        .withTag("db.product_version", connectionInfo.getProductVersion())
                        .withTag("db.driver", connectionInfo.getDriverName())
                        .withTag("db.driver_version", connectionInfo.getDriverVersion())
                        .start();
                // A plain statement has no bound parameters, so db.params is still present on
                // these spans, as an empty map.
                SpanUtils.INSTANCE.setTagObject(span, "db.params", Collections.unmodifiableMap(new HashMap<Integer, Object>()));

                LOGGER.info("StatementExecuteNativeQueryAdvice#enter - Started Span: " + span);
                // This span becomes the @Advice.Enter value of exit below.
                return span;
            } catch (Exception e) {
                // A tracing failure starts no span and leaves the statement's own call alone.
                LOGGER.error("Could not start the span of a statement. Exception: ", e);
                return null;
            }
        }

        /**
         * Also runs when the method throws, an SQLException or an unchecked exception or error. On
         * a normal return, throwable is null.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit(@Advice.This Object thiz, @Advice.Enter Object spanObj, @Advice.Thrown Throwable throwable) {
            // spanObj is null whenever enter returned early or failed, and then there is nothing
            // to finish.
            if (!(thiz instanceof Statement) || spanObj == null) {
                return;
            }

            final Span span = (Span) spanObj;

            // Only a thrown exception marks the span as an error; a statement that returns
            // normally is just finished.
            if (throwable != null) {
                span.setTag("error", true);

                // The exception frame supplies the throwable to report and a link path to its
                // source, both recorded in an error event on the span.
                final ExceptionSourceCodeFrame exceptionFrame = ExceptionSourceCodeFactory.INSTANCE.createFrame(throwable);
                final ThrowableEvent.Builder throwableEventBuilder = ThrowableEvent.newBuilder();
                throwableEventBuilder.withEventType("error")
                        .withThrowable(exceptionFrame.getUserThrowable())
                        .withSource(exceptionFrame.getSourceCodeFrame().getLinkPath());
                span.log(EventFieldsFactory.INSTANCE.createFields(throwableEventBuilder.build()));
            }

            // The span was never activated, so finishing it is the only cleanup and there is no
            // scope to close.
            span.finish();
            LOGGER.info("StatementExecuteNativeQueryAdvice#exit - Finished Span: " + span);
        }
    }

    /**
     * Handles the parameterless execute calls of prepared statements, whose SQL and parameters
     * come from the statement object rather than from the arguments.
     */
    public static class PreparedStatementExecuteAdvice {

        @Advice.OnMethodEnter
        public static Span enter(@Advice.This Object thiz) {

            // The parameterless methods are matched on every Statement subtype, so any object that
            // is not a PreparedStatement is filtered out here.
            if (!(thiz instanceof PreparedStatement)) {
                return null;
            }

            final Tracer tracer = GlobalTracer.get();

            final Span previousSpan = tracer.activeSpan();
            // Only trace statements executed while a span is active
            if (previousSpan == null) {
                return null;
            }

            try {
                final PreparedStatement preparedStatement = (PreparedStatement) thiz;

                final Connection connection = preparedStatement.getConnection();

                final ConnectionInfo connectionInfo = ConnectionInfoProviderRegistry.INSTANCE.getProvider(connection).extractInfo(connection);

                // The provider is chosen by statement and builds a query holding the SQL method,
                // the prepared text, the statement text and the parameter map.
                final PreparedStatementQuery preparedStatementQuery = PreparedStatementQueryProviderRegistry.INSTANCE.getProvider(preparedStatement).create(preparedStatement);
                // An EMPTY query starts no span, and exit then sees null.
                if (preparedStatementQuery.equals(PreparedStatementQuery.EMPTY)) {
                    return null;
                }

                final Span span = tracer.buildSpan(connectionInfo.getProductName() + ":" + preparedStatementQuery.getSqlMethod())
                        .withTag(TagKeys.SPAN_KIND, "client")
                        .withTag("db.conn", connectionInfo.getUrl())
                        .withTag(TagKeys.DB.DB_TYPE, "sql")
                        .withTag(TagKeys.DB.DB_USER, connectionInfo.getUserName())
                        .withTag(TagKeys.DB.DB_INSTANCE, connection.getCatalog())
                        .withTag("db.prepared_statement", preparedStatementQuery.getSqlPreparedStatement())
                        .withTag(TagKeys.DB.DB_STATEMENT, preparedStatementQuery.getSqlStatement())
                        .withTag("db.product", connectionInfo.getProductName())
                        .withTag("db.product_version", connectionInfo.getProductVersion())
                        .withTag("db.driver", connectionInfo.getDriverName())
                        .withTag("db.driver_version", connectionInfo.getDriverVersion())
                        .start();
                // Unlike the native advice, db.params carries the parameter map read from the
                // statement.
                SpanUtils.INSTANCE.setTagObject(span, "db.params", preparedStatementQuery.getSqlParameterMap());

                LOGGER.info("PreparedStatementExecuteQueryAdvice#enter - Started Span: " + span);
                return span;
            } catch (Exception e) {
                LOGGER.error("Could not start the span of a prepared statement. Exception: ", e);
                return null;
            }
        }

        /**
         * Mirrors the native exit advice: it runs on normal return and on any throwable, tags and
         * logs an error when there is one, and finishes the span.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit(@Advice.This Object thiz, @Advice.Enter Object spanObj, @Advice.Thrown Throwable throwable) {
            // The same type check as enter, so a non-prepared statement returns before the cast.
            if (!(thiz instanceof PreparedStatement) || spanObj == null) {
                return;
            }

            final Span span = (Span) spanObj;

            if (throwable != null) {
                span.setTag("error", true);

                final ExceptionSourceCodeFrame exceptionFrame = ExceptionSourceCodeFactory.INSTANCE.createFrame(throwable);
                final ThrowableEvent.Builder throwableEventBuilder = ThrowableEvent.newBuilder();
                throwableEventBuilder.withEventType("error")
                        .withThrowable(exceptionFrame.getUserThrowable())
                        .withSource(exceptionFrame.getSourceCodeFrame().getLinkPath());
                span.log(EventFieldsFactory.INSTANCE.createFields(throwableEventBuilder.build()));
            }

            span.finish();
            LOGGER.info("PreparedStatementExecuteQueryAdvice#exit - Finished Span: " + span);
        }
    }

    @Override
    protected String instrumentedClassName() {
        return "java.sql.Statement";
    }

    @Override
    protected Iterable<? extends AgentBuilder> transformers() {
        // Five type and transform pairs bind the advices by method name and argument shape on
        // every Statement subtype in the system class loader. takesArgument(0, String.class)
        // checks only the first parameter, so overloads such as executeUpdate(String, int) also
        // match. takesArguments(0) picks only the parameterless execute, executeQuery and
        // executeUpdate, and execute(String) matches neither pattern.
        return Collections.singleton(new AgentBuilder.Default()
                .ignore(ElementMatchers.none())
                .with(AgentBuilder.InitializationStrategy.NoOp.INSTANCE)
                .with(AgentBuilder.RedefinitionStrategy.REDEFINITION)
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)

                .type(ElementMatchers.isSubTypeOf(instrumentedClass()), ElementMatchers.isSystemClassLoader())
                .transform(new ScopeAgentAdvicedTransformer(StatementExecuteNativeAdvice.class, ElementMatchers.named("executeQuery").and(ElementMatchers.takesArgument(0, String.class))))

                .type(ElementMatchers.isSubTypeOf(instrumentedClass()), ElementMatchers.isSystemClassLoader())
                .transform(new ScopeAgentAdvicedTransformer(StatementExecuteNativeAdvice.class, ElementMatchers.named("executeUpdate").and(ElementMatchers.takesArgument(0, String.class))))

                .type(ElementMatchers.isSubTypeOf(instrumentedClass()), ElementMatchers.isSystemClassLoader())
                .transform(new ScopeAgentAdvicedTransformer(PreparedStatementExecuteAdvice.class, ElementMatchers.named("execute").and(ElementMatchers.takesArguments(0))))

                .type(ElementMatchers.isSubTypeOf(instrumentedClass()), ElementMatchers.isSystemClassLoader())
                .transform(new ScopeAgentAdvicedTransformer(PreparedStatementExecuteAdvice.class, ElementMatchers.named("executeQuery").and(ElementMatchers.takesArguments(0))))

                .type(ElementMatchers.isSubTypeOf(instrumentedClass()), ElementMatchers.isSystemClassLoader())
                .transform(new ScopeAgentAdvicedTransformer(PreparedStatementExecuteAdvice.class, ElementMatchers.named("executeUpdate").and(ElementMatchers.takesArguments(0))))
        );
    }
}
