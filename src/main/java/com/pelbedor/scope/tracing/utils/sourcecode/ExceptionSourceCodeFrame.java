package com.pelbedor.scope.tracing.utils.sourcecode;

/**
 * The throwable of a cause chain that points at the user's code, and its frame there.
 */
public class ExceptionSourceCodeFrame {

    private final Throwable userThrowable;
    private final SourceCodeFrame sourceCodeFrame;

    public ExceptionSourceCodeFrame(Throwable userThrowable, SourceCodeFrame sourceCodeFrame) {
        this.userThrowable = userThrowable;
        this.sourceCodeFrame = sourceCodeFrame;
    }

    public Throwable getUserThrowable() {
        return userThrowable;
    }

    public SourceCodeFrame getSourceCodeFrame() {
        return sourceCodeFrame;
    }
}
