/*
 * Singleton helpers for JaCoCo. One maps execution data entries back to compiled class files on
 * disk, and the other checks whether the JaCoCo agent runtime can be loaded.
 */
package com.pelbedor.scope.tracing.coverage.internal;

import com.pelbedor.scope.tracing.logger.ScopeLogger;
import com.pelbedor.scope.tracing.utils.sourcecode.SourceCode;
import com.pelbedor.scope.tracing.utils.sourcecode.SourceCodeType;
import com.pelbedor.scope.tracing.utils.sourcecode.SourceCodeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.jacoco.core.data.ExecutionData;
import org.jacoco.core.data.ExecutionDataStore;
import org.slf4j.Logger;

public enum  JacocoUtils {
    INSTANCE;

    private final Logger logger = ScopeLogger.INSTANCE;

    public Collection<File> extractClassFiles(ExecutionDataStore executionDataStore){
        Collection<File> files = new ArrayList<>();
        for(ExecutionData data : executionDataStore.getContents()){
            // A JVM name such as "com/acme/Foo" becomes "com.acme.Foo" for the lookup. Entries
            // with no known source, or whose source type is not MAIN, are skipped and so never
            // analyzed.
            SourceCode sourceCode = SourceCodeUtils.INSTANCE.get(data.getName().replaceAll("/", "."));
            if(sourceCode != null && SourceCodeType.MAIN.equals(sourceCode.getSourceCodeType())){
                files.add(new File(sourceCode.getClassFilePath()));
            }
        }
        return files;
    }

    public boolean isJacocoAvailable() {
        try {
            // Class.forName also initializes the agent interface when it is found.
            Class.forName("org.jacoco.agent.rt.IAgent");
            return true;
        } catch (Throwable e) {
            logger.warn("JaCoCo is not present at runtime. Coverage will not be calculated.");
        }
        return false;
    }
}
