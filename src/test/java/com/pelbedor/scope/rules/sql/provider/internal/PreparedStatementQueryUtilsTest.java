/*
 * Checks that the SQL verb of a prepared statement is found and returned in upper case.
 */
package com.pelbedor.scope.rules.sql.provider.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PreparedStatementQueryUtilsTest {

    @Test
    void extractsFirstKeywordInUpperCase() {
        PreparedStatementQueryUtils utils = PreparedStatementQueryUtils.INSTANCE;
        assertEquals("SELECT", utils.extractSqlMethod("select*from t"));
        assertEquals("INSERT", utils.extractSqlMethod(" \n\tInsert into t values (?)"));
        // Whitespace, block comments and line comments before the keyword are skipped.
        assertEquals("UPDATE", utils.extractSqlMethod("/* a */ -- b\nupdate t set a = 1"));
        assertEquals("SELECT", utils.extractSqlMethod("(select 1) union (select 2)"));
        // Opening parentheses and JDBC escape braces are skipped as well, and a blank query gives
        // an empty string.
        assertEquals("CALL", utils.extractSqlMethod("{call p(?)}"));
        assertEquals("", utils.extractSqlMethod(" "));
    }
}
