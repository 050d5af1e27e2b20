/*
 * Holds the process-wide ScopeSettings, resolved once from the real environment when the enum
 * class is initialized.
 */
package com.pelbedor.scope.tracing.settings;

import com.pelbedor.scope.tracing.settings.props.SystemScopeEnvironmentProperties;

public enum ScopeSettingsResolver {
    INSTANCE;

    private static final ScopeSettings SCOPE_SETTINGS;

    static {
        // This runs once, at class initialization, so environment changes made afterwards are
        // never seen. An exception here would fail class initialization.
        SCOPE_SETTINGS = new ScopeSettingsFactoryResolver(SystemScopeEnvironmentProperties.INSTANCE).get().create();
    }

    public ScopeSettings get() {
        return SCOPE_SETTINGS;
    }
}
