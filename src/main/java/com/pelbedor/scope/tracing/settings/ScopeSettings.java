package com.pelbedor.scope.tracing.settings;

import java.util.Collections;
import java.util.Map;

/**
 * The agent's settings, read once from the environment by a ScopeSettingsFactory.
 */
public class ScopeSettings {

    private final Map<String, Object> settings;

    public ScopeSettings(Map<String, Object> settings) {
        this.settings = Collections.unmodifiableMap(settings);
    }

    /**
     * Null when the setting has no value.
     */
    public Object getSetting(String key) {
        return settings.get(key);
    }
}
