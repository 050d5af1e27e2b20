/*
 * JUnit 5 tests with one outcome each: a pass, a failure, an exception and a disabled test. The
 * main method runs the class through the Launcher and then prints the active span.
 */
package com.pelbedor.scope.it.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelbedor.scope.it.app.Calculator;

import io.opentracing.util.GlobalTracer;

import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;

public class StatusesJUnit5 {

    @Test
    void passes() {
        assertEquals(3, Calculator.add(1, 2));
    }

    @Test
    void fails() {
        // abs(-2) is 2, so this assertion fails.
        assertEquals(1, Calculator.abs(-2));
    }

    @Test
    void errs() {
        throw new IllegalStateException("boom");
    }

    @Disabled
    @Test
    void skipped() {
    }

    /** Runs this class with two listeners, then tells whether a span is still active. */
    public static void main(String[] args) {
        // Two listeners share one execution, and the line printed afterwards must still show no
        // active span.
        LauncherFactory.create().execute(LauncherDiscoveryRequestBuilder.request()
                        .selectors(DiscoverySelectors.selectClass(StatusesJUnit5.class)).build(),
                new SummaryGeneratingListener(), new SummaryGeneratingListener());
        System.out.println("active after tests: " + GlobalTracer.get().activeSpan());
    }
}
