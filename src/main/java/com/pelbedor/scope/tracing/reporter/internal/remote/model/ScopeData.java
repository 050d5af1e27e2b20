package com.pelbedor.scope.tracing.reporter.internal.remote.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelbedor.scope.tracing.ScopeSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One payload for the API: the run's metadata and a batch of finished spans.
 */
public class ScopeData {

    @JsonProperty("metadata")
    private final Map<String, Object> metadata;
    @JsonProperty("spans")
    private final List<SpanData> spans = new ArrayList<>();

    public ScopeData(Map<String, Object> metadata, List<ScopeSpan> spans) {
        this.metadata = metadata;
        for (ScopeSpan span : spans) {
            this.spans.add(new SpanData(span));
        }
    }
}
