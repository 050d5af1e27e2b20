/*
 * Fills a ConnectionInfo from the connection's standard DatabaseMetaData, so it works with any
 * JDBC driver.
 */
package com.pelbedor.scope.rules.sql.provider.internal;

import com.pelbedor.scope.rules.sql.model.ConnectionInfo;
import com.pelbedor.scope.rules.sql.provider.ConnectionInfoProvider;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public enum DatabaseMetaDataConnectionInfoProvider implements ConnectionInfoProvider {
    INSTANCE;

    @Override
    public ConnectionInfo extractInfo(Connection connection) throws SQLException {
        // One metadata object answers all six queries; any of them may throw SQLException, which
        // reaches the caller unhandled, and a null answer is stored as is.
        final DatabaseMetaData metaData = connection.getMetaData();
        return ConnectionInfo.newBuilder()
                .withProductName(metaData.getDatabaseProductName())
                .withProductVersion(metaData.getDatabaseProductVersion())
                .withUrl(metaData.getURL())
                .withUserName(metaData.getUserName())
                .withDriverName(metaData.getDriverName())
                .withDriverVersion(metaData.getDriverVersion())
                .build();
    }
}
