package com.pelbedor.scope.tracing.utils.sourcecode;

/**
 * Picks, from a stack, the frame of the user's code: the first one whose class has source.
 */
public enum StackTraceElementLocator {
    INSTANCE;

    /**
     * Looks at the stack of the current thread, from the caller of this method on.
     */
    public StackTraceElement getFirstWithSourceCode() {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        StackTraceElement[] callerStackTrace = new StackTraceElement[stackTrace.length - 1];
        System.arraycopy(stackTrace, 1, callerStackTrace, 0, callerStackTrace.length);
        return getFirstWithSourceCode(callerStackTrace);
    }

    /**
     * The first element with source, else the first element.
     */
    StackTraceElement getFirstWithSourceCode(StackTraceElement[] stackTrace) {
        StackTraceElement withSourceCode = findWithSourceCode(stackTrace);
        return withSourceCode != null ? withSourceCode : stackTrace[0];
    }

    /**
     * The first element with source, null when there is none.
     */
    StackTraceElement findWithSourceCode(StackTraceElement[] stackTrace) {
        for (StackTraceElement element : stackTrace) {
            if (SourceCodeUtils.INSTANCE.get(element.getClassName()) != null) {
                return element;
            }
        }
        return null;
    }
}
