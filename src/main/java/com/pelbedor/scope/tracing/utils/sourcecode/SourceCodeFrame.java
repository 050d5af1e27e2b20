package com.pelbedor.scope.tracing.utils.sourcecode;

/**
 * A method and line of a class. Public: the HttpURLConnection advice calls getLinkPath by
 * reflection.
 */
public class SourceCodeFrame {

    private final SourceCode sourceCode;
    private final String methodName;
    private final int line;

    public SourceCodeFrame(SourceCode sourceCode, String methodName, int line) {
        this.sourceCode = sourceCode;
        this.methodName = methodName;
        this.line = line;
    }

    public SourceCode getSourceCode() {
        return sourceCode;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * -1 when unknown.
     */
    public int getLine() {
        return line;
    }

    /**
     * `path:line`, the path alone when the line is unknown, null when the class has no source.
     */
    public String getLinkPath() {
        if (!sourceCode.hasSourceCodeFilePath()) {
            return null;
        }
        return line == -1 ? sourceCode.getSourceFilePath() : sourceCode.getSourceFilePath() + ":" + line;
    }
}
