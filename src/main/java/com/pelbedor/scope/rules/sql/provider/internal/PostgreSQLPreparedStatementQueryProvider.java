package com.pelbedor.scope.rules.sql.provider.internal;

import com.pelbedor.scope.rules.sql.model.PreparedStatementQuery;
import com.pelbedor.scope.rules.sql.provider.PreparedStatementQueryProvider;
import com.pelbedor.scope.tracing.jdk.reflection.ReflectionContext;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Reads a pgjdbc PgPreparedStatement: its {@code preparedQuery} (a CachedQuery holding the Query)
 * and its {@code preparedParameters} (a ParameterList), through reflection only.
 */
public enum PostgreSQLPreparedStatementQueryProvider implements PreparedStatementQueryProvider {
    INSTANCE;

    private static final String QUERY_CLASS_NAME = "org.postgresql.core.Query";
    private static final String PARAMETER_LIST_CLASS_NAME = "org.postgresql.core.ParameterList";

    @Override
    public PreparedStatementQuery create(PreparedStatement preparedStatement) throws ReflectiveOperationException {
        final ReflectionContext reflectionContext = ReflectionContext.INSTANCE;
        final PreparedStatementQueryUtils utils = PreparedStatementQueryUtils.INSTANCE;

        final Object query = FieldUtils.readField(FieldUtils.readField(preparedStatement, "preparedQuery", true), "query", true);
        final Object parameters = FieldUtils.readField(preparedStatement, "preparedParameters", true);

        final Class parameterListClass = reflectionContext.getScopeClass(PARAMETER_LIST_CLASS_NAME);
        final Method queryToString = reflectionContext.getScopeMethod(QUERY_CLASS_NAME, "toString", parameterListClass);
        final Method getParameterCount = reflectionContext.getScopeMethod(PARAMETER_LIST_CLASS_NAME, "getParameterCount");
        final Method parameterToString = reflectionContext.getScopeMethod(PARAMETER_LIST_CLASS_NAME, "toString", int.class, boolean.class);

        // Without a parameter list the query puts "?" in place of its $n placeholders; with one it
        // renders the statement as PgPreparedStatement.toString() does.
        final String sqlPreparedStatement = (String) queryToString.invoke(query, (Object) null);
        final String sqlStatement = (String) queryToString.invoke(query, parameters);

        final int parameterCount = (Integer) getParameterCount.invoke(parameters);
        final Map<Integer, String> parameterMap = new LinkedHashMap<Integer, String>();
        for (int index = 1; index <= parameterCount; index++) {
            // true, as the query's own rendering passes (standard conforming strings).
            parameterMap.put(index, (String) parameterToString.invoke(parameters, index, true));
        }
        return new PreparedStatementQuery(utils.extractSqlMethod(sqlPreparedStatement), sqlPreparedStatement, sqlStatement, parameterMap);
    }
}
