package com.pelbedor.scope.rules.model;

/**
 * A test's display name without the trailing "()" JUnit 5 gives methods without parameters.
 */
public class JUnit5ScopeTestDisplayName {

    private static final String EMPTY_PARAMETERS = "()";

    private final String displayName;

    public JUnit5ScopeTestDisplayName(String displayName) {
        this.displayName = displayName.endsWith(EMPTY_PARAMETERS)
                ? displayName.substring(0, displayName.length() - EMPTY_PARAMETERS.length())
                : displayName;
    }

    public String get() {
        return displayName;
    }
}
