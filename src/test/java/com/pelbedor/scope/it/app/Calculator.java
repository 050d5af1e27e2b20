package com.pelbedor.scope.it.app;

/** Main-source code that the test fixtures call, for coverage. */
public class Calculator {

    public static int add(int a, int b) {
        return a + b;
    }

    public static int abs(int a) {
        return a < 0 ? -a : a;
    }
}
