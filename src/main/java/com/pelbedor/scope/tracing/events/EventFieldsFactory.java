/*
 * Single entry point that turns each kind of event into its field map. An overloaded createFields
 * sends each event kind to its own factory. The three factories are created once, when the enum
 * constant is initialized, and are shared by all callers.
 */
package com.pelbedor.scope.tracing.events;

import com.pelbedor.scope.tracing.events.custom.CustomEvent;
import com.pelbedor.scope.tracing.events.custom.CustomEventFieldsFactory;
import com.pelbedor.scope.tracing.events.exception.ThrowableEvent;
import com.pelbedor.scope.tracing.events.exception.ThrowableEventFieldsFactory;
import com.pelbedor.scope.tracing.events.log.LogEvent;
import com.pelbedor.scope.tracing.events.log.LogEventFieldsFactory;

import java.util.Map;

public enum  EventFieldsFactory {
    INSTANCE;

    private final ThrowableEventFieldsFactory throwableEventFieldsFactory;
    private final LogEventFieldsFactory logEventFieldsFactory;
    private final CustomEventFieldsFactory customEventFieldsFactory;

    EventFieldsFactory() {
        this.throwableEventFieldsFactory = new ThrowableEventFieldsFactory();
        this.logEventFieldsFactory = new LogEventFieldsFactory();
        this.customEventFieldsFactory = new CustomEventFieldsFactory();
    }

    /**
     * The overload is picked at compile time from the argument's declared type. A bare null
     * argument would match all three overloads and does not compile.
     */
    public Map<String, Object> createFields(LogEvent logEvent){
        return logEventFieldsFactory.createFields(logEvent);
    }

    public Map<String, Object> createFields(ThrowableEvent throwableEvent){
        return throwableEventFieldsFactory.createFields(throwableEvent);
    }

    public Map<String, Object> createFields(CustomEvent customEvent){
        return customEventFieldsFactory.createFields(customEvent);
    }
}
