/*
 * A single instance that answers the factories' lookups from the process environment;
 * System.getenv returns null for an unset name.
 */
package com.pelbedor.scope.tracing.settings.props;

import com.pelbedor.scope.tracing.settings.ScopeEnvironmentProperties;

public enum SystemScopeEnvironmentProperties implements ScopeEnvironmentProperties {
    INSTANCE;

    @Override
    public String getenv(String name) {
        return System.getenv(name);
    }
}
