/*
 * Wraps the per-file coverage entries of one test, keeping the list as passed.
 */
package com.pelbedor.scope.tracing.coverage;

import java.util.Collections;
import java.util.List;

/**
 * The coverage of one test, one entry per covered source file.
 */
public class ScopeCoverageContainer {

    /**
     * Shared by every extraction that finds nothing; its list is immutable, so adding to it
     * throws.
     */
    public static final ScopeCoverageContainer EMPTY = new ScopeCoverageContainer(Collections.<ScopeCoverage>emptyList());

    private final List<ScopeCoverage> scopeCoverageList;

    public ScopeCoverageContainer(List<ScopeCoverage> scopeCoverageList) {
        this.scopeCoverageList = scopeCoverageList;
    }

    public List<ScopeCoverage> getScopeCoverageList() {
        return scopeCoverageList;
    }
}
