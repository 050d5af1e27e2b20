package com.pelbedor.scope.tracing.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent's own logger. The SLF4J rule skips loggers of this name, so the agent's messages are
 * never recorded as span events.
 */
public class ScopeLogger {

    public static final Logger INSTANCE = LoggerFactory.getLogger(ScopeLogger.class);

}
