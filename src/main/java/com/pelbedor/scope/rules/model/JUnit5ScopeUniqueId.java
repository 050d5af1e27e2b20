package com.pelbedor.scope.rules.model;

import org.junit.platform.engine.UniqueId;

/**
 * Reads the test class and method from a JUnit Platform unique id, e.g.
 * {@code [engine:junit-jupiter]/[class:a.B]/[nested-class:N]/[method:m(int)]} gives {@code a.B$N}
 * and {@code m}. Test templates (parameterized, repeated) and test factories give the name of
 * their method.
 */
public class JUnit5ScopeUniqueId {

    private String className;
    private String methodName;

    public JUnit5ScopeUniqueId(String uniqueId) {
        for (UniqueId.Segment segment : UniqueId.parse(uniqueId).getSegments()) {
            final String type = segment.getType();
            final String value = segment.getValue();
            if ("class".equals(type)) {
                this.className = value;
            } else if ("nested-class".equals(type)) {
                this.className = this.className + "$" + value;
            } else if ("method".equals(type) || "test-template".equals(type) || "test-factory".equals(type)) {
                // The value carries the parameter types, e.g. m(int).
                final int parenthesis = value.indexOf('(');
                this.methodName = parenthesis < 0 ? value : value.substring(0, parenthesis);
            }
        }
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }
}
