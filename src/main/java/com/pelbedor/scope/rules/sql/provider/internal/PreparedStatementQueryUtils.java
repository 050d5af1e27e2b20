package com.pelbedor.scope.rules.sql.provider.internal;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum PreparedStatementQueryUtils {
    INSTANCE;

    /**
     * The first word of the statement, after any whitespace, comments and opening parentheses or
     * braces, e.g. in "(select ...", "{call p(?)}" or "-- note\n insert ...".
     */
    private static final Pattern SQL_METHOD_PATTERN = Pattern.compile("^(?:\\s|[({]|/\\*.*?\\*/|--[^\\n]*)*([A-Za-z]+)", Pattern.DOTALL);

    /**
     * The first keyword of the statement in upper case, e.g. "select * from t" gives "SELECT";
     * empty when there is none.
     */
    public String extractSqlMethod(String sql) {
        final Matcher matcher = SQL_METHOD_PATTERN.matcher(sql);
        return matcher.find() ? matcher.group(1).toUpperCase(Locale.ROOT) : "";
    }
}
