/*
 * Interprets an environment variable's text as a boolean, judging only its first non-blank
 * character.
 */
package com.pelbedor.scope.tracing.settings;

import org.apache.commons.lang3.StringUtils;

public enum  ScopeEnvironmentPropertiesBooleanExtractor {
    INSTANCE;

    public boolean extract(String envVarValue) {
        if (StringUtils.isEmpty(envVarValue)) {
            return false;
        }
        // Leading spaces are trimmed first, so " true" still counts. A value that is only
        // whitespace is false.
        String trimmedStr = envVarValue.trim();
        if (trimmedStr.isEmpty()) {
            return false;
        }
        String firstChar = trimmedStr.substring(0, 1).toLowerCase();
        Integer firstCharAsInt = intoInt(firstChar);
        // Examples: "yes" and "True" are true, "5" is true, and "0", "no" and "abc" are false. A
        // non-digit first character parses to 0 via intoInt.
        return "y".equalsIgnoreCase(firstChar) || "t".equalsIgnoreCase(firstChar) || firstCharAsInt > 0;
    }

    private Integer intoInt(String firstChar) {
        try {
            return Integer.valueOf(firstChar);
        } catch (Exception e) {
            return 0;
        }
    }
}
