/*
 * Checks that a JUnit 5 unique id string is parsed into a class name and a method name, and that a
 * display name loses only a trailing pair of empty parentheses.
 */
package com.pelbedor.scope.rules.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JUnit5ScopeUniqueIdTest {

    private static final String CLASS = "[engine:junit-jupiter]/[class:a.B]/";

    private static void assertNames(String uniqueId, String className, String methodName) {
        JUnit5ScopeUniqueId id = new JUnit5ScopeUniqueId(uniqueId);
        assertEquals(className, id.getClassName());
        assertEquals(methodName, id.getMethodName());
    }

    @Test
    void readsClassAndMethodName() {
        assertNames(CLASS + "[method:m(int)]", "a.B", "m");
        // Nested-class segments are joined to the outer class with $, giving a.B$N$O, the binary
        // name of a nested class.
        assertNames(CLASS + "[nested-class:N]/[nested-class:O]/[method:m()]", "a.B$N$O", "m");
        // For a test template, the method name comes from the template segment without its
        // parameter list, and the invocation segment is ignored.
        assertNames(CLASS + "[test-template:m(int)]/[test-template-invocation:#1]", "a.B", "m");
    }

    @Test
    void dropsOnlyTrailingEmptyParenthesesOfDisplayName() {
        assertEquals("m", new JUnit5ScopeTestDisplayName("m()").get());
        // Parentheses that are not at the end are left as they are.
        assertEquals("[1] a()b", new JUnit5ScopeTestDisplayName("[1] a()b").get());
    }
}
