/*
 * Produces a ScopeSettings object; each implementation decides where the values come from.
 */
package com.pelbedor.scope.tracing.settings;

public interface ScopeSettingsFactory {

    ScopeSettings create();
}
