package com.pelbedor.scope.rules.sql.provider;

import com.pelbedor.scope.rules.sql.model.PreparedStatementQuery;
import com.pelbedor.scope.rules.sql.provider.internal.MariaDBPreparedStatementQueryProvider;
import com.pelbedor.scope.rules.sql.provider.internal.PostgreSQLPreparedStatementQueryProvider;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

/**
 * Picks the provider by the name of the statement's class or one of its superclasses, so neither
 * driver has to be present. Statements of any other driver get a provider giving
 * {@link PreparedStatementQuery#EMPTY}.
 */
public enum PreparedStatementQueryProviderRegistry {
    INSTANCE;

    private static final PreparedStatementQueryProvider EMPTY_PROVIDER = new PreparedStatementQueryProvider() {
        @Override
        public PreparedStatementQuery create(PreparedStatement preparedStatement) {
            return PreparedStatementQuery.EMPTY;
        }
    };

    private final Map<String, PreparedStatementQueryProvider> providerByClassName = new HashMap<String, PreparedStatementQueryProvider>();

    PreparedStatementQueryProviderRegistry() {
        this.providerByClassName.put("org.postgresql.jdbc.PgPreparedStatement", PostgreSQLPreparedStatementQueryProvider.INSTANCE);
        // Base of the client-side and server-side prepared statements.
        this.providerByClassName.put("org.mariadb.jdbc.BasePreparedStatement", MariaDBPreparedStatementQueryProvider.INSTANCE);
    }

    public PreparedStatementQueryProvider getProvider(PreparedStatement preparedStatement) {
        for (Class<?> clazz = preparedStatement.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            final PreparedStatementQueryProvider provider = this.providerByClassName.get(clazz.getName());
            if (provider != null) {
                return provider;
            }
        }
        return EMPTY_PROVIDER;
    }
}
