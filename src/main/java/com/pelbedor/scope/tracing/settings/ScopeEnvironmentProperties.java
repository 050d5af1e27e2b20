/*
 * Supplies an environment variable's value by name. All CI detection and settings lookups read
 * through it.
 */
package com.pelbedor.scope.tracing.settings;

public interface ScopeEnvironmentProperties {

    String getenv(String name);
}
