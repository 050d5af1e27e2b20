package com.pelbedor.scope.tracing.utils.reports;

public enum ReportURLUtils {
    INSTANCE;

    /**
     * The page of the API that lists the spans of the run with this agent id.
     */
    public String getReportURL(String apiEndpoint, String agentId) {
        return apiEndpoint + "/reports/" + agentId;
    }
}
