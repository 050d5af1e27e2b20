package com.pelbedor.scope.tracing.settings.factory;

import com.pelbedor.scope.tracing.settings.ScopeEnvironmentProperties;

/**
 * Settings outside any known CI: only the SCOPE_ variables and the defaults.
 */
public class LocalScopeSettingsFactory extends AbstractScopeSettingsFactory {

    public LocalScopeSettingsFactory(ScopeEnvironmentProperties environmentProperties) {
        super(environmentProperties, null);
    }
}
