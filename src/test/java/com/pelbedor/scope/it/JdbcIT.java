/*
 * Runs the Jdbc fixture through the agent once per database, PostgreSQL and then MariaDB, and
 * checks the client spans its statements produce. Each CSV row gives the JDBC URL, the product
 * name that prefixes span operations, and how that driver renders the id and name bound to the
 * prepared UPDATE. That is why the expected db.statement and db.params differ per row.
 */
package com.pelbedor.scope.it;

import static com.pelbedor.scope.it.AgentRun.events;
import static com.pelbedor.scope.it.AgentRun.tags;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class JdbcIT {

    @ParameterizedTest
    @CsvSource(quoteCharacter = '"', value = {"jdbc:postgresql://127.0.0.1:5432/scope, PostgreSQL, ('1'::int4), ('uno')",
            "jdbc:mariadb://127.0.0.1:3306/scope, MariaDB, 1, 'uno'"})
    void statementsInASpanBecomeClientSpans(String url, String product, String id, String name) throws Exception {
        // The URL reaches the fixture as the jdbc.url system property.
        AgentRun run = AgentRun.run("-Djdbc.url=" + url, "org.junit.runner.JUnitCore", "com.pelbedor.scope.it.test.Jdbc");
        // The fixture prints both lines only after the expected SQLExceptions were thrown.
        assertTrue(run.output.contains("failed as expected"), run.output);
        assertTrue(run.output.contains("closed statements refused as expected"), run.output);
        Map<String, Object> test = run.span("statements");

        Map<String, Object> insert = run.span(product + ":INSERT");
        assertEquals(test.get("span_id"), insert.get("parent_span_id"));
        assertEquals("client", tags(insert).get("span.kind"));
        assertEquals("sql", tags(insert).get("db.type"));
        assertEquals("scope", tags(insert).get("db.user"));
        assertEquals("scope", tags(insert).get("db.instance"));
        assertEquals("INSERT INTO items VALUES (1, 'one')", tags(insert).get("db.statement"));
        // A plain Statement has no bound parameters, so db.params is an empty map.
        assertEquals(Map.of(), tags(insert).get("db.params"));
        assertEquals("select name from items", tags(run.span(product + ":SELECT")).get("db.statement"));

        Map<String, Object> update = tags(run.span(product + ":UPDATE"));
        assertEquals("UPDATE items SET name = ? WHERE id = ?", update.get("db.prepared_statement"));
        // The prepared text has each ? replaced by the driver's rendering of the bound value; for
        // MariaDB this gives "UPDATE items SET name = 'uno' WHERE id = 1".
        assertEquals("UPDATE items SET name = " + name + " WHERE id = " + id, update.get("db.statement"));
        // Keys are the parameter indexes as strings: 1 is the name and 2 is the id.
        assertEquals(Map.of("1", name, "2", id), update.get("db.params"));

        // Two SELECT spans exist, so the failing one is picked by its statement text.
        Map<String, Object> failed = run.span(product + ":SELECT", tags -> "SELECT nothing FROM missing".equals(tags.get("db.statement")));
        assertEquals(true, tags(failed).get("error"));
        assertEquals("error", events(failed).get(0).get("event"));
        // CREATE and DROP run in @BeforeClass, outside any test span, so neither may become a
        // span.
        assertFalse(run.spans.stream().anyMatch(span -> String.valueOf(span.get("operation")).matches(".*:(CREATE|DROP)")));
    }
}
