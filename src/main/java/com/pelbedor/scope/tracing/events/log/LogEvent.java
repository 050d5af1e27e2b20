/*
 * Holds one log record as an immutable object whose fields are filled by a mutable Builder and
 * copied once in the private constructor. Callers get a Builder from newBuilder, chain the with
 * methods in any order, then call build; any field left unset stays null. The level is kept as the
 * enum constant's name and the source as the frame's link path, so every field is a plain string.
 */
package com.pelbedor.scope.tracing.events.log;

import com.pelbedor.scope.tracing.utils.sourcecode.SourceCodeFrame;

public class LogEvent {
    private final String loggerName;
    private final String loggerModule;
    private final String message;
    private final String logLevel;
    private final String logMarker;
    private final String source;

    /**
     * Copies each builder field, so later calls on the same Builder leave events that were already
     * built unchanged.
     */
    private LogEvent(Builder builder) {
        this.loggerName = builder.loggerName;
        this.loggerModule = builder.loggerModule;
        this.message = builder.message;
        this.logLevel = builder.logLevel;
        this.logMarker = builder.logMarker;
        this.source = builder.source;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public String getLoggerModule() {
        return loggerModule;
    }

    public String getMessage() {
        return message;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public String getLogMarker() {
        return logMarker;
    }

    public String getSource() {
        return source;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String loggerName;
        private String loggerModule;
        private String message;
        private String logLevel;
        private String logMarker;
        private String source;

        public Builder withLoggerName(String loggerName) {
            this.loggerName = loggerName;
            return this;
        }

        public Builder withLoggerModule(String loggerModule) {
            this.loggerModule = loggerModule;
            return this;
        }

        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * A null level is stored as "NOTSET"; otherwise the stored string is the constant's name,
         * e.g. LogLevel.WARNING becomes "WARNING".
         */
        public Builder withLogLevel(LogLevel logLevel) {
            if (logLevel == null) {
                this.logLevel = LogLevel.NOTSET.name();
            } else {
                this.logLevel = logLevel.name();
            }
            return this;
        }

        public Builder withLogMarker(String logMarker) {
            this.logMarker = logMarker;
            return this;
        }

        /**
         * The frame must be non-null, since its link path is read at once and only that string is
         * kept.
         */
        public Builder withSource(SourceCodeFrame sourceCodeFrame) {
            this.source = sourceCodeFrame.getLinkPath();
            return this;
        }

        public LogEvent build() {
            return new LogEvent(this);
        }
    }
}
