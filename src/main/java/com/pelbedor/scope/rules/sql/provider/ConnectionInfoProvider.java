/*
 * Contract for reading a ConnectionInfo from a JDBC connection, passing driver SQLExceptions to
 * the caller.
 */
package com.pelbedor.scope.rules.sql.provider;

import com.pelbedor.scope.rules.sql.model.ConnectionInfo;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionInfoProvider {

    ConnectionInfo extractInfo(Connection connection) throws SQLException;

}
