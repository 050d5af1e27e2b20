package com.pelbedor.scope.tracing.utils.sourcecode;

/**
 * Whether a source file belongs to the code under test or to the tests.
 */
public enum SourceCodeType {
    MAIN,
    TEST
}
