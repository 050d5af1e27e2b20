package com.pelbedor.scope.it.test;

import org.junit.BeforeClass;
import org.junit.Test;

/** Fails before any of its tests starts. */
public class BrokenSetupJUnit4 {

    @BeforeClass
    public static void setUp() {
        throw new IllegalStateException("no setup");
    }

    @Test
    public void neverRuns() {
    }
}
