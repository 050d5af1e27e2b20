/*
 * Holds, for one source file, its class name, its path and two lists of line numbers: lines fully
 * covered and lines partly covered.
 */
package com.pelbedor.scope.tracing.coverage;

import java.util.List;

/**
 * The covered lines of one source file. Written by its getters into the `test.coverage` tag.
 */
public class ScopeCoverage {

    private final String className;
    private final String sourceFilePath;
    private final List<Integer> fullyCoveredLines;
    private final List<Integer> partialCoveredLines;

    public ScopeCoverage(String className, String sourceFilePath, List<Integer> fullyCoveredLines, List<Integer> partialCoveredLines) {
        this.className = className;
        this.sourceFilePath = sourceFilePath;
        // Both lists are kept as passed rather than copied, so later changes by the caller show
        // through the getters.
        this.fullyCoveredLines = fullyCoveredLines;
        this.partialCoveredLines = partialCoveredLines;
    }

    public String getClassName() {
        return className;
    }

    public String getSourceFilePath() {
        return sourceFilePath;
    }

    public List<Integer> getFullyCoveredLines() {
        return fullyCoveredLines;
    }

    public List<Integer> getPartialCoveredLines() {
        return partialCoveredLines;
    }
}
