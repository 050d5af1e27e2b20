package com.pelbedor.scope.tracing.utils.sourcecode;

/**
 * Where a class lives: its source file relative to the source root and its class file. A class
 * without source has only its class name and, when known, its file name.
 */
public class SourceCode {

    private final String className;
    private final String sourceFilePath;
    private final String sourceFileName;
    private final String classFilePath;
    private final SourceCodeType sourceCodeType;

    public SourceCode(String className, String sourceFilePath, String sourceFileName, String classFilePath, SourceCodeType sourceCodeType) {
        this.className = className;
        this.sourceFilePath = sourceFilePath;
        this.sourceFileName = sourceFileName;
        this.classFilePath = classFilePath;
        this.sourceCodeType = sourceCodeType;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Relative to the source root, `/`-separated; null without source.
     */
    public String getSourceFilePath() {
        return sourceFilePath;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }

    public boolean hasSourceCodeFilePath() {
        return sourceFilePath != null;
    }

    /**
     * Null when the system class loader does not find the class file.
     */
    public String getClassFilePath() {
        return classFilePath;
    }

    public SourceCodeType getSourceCodeType() {
        return sourceCodeType;
    }
}
