/*
 * Fixture for LoggingIT: SLF4J calls at every level inside a test span, one of them with a marker
 * and one with an exception. It also makes a ScopeLogger call and an SLF4J call from @BeforeClass
 * outside any span, and neither may become an event.
 */
package com.pelbedor.scope.it.test;

import com.pelbedor.scope.tracing.logger.ScopeLogger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class Logging {

    private static final Logger LOG = LoggerFactory.getLogger(Logging.class);

    @BeforeClass
    public static void logOutsideAnySpan() {
        LOG.info("outside");
    }

    @Test
    public void logs() {
        LOG.info("x={}", 1);
        LOG.warn(MarkerFactory.getMarker("AUDIT"), "warned {} {}", "a", "b");
        LOG.error("failed", new IllegalStateException("bad"));
        LOG.debug("debugged {} {} {}", 1, 2, 3);
        LOG.trace("traced");
        ScopeLogger.INSTANCE.info("own");
    }
}
