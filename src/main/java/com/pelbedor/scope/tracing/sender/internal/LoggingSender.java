/*
 * Writes each ScopeData to the debug log as serialized text instead of transmitting it anywhere.
 * The logger and serializer are fixed at construction, and send only returns true or throws; it
 * never returns false.
 */
package com.pelbedor.scope.tracing.sender.internal;

import com.pelbedor.scope.tracing.exceptions.SenderException;
import com.pelbedor.scope.tracing.exceptions.SerializerException;
import com.pelbedor.scope.tracing.logger.ScopeLogger;
import com.pelbedor.scope.tracing.reporter.internal.remote.model.ScopeData;
import com.pelbedor.scope.tracing.sender.Sender;
import com.pelbedor.scope.tracing.sender.internal.serializers.JsonSerializer;
import com.pelbedor.scope.tracing.sender.internal.serializers.Serializer;

import org.slf4j.Logger;

public class LoggingSender implements Sender {

    private final Logger logger;
    private final Serializer serializer;

    public LoggingSender() {
        this(null, null);
    }

    public LoggingSender(Logger logger, Serializer serializer) {
        // A null logger or serializer falls back to ScopeLogger.INSTANCE or a new JsonSerializer,
        // so the no-argument constructor gets both defaults.
        this.logger = logger != null ? logger : ScopeLogger.INSTANCE;
        this.serializer = serializer != null ? serializer : new JsonSerializer();
    }

    @Override
    public boolean send(ScopeData scopeData) throws SenderException {
        try {
            // Serialization runs even when debug logging is disabled. With JsonSerializer, a null
            // scopeData is logged as null.
            logger.debug(serializer.serializeAsString(scopeData));
            return true;
        } catch (SerializerException e) {
            // Serialization failures surface as SenderException, the only checked exception the
            // Sender contract allows.
            throw new SenderException("An error occurred when ScopeData was being serialized.", e);
        }
    }

    @Override
    public void close() {
        //no-op
    }
}
