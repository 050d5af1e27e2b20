/*
 * Checks that JacocoExecutionDataVisitor, registered as both the session visitor and the
 * execution-data visitor of a JaCoCo reader, files each class's execution data under the session
 * header that came last before it. Sessions are then looked up by their id.
 */
package com.pelbedor.scope.tracing.coverage.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import org.jacoco.core.data.*;
import org.junit.jupiter.api.Test;

class JacocoExecutionDataVisitorTest {

    @Test
    void mapsEachSessionToTheDataThatFollowsIt() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExecutionDataWriter writer = new ExecutionDataWriter(out);
        // Two sessions are written in order, each followed by data for one class, so position in
        // the stream alone decides the grouping.
        writer.visitSessionInfo(new SessionInfo("first", 0, 0));
        writer.visitClassExecution(new ExecutionData(1, "a/A", new boolean[]{true}));
        writer.visitSessionInfo(new SessionInfo("second", 0, 0));
        writer.visitClassExecution(new ExecutionData(2, "b/B", new boolean[]{true}));

        JacocoExecutionDataVisitor visitor = new JacocoExecutionDataVisitor();
        ExecutionDataReader reader = new ExecutionDataReader(new ByteArrayInputStream(out.toByteArray()));
        reader.setSessionInfoVisitor(visitor);
        reader.setExecutionDataVisitor(visitor);
        reader.read();

        Map<String, ExecutionDataStore> sessions = visitor.getSessions();
        assertEquals("a/A", sessions.get("first").get(1).getName());
        // Class id 2 follows the second session header, so it must not appear in the first
        // session's store, and the reverse holds for class id 1.
        assertNull(sessions.get("first").get(2));
        assertEquals("b/B", sessions.get("second").get(2).getName());
        assertNull(sessions.get("second").get(1));
    }
}
