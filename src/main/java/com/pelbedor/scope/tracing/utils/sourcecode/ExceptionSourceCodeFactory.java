package com.pelbedor.scope.tracing.utils.sourcecode;

import org.apache.commons.lang3.exception.ExceptionUtils;

public enum ExceptionSourceCodeFactory {
    INSTANCE;

    /**
     * The user throwable is the first of the cause chain, from the throwable itself, with a frame
     * that has source, and the frame is its first such frame. Without any, the throwable itself and
     * its first frame.
     */
    public ExceptionSourceCodeFrame createFrame(Throwable throwable) {
        for (Throwable candidate : ExceptionUtils.getThrowableList(throwable)) {
            StackTraceElement element = StackTraceElementLocator.INSTANCE.findWithSourceCode(candidate.getStackTrace());
            if (element != null) {
                return new ExceptionSourceCodeFrame(candidate, SourceCodeFrameFactory.INSTANCE.createFrame(element));
            }
        }
        return new ExceptionSourceCodeFrame(throwable, SourceCodeFrameFactory.INSTANCE.createFrame(throwable.getStackTrace()[0]));
    }
}
