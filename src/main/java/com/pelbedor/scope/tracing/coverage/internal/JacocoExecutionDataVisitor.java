package com.pelbedor.scope.tracing.coverage.internal;

import java.util.HashMap;
import java.util.Map;

import org.jacoco.core.data.ExecutionData;
import org.jacoco.core.data.ExecutionDataStore;
import org.jacoco.core.data.IExecutionDataVisitor;
import org.jacoco.core.data.ISessionInfoVisitor;
import org.jacoco.core.data.SessionInfo;

/**
 * Splits an execution data stream by session: the execution data that follows a session info
 * belongs to that session. A stream starts with a session info.
 */
public class JacocoExecutionDataVisitor implements ISessionInfoVisitor, IExecutionDataVisitor {

    private final Map<String, ExecutionDataStore> sessions = new HashMap<>();
    private ExecutionDataStore currentStore;

    @Override
    public void visitSessionInfo(SessionInfo info) {
        currentStore = new ExecutionDataStore();
        sessions.put(info.getId(), currentStore);
    }

    @Override
    public void visitClassExecution(ExecutionData data) {
        currentStore.put(data);
    }

    public Map<String, ExecutionDataStore> getSessions() {
        return sessions;
    }
}
