/*
 * Log levels a LogEvent can carry; NOTSET is used when none is given.
 */
package com.pelbedor.scope.tracing.events.log;

public enum LogLevel {
    NOTSET,
    ERROR,
    WARNING,
    INFO,
    DEBUG,
    VERBOSE
}
