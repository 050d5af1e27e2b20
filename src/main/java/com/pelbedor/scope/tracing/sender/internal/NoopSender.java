/*
 * Accepts every ScopeData and discards it, always reporting success; close does nothing.
 */
package com.pelbedor.scope.tracing.sender.internal;

import com.pelbedor.scope.tracing.reporter.internal.remote.model.ScopeData;
import com.pelbedor.scope.tracing.sender.Sender;

public class NoopSender implements Sender {
    @Override
    public boolean send(ScopeData scopeData) {
        return true;
    }

    @Override
    public void close() {
        //no-op
    }
}
