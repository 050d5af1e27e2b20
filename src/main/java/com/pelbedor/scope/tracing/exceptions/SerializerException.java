package com.pelbedor.scope.tracing.exceptions;

/**
 * A checked exception for data that could not be serialized.
 */
public class SerializerException extends Exception {

    public SerializerException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
