package com.pelbedor.scope.rules.events.log;

import com.pelbedor.scope.tracing.events.log.LogEvent;
import com.pelbedor.scope.tracing.events.log.LogLevel;
import com.pelbedor.scope.tracing.utils.sourcecode.SourceCodeFrame;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.helpers.MessageFormatter;

/**
 * Builds a log event from the arguments of an SLF4J level method, e.g. info(String, Object...) or
 * warn(Marker, String, Throwable).
 */
public enum SLF4JLogEventFactory {
    INSTANCE;

    public LogEvent newEvent(Logger logger, Object[] args, LogLevel level, SourceCodeFrame frame) {
        final LogEvent.Builder builder = LogEvent.newBuilder()
                .withLoggerName(logger.getName())
                .withLoggerModule(frame.getSourceCode().getClassName())
                .withLogLevel(level)
                .withSource(frame);

        int formatIndex = 0;
        if (args[0] instanceof Marker) {
            builder.withLogMarker(((Marker) args[0]).getName());
            formatIndex = 1;
        }
        Object[] formatArgs = Arrays.copyOfRange(args, formatIndex + 1, args.length);
        // The varargs overload hands its arguments over as one array.
        if (formatArgs.length == 1 && formatArgs[0] instanceof Object[]) {
            formatArgs = (Object[]) formatArgs[0];
        }
        // MessageFormatter leaves a trailing Throwable out of the message.
        return builder.withMessage(MessageFormatter.arrayFormat((String) args[formatIndex], formatArgs).getMessage())
                .build();
    }
}
