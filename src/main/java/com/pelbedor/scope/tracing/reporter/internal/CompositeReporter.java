/*
 * Fans out report and close to a fixed list of reporters, in the order given to the constructor.
 */
package com.pelbedor.scope.tracing.reporter.internal;

import com.pelbedor.scope.tracing.ScopeSpan;
import com.pelbedor.scope.tracing.reporter.Reporter;

import java.util.Arrays;
import java.util.List;

/**
 * Hands each call to every reporter, in order.
 */
public class CompositeReporter implements Reporter {

    private final List<Reporter> reporters;

    public CompositeReporter(Reporter... reporters) {
        // A fixed-size list backed by the varargs array.
        this.reporters = Arrays.asList(reporters);
    }

    @Override
    public void report(ScopeSpan span) {
        // No exception is caught here, so a throwing reporter stops the loop and later reporters
        // miss that call.
        for (Reporter reporter : reporters) {
            reporter.report(span);
        }
    }

    @Override
    public void close() {
        for (Reporter reporter : reporters) {
            reporter.close();
        }
    }
}
