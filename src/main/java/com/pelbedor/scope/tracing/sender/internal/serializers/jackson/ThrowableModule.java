/*
 * Registers ThrowableSerializer for Throwable and all its subclasses in any ObjectMapper that adds
 * this module.
 */
package com.pelbedor.scope.tracing.sender.internal.serializers.jackson;

import com.fasterxml.jackson.databind.module.SimpleModule;

public class ThrowableModule extends SimpleModule {

    public ThrowableModule() {
        addSerializer(Throwable.class, new ThrowableSerializer());
    }
}
