package com.pelbedor.scope.rules.sql.model;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * A prepared statement about to run: its SQL method (e.g. SELECT), its SQL as prepared (with
 * {@code ?}), its SQL with the bound values in place, and the bound values by 1-based index, each
 * as the driver renders it.
 */
public class PreparedStatementQuery {

    /**
     * Stands for a statement whose driver is not supported.
     */
    public static final PreparedStatementQuery EMPTY = new PreparedStatementQuery("", "", "", Collections.<Integer, String>emptyMap());

    private final String sqlMethod;
    private final String sqlPreparedStatement;
    private final String sqlStatement;
    private final Map<Integer, String> sqlParameterMap;

    public PreparedStatementQuery(String sqlMethod, String sqlPreparedStatement, String sqlStatement, Map<Integer, String> sqlParameterMap) {
        this.sqlMethod = sqlMethod;
        this.sqlPreparedStatement = sqlPreparedStatement;
        this.sqlStatement = sqlStatement;
        this.sqlParameterMap = Collections.unmodifiableMap(sqlParameterMap);
    }

    public String getSqlMethod() {
        return sqlMethod;
    }

    public String getSqlPreparedStatement() {
        return sqlPreparedStatement;
    }

    public String getSqlStatement() {
        return sqlStatement;
    }

    public Map<Integer, String> getSqlParameterMap() {
        return sqlParameterMap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final PreparedStatementQuery that = (PreparedStatementQuery) o;
        return Objects.equals(sqlMethod, that.sqlMethod)
                && Objects.equals(sqlPreparedStatement, that.sqlPreparedStatement)
                && Objects.equals(sqlStatement, that.sqlStatement)
                && sqlParameterMap.equals(that.sqlParameterMap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sqlMethod, sqlPreparedStatement, sqlStatement, sqlParameterMap);
    }
}
