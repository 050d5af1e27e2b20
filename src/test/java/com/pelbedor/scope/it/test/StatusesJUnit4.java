/*
 * JUnit 4 tests with one outcome each: a pass, an assertion failure, an exception, an ignored test
 * and one marked @NotInstrument; StartFixture runs them.
 */
package com.pelbedor.scope.it.test;

import static org.junit.Assert.assertEquals;

import com.pelbedor.scope.it.app.Calculator;
import com.pelbedor.scope.rules.NotInstrument;

import org.junit.Ignore;
import org.junit.Test;

public class StatusesJUnit4 {

    @Test
    public void passes() {
        assertEquals(3, Calculator.add(1, 2));
    }

    @Test
    public void fails() {
        // abs(-2) is 2, so this assertion fails.
        assertEquals(1, Calculator.abs(-2));
    }

    @Test
    public void errs() {
        throw new IllegalStateException("boom");
    }

    @Ignore
    @Test
    public void skipped() {
    }

    @NotInstrument
    @Test
    public void notInstrumented() {
    }
}
