package com.pelbedor.scope.rules.sql.provider;

import com.pelbedor.scope.rules.sql.model.PreparedStatementQuery;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Reads the SQL and the bound values that one JDBC driver holds for a prepared statement.
 */
public interface PreparedStatementQueryProvider {

    PreparedStatementQuery create(PreparedStatement preparedStatement) throws SQLException, ReflectiveOperationException;

}
