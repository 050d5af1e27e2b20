/*
 * Converts a ThrowableEvent into a nested, read-only map for reporting. The top level holds the
 * event type, the exception class name, the throwable itself, its message, the full stack trace
 * text and the source. It also holds an "exception" tree built recursively: each level records
 * kind, message, a "frames" list and its cause. Each frame adds a source location from
 * SourceCodeFrameFactory and keeps the JVM's own frame data under "java".
 */
package com.pelbedor.scope.tracing.events.exception;

import com.pelbedor.scope.tracing.utils.sourcecode.SourceCode;
import com.pelbedor.scope.tracing.utils.sourcecode.SourceCodeFrame;
import com.pelbedor.scope.tracing.utils.sourcecode.SourceCodeFrameFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class ThrowableEventFieldsFactory {
    public Map<String, Object> createFields(ThrowableEvent throwableEvent) {
        if(throwableEvent == null) return null;
        Map<String, Object> fields = new HashMap<>();
        fields.put("event", throwableEvent.getEventType());
        // Only the event is checked for null. The throwable must be non-null here.
        fields.put("error.kind", throwableEvent.getThrowable().getClass().getName());
        fields.put("error.object", throwableEvent.getThrowable());
        fields.put("message", throwableEvent.getThrowable().getMessage());
        // The stack trace text comes from commons-lang and includes the trace of each cause.
        fields.put("stack", ExceptionUtils.getStackTrace(throwableEvent.getThrowable()));
        fields.put("exception", createExceptionFields(throwableEvent.getThrowable()));
        fields.put("source", throwableEvent.getSource());
        // Wrapping makes the top level read-only. The exception and frame maps inside are wrapped
        // by their own builders.
        return Collections.unmodifiableMap(fields);
    }

    private Map<String, Object> createExceptionFields(Throwable throwable) {
        if(throwable == null) return null;
        Map<String, Object> fields = new HashMap<>();
        // The recursion follows getCause until it returns null, which is stored as a null "cause"
        // at the deepest level.
        fields.put("cause", createExceptionFields(throwable.getCause()));
        fields.put("kind", throwable.getClass().getName());
        fields.put("message", throwable.getMessage());
        fields.put("stacktrace", createExceptionStackTraceFields(throwable));
        return Collections.unmodifiableMap(fields);
    }

    private Map<String, Object> createExceptionStackTraceFields(Throwable throwable) {
        Map<String, Object> fields = new HashMap<>();
        List<Map<String, Object>> eventStackTraceFrame = new ArrayList<>();
        // Frames keep the JVM's order, innermost call first. An empty stack trace gives an empty
        // "frames" list.
        for (StackTraceElement stackElement : throwable.getStackTrace()) {
            eventStackTraceFrame.add(createExceptionStackTraceFrameFields(stackElement));
        }
        fields.put("frames", eventStackTraceFrame);
        return Collections.unmodifiableMap(fields);
    }

    private Map<String, Object> createExceptionStackTraceFrameFields(StackTraceElement stackElement) {
        Map<String, Object> fields = new HashMap<>();
        SourceCodeFrame sourceCodeFrame = SourceCodeFrameFactory.INSTANCE.createFrame(stackElement);
        SourceCode sourceCode = sourceCodeFrame.getSourceCode();
        fields.put("name", sourceCodeFrame.getMethodName());
        fields.put("module", sourceCode.getClassName());
        // "file" and "line" are added only when a source path is known and the line is not -1. For
        // "file", the full source path is used, or the bare file name when the path is empty.
        if (sourceCode.hasSourceCodeFilePath() && sourceCodeFrame.getLine() != -1) {
            fields.put("file", StringUtils.isNotEmpty(sourceCode.getSourceFilePath()) ?
                    sourceCode.getSourceFilePath() : sourceCode.getSourceFileName());
            fields.put("line", sourceCodeFrame.getLine());
        }
        fields.put("java", createExceptionStackTraceFrameJavaFields(stackElement));
        return Collections.unmodifiableMap(fields);
    }

    private Map<String, Object> createExceptionStackTraceFrameJavaFields(StackTraceElement stackElement) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("class", stackElement.getClassName());
        fields.put("file", stackElement.getFileName());
        fields.put("method", stackElement.getMethodName());
        // The JVM's raw value is kept here, and it is negative when the line is unknown.
        fields.put("line", stackElement.getLineNumber());
        fields.put("native", stackElement.isNativeMethod());
        return fields;
    }
}
