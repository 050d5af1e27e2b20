package com.pelbedor.scope.rules.sql.provider;

import com.pelbedor.scope.rules.sql.provider.internal.DatabaseMetaDataConnectionInfoProvider;

import java.sql.Connection;

/**
 * Every driver describes its connection through the standard DatabaseMetaData.
 */
public enum ConnectionInfoProviderRegistry {
    INSTANCE;

    public ConnectionInfoProvider getProvider(Connection connection) {
        return DatabaseMetaDataConnectionInfoProvider.INSTANCE;
    }
}
