package com.pelbedor.scope.tracing.utils.metadata;

import java.util.UUID;

public class MetadataValues {

    /**
     * Identifies this JVM's run. It is sent with every payload and names the run's report.
     */
    public static final String AGENT_ID = UUID.randomUUID().toString();
}
