/*
 * Encodes ScopeData as MessagePack bytes for the "application/msgpack" media type. When debug
 * logging is on, it first logs the same data rendered as JSON. Both mappers come from
 * ObjectMapperFactory, so the two encodings share one configuration.
 */
package com.pelbedor.scope.tracing.sender.internal.serializers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelbedor.scope.tracing.exceptions.SerializerException;
import com.pelbedor.scope.tracing.logger.ScopeLogger;
import com.pelbedor.scope.tracing.reporter.internal.remote.model.ScopeData;

import org.msgpack.jackson.dataformat.MessagePackFactory;
import org.slf4j.Logger;

public class MsgPackSerializer implements Serializer<ScopeData> {
    protected static final String APPLICATION_MSGPACK = "application/msgpack";
    private static final ObjectMapper MSGPACK_OBJECT_MAPPER = ObjectMapperFactory.newConfiguredObjectMapper(
            new MessagePackFactory()
    );
    /**
     * Used only to make the debug log line readable, because the MessagePack output is binary.
     */
    private static final ObjectMapper JSON_OBJECT_MAPPER = ObjectMapperFactory.newConfiguredObjectMapper();

    private final Logger log = ScopeLogger.INSTANCE;

    @Override
    public byte[] serializeAsBytes(ScopeData scopeData) throws SerializerException {
        if (scopeData == null) {
            return null;
        }
        try {
            // The guard skips the extra JSON pass when debug is off. If the JSON pass fails, the
            // catch below aborts the whole call, and no bytes are returned.
            if (log.isDebugEnabled()) {
                log.debug("ScopeData sent: {}", JSON_OBJECT_MAPPER.writeValueAsString(scopeData));
            }
            return MSGPACK_OBJECT_MAPPER.writeValueAsBytes(scopeData);
        } catch (JsonProcessingException e) {
            throw new SerializerException("An error occurred serializing ScopeData", e);
        }
    }

    @Override
    public String serializeAsString(ScopeData obj) {
        // Binary MessagePack has no string form, so this always throws instead of returning a
        // value.
        throw new UnsupportedOperationException("MsgPackSerializer cannot serialize to String");
    }

    @Override
    public String getMediaType() {
        return APPLICATION_MSGPACK;
    }
}
