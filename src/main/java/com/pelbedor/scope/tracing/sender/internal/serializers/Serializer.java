/*
 * Converts a value to bytes or a string and names the media type of the output. Implementations
 * may reject either form.
 */
package com.pelbedor.scope.tracing.sender.internal.serializers;

import com.pelbedor.scope.tracing.exceptions.SerializerException;

public interface Serializer<T> {
    byte[] serializeAsBytes(T obj) throws SerializerException;

    String serializeAsString(T obj) throws SerializerException;

    String getMediaType();
}
