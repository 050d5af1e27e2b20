/*
 * Turns ScopeData into JSON, as bytes or as a string, using one shared ObjectMapper configured by
 * ObjectMapperFactory. It reports the media type "application/json".
 */
package com.pelbedor.scope.tracing.sender.internal.serializers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelbedor.scope.tracing.exceptions.SerializerException;
import com.pelbedor.scope.tracing.reporter.internal.remote.model.ScopeData;

public class JsonSerializer implements Serializer<ScopeData> {
    protected static final String APPLICATION_JSON = "application/json";

    /**
     * Built once and shared by all instances and calls. The factory adds time-type and Throwable
     * handling.
     */
    private static final ObjectMapper OBJECT_MAPPER = ObjectMapperFactory.newConfiguredObjectMapper();

    @Override
    public byte[] serializeAsBytes(ScopeData scopeData) throws SerializerException {
        // A null input yields null rather than the JSON literal null. Callers must handle a null
        // result.
        if (scopeData == null) {
            return null;
        }
        try {
            return OBJECT_MAPPER.writeValueAsBytes(scopeData);
        } catch (JsonProcessingException e) {
            // Jackson's processing exception is wrapped so callers only deal with
            // SerializerException.
            throw new SerializerException("An error occurred serializing ScopeData", e);
        }
    }

    @Override
    public String serializeAsString(ScopeData scopeData) throws SerializerException {
        if (scopeData == null) {
            return null;
        }
        try {
            return OBJECT_MAPPER.writeValueAsString(scopeData);
        } catch (JsonProcessingException e) {
            throw new SerializerException("An error occurred serializing ScopeData", e);
        }
    }

    @Override
    public String getMediaType() {
        return APPLICATION_JSON;
    }
}
