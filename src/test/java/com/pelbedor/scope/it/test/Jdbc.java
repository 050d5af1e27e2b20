/*
 * Fixture run by JdbcIT against the database named by the jdbc.url system property. @BeforeClass
 * recreates the items table outside any span. The single test then runs a plain insert and select,
 * a prepared update with two bound values, a query on a missing table and calls on closed
 * statements. It prints a line for each expected failure, so JdbcIT can tell the failures really
 * happened.
 */
package com.pelbedor.scope.it.test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/** Statements against the database of -Djdbc.url, user and password "scope". */
public class Jdbc {

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty("jdbc.url"), "scope", "scope");
    }

    @BeforeClass
    public static void createTableOutsideAnySpan() throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // The table is dropped first, so each run starts from an empty table.
            statement.executeUpdate("DROP TABLE IF EXISTS items");
            statement.executeUpdate("CREATE TABLE items (id INT, name VARCHAR(20))");
        }
    }

    @Test
    public void statements() throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("INSERT INTO items VALUES (1, 'one')");
            statement.executeQuery("select name from items").close();
            PreparedStatement prepared = connection.prepareStatement("UPDATE items SET name = ? WHERE id = ?");
            prepared.setString(1, "uno");
            prepared.setInt(2, 1);
            // Parameter 1 is the name and parameter 2 is the id, matching the db.params JdbcIT
            // expects.
            prepared.executeUpdate();
            try {
                // The table does not exist, so the driver throws; the span for this query must
                // still be reported, with the error.
                statement.executeQuery("SELECT nothing FROM missing");
            } catch (SQLException expected) {
                System.out.println("failed as expected");
            }
            // This statement and prepared are both closed here, so both executions below must be
            // refused.
            Statement closed = connection.createStatement();
            closed.close();
            prepared.close();
            try {
                closed.executeQuery("select name from items");
            } catch (SQLException expected) {
                // The message prints only if both the closed Statement and the closed
                // PreparedStatement threw.
                try {
                    prepared.executeUpdate();
                } catch (SQLException alsoExpected) {
                    System.out.println("closed statements refused as expected");
                }
            }
        }
    }
}
