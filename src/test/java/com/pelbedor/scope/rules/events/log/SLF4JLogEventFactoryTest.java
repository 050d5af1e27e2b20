/*
 * Checks how SLF4JLogEventFactory turns the raw argument array of an SLF4J call into a LogEvent:
 * the logger name, a module taken from the source frame's class, an optional marker, and a message
 * with its {} placeholders filled.
 */
package com.pelbedor.scope.rules.events.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelbedor.scope.tracing.events.log.LogEvent;
import com.pelbedor.scope.tracing.events.log.LogLevel;
import com.pelbedor.scope.tracing.utils.sourcecode.SourceCodeFrameFactory;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

class SLF4JLogEventFactoryTest {

    private static LogEvent event(Object... args) {
        // Every event comes from logger a.Log at INFO with a frame for class a.B, so the module
        // asserted below comes from the frame and not from the logger name.
        return SLF4JLogEventFactory.INSTANCE.newEvent(LoggerFactory.getLogger("a.Log"), args, LogLevel.INFO,
                SourceCodeFrameFactory.INSTANCE.createFrame(new StackTraceElement("a.B", "m", "B.java", 3)));
    }

    @Test
    void formatsEachArgumentForm() {
        LogEvent plain = event("x {} {}", "a", "b");
        assertEquals("a.Log", plain.getLoggerName());
        assertEquals("a.B", plain.getLoggerModule());
        assertNull(plain.getLogMarker());
        assertEquals("x a b", plain.getMessage());
        // With a leading Marker, the marker's name is kept and the Object array fills all three
        // placeholders.
        LogEvent marked = event(MarkerFactory.getMarker("M"), "x {} {} {}", new Object[]{1, 2, 3});
        assertEquals("M", marked.getLogMarker());
        assertEquals("x 1 2 3", marked.getMessage());
        // A trailing Throwable fills no placeholder, so the second {} stays in the message as
        // literal text.
        assertEquals("x a {}", event("x {} {}", "a", new RuntimeException()).getMessage());
    }
}
