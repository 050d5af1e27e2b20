/*
 * Turns JaCoCo coverage for one session into lists of covered line numbers for each source file.
 * extract gives the agent the session id and reads that session's execution data. It then asks
 * JacocoUtils for the class files behind that data and runs the analyzer over them. Each source
 * file in the result is scanned line by line. Only files that have at least one fully or partly
 * covered line, and whose class is found by SourceCodeUtils, become ScopeCoverage entries in the
 * returned container.
 */
package com.pelbedor.scope.tracing.coverage.internal;

import com.pelbedor.scope.tracing.coverage.CoverageAgent;
import com.pelbedor.scope.tracing.coverage.ScopeCoverage;
import com.pelbedor.scope.tracing.coverage.ScopeCoverageContainer;
import com.pelbedor.scope.tracing.coverage.ScopeCoverageExtractor;
import com.pelbedor.scope.tracing.utils.sourcecode.SourceCode;
import com.pelbedor.scope.tracing.utils.sourcecode.SourceCodeUtils;

import java.util.ArrayList;
import java.util.List;

import org.jacoco.core.analysis.CoverageBuilder;
import org.jacoco.core.analysis.ICounter;
import org.jacoco.core.analysis.ILine;
import org.jacoco.core.analysis.ISourceFileCoverage;
import org.jacoco.core.data.ExecutionDataStore;

public class JacocoScopeCoverageExtractor implements ScopeCoverageExtractor {

    private final CoverageAgent agent;
    private final JacocoExecutionDataReader reader;
    private final JacocoAnalyzer analyzer;

    public JacocoScopeCoverageExtractor(
            CoverageAgent agent,
            JacocoExecutionDataReader reader,
            JacocoAnalyzer analyzer
    ) {
        this.agent = agent;
        this.reader = reader;
        this.analyzer = analyzer;
    }

    @Override
    public ScopeCoverageContainer extract(String sessionId) {
        agent.setSessionId(sessionId);
        ExecutionDataStore executionDataStore = reader.readExecutionData(sessionId);
        // With no execution data for the session, the shared EMPTY container is returned instead
        // of null.
        if(executionDataStore == null) return ScopeCoverageContainer.EMPTY;
        CoverageBuilder coverageBuilder = analyzer.analyze(executionDataStore, JacocoUtils.INSTANCE.extractClassFiles(executionDataStore));
        List<ScopeCoverage> scopeCoverageList = new ArrayList<>();
        for (ISourceFileCoverage sourceCoverage : coverageBuilder.getSourceFiles()) {
            List<Integer> fullyCoveredLines = new ArrayList<>();
            List<Integer> partialCoveredLines = new ArrayList<>();
            // Both bounds are inclusive. Lines whose status is neither fully nor partly covered,
            // such as lines with no code or missed lines, fall through the switch and land in
            // neither list.
            for (int lineId = sourceCoverage.getFirstLine(); lineId <= sourceCoverage.getLastLine(); lineId++) {
                ILine line = sourceCoverage.getLine(lineId);
                switch (line.getStatus()) {
                    case ICounter.FULLY_COVERED:
                        fullyCoveredLines.add(lineId);
                        break;
                    case ICounter.PARTLY_COVERED:
                        partialCoveredLines.add(lineId);
                        break;
                }
            }
            // A source file with nothing covered is dropped without a source lookup.
            if(!fullyCoveredLines.isEmpty() || !partialCoveredLines.isEmpty()){
                // For example, package "com/acme" with file "Foo.java" looks up "com.acme.Foo",
                // the class named after the file.
                String className = buildClassName(sourceCoverage.getPackageName(), sourceCoverage.getName());
                SourceCode sourceCode = SourceCodeUtils.INSTANCE.get(className);
                // A file not found under the source root is left out, like classes without source.
                if (sourceCode == null) {
                    continue;
                }
                // The class name and file path come from the SourceCode lookup, not from JaCoCo's
                // names.
                ScopeCoverage scopeCoverage = new ScopeCoverage(
                        sourceCode.getClassName(),
                        sourceCode.getSourceFilePath(),
                        fullyCoveredLines,
                        partialCoveredLines);
                scopeCoverageList.add(scopeCoverage);
            }
        }
        return new ScopeCoverageContainer(scopeCoverageList);
    }

    /**
     * Joins a slash-separated package and a source file name into a dotted class name. For
     * example, "com/acme" and "Foo.java" give "com.acme.Foo", and the default package "" gives "Foo".
     */
    private String buildClassName(String vmPackage, String fileName){
        String classPackage = vmPackage.isEmpty() ? "" : vmPackage.replaceAll("/", ".").concat(".");
        // Only the last extension is cut off. The file name must contain a dot, or lastIndexOf
        // gives -1 and substring throws.
        return classPackage.concat(fileName.substring(0, fileName.lastIndexOf('.')));
    }
}
