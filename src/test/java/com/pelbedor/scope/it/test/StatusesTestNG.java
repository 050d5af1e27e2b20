/*
 * TestNG tests covering a pass, a failure, an exception and a skip by SkipException, plus a
 * data-driven test that runs once for each row of sums.
 */
package com.pelbedor.scope.it.test;

import static org.testng.Assert.assertEquals;

import com.pelbedor.scope.it.app.Calculator;

import org.testng.SkipException;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class StatusesTestNG {

    @Test
    public void passes() {
        assertEquals(Calculator.add(1, 2), 3);
    }

    @Test
    public void fails() {
        assertEquals(Calculator.abs(-2), 1);
    }

    @Test
    public void errs() {
        throw new IllegalStateException("boom");
    }

    @Test
    public void skipped() {
        throw new SkipException("not now");
    }

    @DataProvider
    public Object[][] sums() {
        // Two rows: twice passes with 3 and fails with 4.
        return new Object[][]{{3}, {4}};
    }

    @Test(dataProvider = "sums")
    public void twice(int sum) {
        assertEquals(Calculator.add(1, 2), sum);
    }
}
