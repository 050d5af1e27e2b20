/*
 * Reads the raw execution data bytes from the CoverageAgent and parses them with JaCoCo's
 * ExecutionDataReader. It then returns the store for one session id. A single
 * JacocoExecutionDataVisitor is registered as both the session-info visitor and the execution-data
 * visitor, so it sees each session header and the probe data that follows it.
 */
package com.pelbedor.scope.tracing.coverage.internal;

import com.pelbedor.scope.tracing.coverage.CoverageAgent;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jacoco.core.data.ExecutionDataReader;
import org.jacoco.core.data.ExecutionDataStore;

public class JacocoExecutionDataReader {

    private final CoverageAgent coverageAgent;

    public JacocoExecutionDataReader(CoverageAgent coverageAgent) {
        this.coverageAgent = coverageAgent;
    }

    public ExecutionDataStore readExecutionData(String sessionId) {
        byte[] executionData = coverageAgent.getExecutionData();
        // When the agent has no data, the method returns null, and the extractor turns that into
        // empty coverage.
        if (executionData == null)
            return null;
        JacocoExecutionDataVisitor jacocoExecutionDataVisitor = new JacocoExecutionDataVisitor();
        try (InputStream inputStream = new BufferedInputStream(new ByteArrayInputStream(executionData))) {
            ExecutionDataReader executionDataReader = new ExecutionDataReader(inputStream);
            executionDataReader.setSessionInfoVisitor(jacocoExecutionDataVisitor);
            executionDataReader.setExecutionDataVisitor(jacocoExecutionDataVisitor);
            executionDataReader.read();
        } catch (IOException e) {
            // A failure while reading is rethrown unchecked, so a bad dump stops the caller
            // instead of giving silent empty coverage.
            throw new RuntimeException(e);
        }
        // Of all the sessions the visitor collected from the dump, only the requested one is
        // handed back.
        return jacocoExecutionDataVisitor.getSessions().get(sessionId);
    }
}
