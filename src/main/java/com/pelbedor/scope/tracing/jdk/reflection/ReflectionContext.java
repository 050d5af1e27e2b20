/*
 * Loads classes through the system class loader and looks up their public methods by name and
 * parameter types, caching both in static maps so repeated lookups return the same Class and
 * Method objects. Each map is guarded by synchronizing on the map itself; getScopeMethod holds the
 * method-map lock while getScopeClass takes the class-map lock. Lookup failures are rethrown as
 * unchecked RuntimeException.
 */
package com.pelbedor.scope.tracing.jdk.reflection;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public enum ReflectionContext {

    INSTANCE;

    private static final Map<String, Class> CLASS_MAP = new HashMap<>();
    private static final Map<String, Method> METHOD_MAP = new HashMap<>();

    public Method getScopeMethod(final String className, final String methodName, Class... argsClass) {
        try {
            String methodHash = calculateMethodHash(className, methodName, argsClass);
            synchronized (METHOD_MAP) {
                Method cachedMethod = METHOD_MAP.get(methodHash);
                if (cachedMethod == null) {
                    Class scopeClass = getScopeClass(className);
                    // getMethod also finds inherited public methods; setAccessible lets later
                    // invoke calls skip language access checks, and the method is cached only
                    // after both steps succeed.
                    cachedMethod = scopeClass.getMethod(methodName, argsClass);
                    cachedMethod.setAccessible(true);
                    METHOD_MAP.put(methodHash, cachedMethod);
                }
                return cachedMethod;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Class getScopeClass(final String className) {
        try {
            synchronized (CLASS_MAP) {
                Class cachedClass = CLASS_MAP.get(className);
                if (cachedClass == null) {
                    // Passing false loads the class without running its static initializers, which
                    // then run only on first active use.
                    Class loadedClass = Class.forName(className, false, ClassLoader.getSystemClassLoader());
                    CLASS_MAP.put(className, loadedClass);
                    cachedClass = loadedClass;
                }
                return cachedClass;
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private String calculateMethodHash(final String className, final String methodName, Class... argsClass) throws NoSuchAlgorithmException {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(className).append(methodName);
        for (Class argClass : argsClass) {
            stringBuilder.append(argClass.getName());
        }
        // hex form of the digest content, so equal signatures map to the same cache key
        byte[] digest = MessageDigest.getInstance("MD5").digest(stringBuilder.toString().getBytes());
        // Signum 1 reads the digest as a positive number, so the hex string has no minus sign;
        // leading zero digits are dropped, so a key can be shorter than 32 characters.
        return new BigInteger(1, digest).toString(16);
    }
}
