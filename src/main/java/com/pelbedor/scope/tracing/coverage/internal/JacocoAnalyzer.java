/*
 * Builds a JaCoCo coverage model by running JaCoCo's Analyzer over a set of compiled class files,
 * checked against recorded execution data. analyze creates one CoverageBuilder and one Analyzer
 * bound to it, then passes each class file through analyzeClassFile, so results from every file
 * pile up in the same builder. A file that cannot be opened or read is logged as a warning and
 * skipped, and the remaining files are still analyzed.
 */
package com.pelbedor.scope.tracing.coverage.internal;

import com.pelbedor.scope.tracing.logger.ScopeLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.jacoco.core.analysis.Analyzer;
import org.jacoco.core.analysis.CoverageBuilder;
import org.jacoco.core.data.ExecutionDataStore;
import org.slf4j.Logger;

public class JacocoAnalyzer {

    private static final Logger LOGGER = ScopeLogger.INSTANCE;

    public CoverageBuilder analyze(ExecutionDataStore executionDataStore, Collection<File> classFilesOfStore) {
        CoverageBuilder coverageBuilder = new CoverageBuilder();
        Analyzer analyzer = new Analyzer(executionDataStore, coverageBuilder);
        for (File classFile : classFilesOfStore) {
            analyzeClassFile(analyzer, classFile);
        }
        return coverageBuilder;
    }

    private void analyzeClassFile(Analyzer analyzer, File classFile) {
        try (InputStream inputStream = new FileInputStream(classFile)) {
            // The file path is handed to JaCoCo as the location name it reports for this class.
            analyzer.analyzeClass(inputStream, classFile.getPath());
        } catch (IOException e) {
            LOGGER.warn("Exception during analysis of file: " + classFile.getAbsolutePath(), e);
        }
    }
}
