package com.pelbedor.scope.tracing.sender;

import com.pelbedor.scope.tracing.exceptions.SenderException;
import com.pelbedor.scope.tracing.reporter.internal.remote.model.ScopeData;

/**
 * Delivery contract for ScopeData. Callers get success as a boolean, while serialization or
 * transport failures arrive as SenderException.
 */
public interface Sender {

    /**
     * Sends a ScopeData object.
     *
     * @param scopeData: the tracer object. never {@literal null}.
     * @return true if it has been sent otherwise false.
     * @throws SenderException if something was wrong when the sender was working.
     */
    boolean send(ScopeData scopeData) throws SenderException;

    /**
     * Close the sender. Some implementation may not require to close.
     */
    void close();
}
