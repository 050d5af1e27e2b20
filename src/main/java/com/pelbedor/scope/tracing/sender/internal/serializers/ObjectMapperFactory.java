/*
 * Builds ObjectMappers with one shared configuration, for JSON or any other Jackson format factory
 * passed in.
 */
package com.pelbedor.scope.tracing.sender.internal.serializers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.threetenbp.ThreeTenModule;
import com.pelbedor.scope.tracing.sender.internal.serializers.jackson.ThrowableModule;

public class ObjectMapperFactory {
    public static ObjectMapper newConfiguredObjectMapper() {
        return newConfiguredObjectMapper(null);
    }

    public static ObjectMapper newConfiguredObjectMapper(JsonFactory jsonFactory) {
        // With a null factory, Jackson uses its default JSON factory. This is how the no-argument
        // overload gets JSON.
        ObjectMapper objMapper = new ObjectMapper(jsonFactory);
        objMapper.registerModule(new ThreeTenModule());
        objMapper.registerModule(new ThrowableModule());
        // Dates and times are written as ISO-style text rather than numeric timestamps.
        objMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        // Map entries whose value is null are dropped from the output.
        objMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        // Objects with no serializable properties become {} instead of raising an error.
        objMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        return objMapper;
    }
}
