/*
 * Checked exception carrying a message and, through one constructor, the cause behind it.
 */
package com.pelbedor.scope.tracing.exceptions;

public class SenderException extends Exception {

    public SenderException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public SenderException(String msg) {
        super(msg);
    }
}
