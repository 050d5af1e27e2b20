/*
 * Rebuilds a MariaDB prepared statement's SQL with its bound values substituted, plus a map of
 * those values, by reaching into driver internals through reflection. It reads the raw sql and the
 * parameter holder from private fields, reparses the SQL with the driver's parser to find the byte
 * offset of each placeholder, then walks those offsets, copying the SQL text between them and
 * inserting each rendered value. The result carries the SQL method, the SQL as prepared, the
 * substituted SQL and the values keyed from 1.
 */
package com.pelbedor.scope.rules.sql.provider.internal;

import com.pelbedor.scope.rules.sql.model.PreparedStatementQuery;
import com.pelbedor.scope.rules.sql.provider.PreparedStatementQueryProvider;
import com.pelbedor.scope.tracing.jdk.reflection.ReflectionContext;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Reads a MariaDB Connector/J 3.x BasePreparedStatement (client-side or server-side): its
 * {@code sql} and its {@code parameters}, through reflection only. The placeholders are found with
 * the driver's own ClientParser, and each value is rendered with Parameter.bestEffortStringValue.
 */
public enum MariaDBPreparedStatementQueryProvider implements PreparedStatementQueryProvider {
    INSTANCE;

    private static final String CONNECTION_CLASS_NAME = "org.mariadb.jdbc.Connection";
    private static final String CONTEXT_CLASS_NAME = "org.mariadb.jdbc.client.Context";
    private static final String SERVER_STATUS_CLASS_NAME = "org.mariadb.jdbc.util.constants.ServerStatus";
    private static final String CLIENT_PARSER_CLASS_NAME = "org.mariadb.jdbc.util.ClientParser";
    private static final String PARAMETERS_CLASS_NAME = "org.mariadb.jdbc.client.util.Parameters";
    private static final String PARAMETER_CLASS_NAME = "org.mariadb.jdbc.client.util.Parameter";

    @Override
    public PreparedStatementQuery create(PreparedStatement preparedStatement) throws SQLException, ReflectiveOperationException {
        final ReflectionContext reflectionContext = ReflectionContext.INSTANCE;
        final PreparedStatementQueryUtils utils = PreparedStatementQueryUtils.INSTANCE;

        final String sql = (String) FieldUtils.readField(preparedStatement, "sql", true);
        final Object parameters = FieldUtils.readField(preparedStatement, "parameters", true);
        final Class contextClass = reflectionContext.getScopeClass(CONTEXT_CLASS_NAME);
        // The connection's context is needed both for the server status read next and to render
        // each value the way the session would.
        final Object context = reflectionContext.getScopeMethod(CONNECTION_CLASS_NAME, "getContext").invoke(preparedStatement.getConnection());

        // Parsed as the driver parses it when it prepares the statement.
        final int serverStatus = (Integer) reflectionContext.getScopeMethod(CONTEXT_CLASS_NAME, "getServerStatus").invoke(context);
        // Bitmask test on the server status tells the parser whether backslashes escape, which
        // changes where quoted text ends and so which question marks count as placeholders.
        final int noBackslashEscapes = ((Number) reflectionContext.getScopeClass(SERVER_STATUS_CLASS_NAME).getField("NO_BACKSLASH_ESCAPES").get(null)).intValue();
        final Object parser = reflectionContext.getScopeMethod(CLIENT_PARSER_CLASS_NAME, "parameterParts", String.class, boolean.class)
                .invoke(null, sql, (serverStatus & noBackslashEscapes) != 0);
        // Positions of the "?" placeholders in the UTF-8 bytes of the SQL.
        final byte[] query = (byte[]) reflectionContext.getScopeMethod(CLIENT_PARSER_CLASS_NAME, "getQuery").invoke(parser);
        // The loop below relies on these offsets being ascending, each the byte index of one
        // placeholder in query.
        final List<Integer> paramPositions = (List<Integer>) reflectionContext.getScopeMethod(CLIENT_PARSER_CLASS_NAME, "getParamPositions").invoke(parser);

        // The driver's Parameters is indexed from 0, while the resulting map uses keys from 1
        // (index + 1).
        final Method containsKey = reflectionContext.getScopeMethod(PARAMETERS_CLASS_NAME, "containsKey", int.class);
        final Method get = reflectionContext.getScopeMethod(PARAMETERS_CLASS_NAME, "get", int.class);
        final Method bestEffortStringValue = reflectionContext.getScopeMethod(PARAMETER_CLASS_NAME, "bestEffortStringValue", contextClass);

        final StringBuilder sqlStatement = new StringBuilder();
        final Map<Integer, String> parameterMap = new LinkedHashMap<Integer, String>();
        // First byte of query not yet copied into sqlStatement.
        int queryPosition = 0;
        for (int index = 0; index < paramPositions.size(); index++) {
            final int paramPosition = paramPositions.get(index);
            // A value not bound yet stays "?", as pgjdbc renders it.
            final String value = (Boolean) containsKey.invoke(parameters, index)
                    ? (String) bestEffortStringValue.invoke(get.invoke(parameters, index), context)
                    : "?";
            // Copies the text up to the placeholder, then the value; e.g. "a=? and b=?" has
            // placeholders at 2 and 10, so bound to 1 and 'x' it gives "a=1", then " and b='x'".
            // Cutting only at a one-byte ASCII question mark keeps multibyte characters whole when
            // each slice is decoded.
            sqlStatement.append(new String(query, queryPosition, paramPosition - queryPosition, StandardCharsets.UTF_8)).append(value);
            parameterMap.put(index + 1, value);
            queryPosition = paramPosition + 1;
        }
        // Appends whatever follows the last placeholder, or the whole query when there are none.
        sqlStatement.append(new String(query, queryPosition, query.length - queryPosition, StandardCharsets.UTF_8));
        return new PreparedStatementQuery(utils.extractSqlMethod(sql), sql, sqlStatement.toString(), parameterMap);
    }
}
