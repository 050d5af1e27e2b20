/*
 * Writes any Throwable as a JSON object built by reflection, calling each public no-argument get*
 * method and using its result as a field. A failing getter still produces a field, holding a
 * placeholder, so one broken getter does not abort the exception's output.
 */
package com.pelbedor.scope.tracing.sender.internal.serializers.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;

public class ThrowableSerializer extends StdSerializer<Throwable> {
    private static final String GET_PREFIX = "get";

    public ThrowableSerializer() {
        this(null);
    }

    protected ThrowableSerializer(Class<Throwable> type) {
        super(type);
    }

    @Override
    public void serialize(Throwable throwable, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException {

        // getMethods returns public methods, including inherited ones, so getClass also passes the
        // filter and yields a "class" field.
        final Method[] methods = throwable.getClass().getMethods();

        jsonGenerator.writeStartObject();
        for (final Method method : methods) {
            // Only parameterless getters are invoked, and byte[] results are skipped.
            if (method.getName().startsWith(GET_PREFIX) && method.getParameterTypes().length == 0 &&
                    !method.getReturnType().equals(byte[].class)) {
                writeMethodInvocationField(jsonGenerator, throwable, method);
            }
        }
        jsonGenerator.writeEndObject();
    }

    private void writeMethodInvocationField(JsonGenerator jsonGenerator, Throwable throwable, Method method)
            throws IOException {
        try {
            Object invokedObj = method.invoke(throwable);
            jsonGenerator.writeObjectField(
                    buildFieldName(method.getName()),
                    invokedObj != throwable ? invokedObj : "self-reference"
            );
        } catch (Throwable e) {
            jsonGenerator.writeObjectField(
                    buildFieldName(method.getName()),
                    "*error_cannot_be_serialized*"
            );
        }
    }

    private String buildFieldName(String methodName) {
        String strWithoutPrefix = StringUtils.removeStart(methodName, GET_PREFIX);
        // The "get" prefix is removed, and the first letter is lowercased unless the second is
        // also uppercase: getMessage gives "message", getURL keeps "URL", and a one-letter name
        // like getX stays "X".
        return strWithoutPrefix.length() > 1 && !Character.isUpperCase(strWithoutPrefix.charAt(1))
                ? StringUtils.uncapitalize(strWithoutPrefix) : strWithoutPrefix;
    }
}
