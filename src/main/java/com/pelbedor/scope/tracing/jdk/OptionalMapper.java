/*
 * Resolves Optional.orElse once during class initialization and later calls it reflectively, so
 * the class never references Optional at compile time. get returns the wrapped value, or null for
 * anything else, and getByMethod first invokes a named no-argument method and passes its result
 * through get. A failed lookup only logs a warning and leaves the method reference null, while
 * failures during a call surface as IllegalArgumentException.
 */
package com.pelbedor.scope.tracing.jdk;

import com.pelbedor.scope.tracing.logger.ScopeLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;

/**
 * Utility class that accesses java.util.Optional through reflection.
 *
 * Returns null when Optional is not loaded or Object is not an Optional
 */
public class OptionalMapper {
    /**
     * LOGGER must stay above OPTIONAL_OR_ELSE_METHOD: static fields initialize in order, and
     * getOptionalMethod logs through LOGGER when the lookup fails.
     */
    private static final Logger LOGGER = ScopeLogger.INSTANCE;

    // constants
    private static final String JAVA_OPTIONAL_CLASS_NAME = "java.util.Optional";

    // java 8 optional
    private static final Method OPTIONAL_OR_ELSE_METHOD = getOptionalMethod("orElse", Object.class);

    // optional java classes detection
    private static Method getOptionalMethod(String methodName, Class<?>... parameterTypes) {
        try {
            return Class.forName(JAVA_OPTIONAL_CLASS_NAME).getMethod(methodName, parameterTypes);
        } catch (final ClassNotFoundException e) {
            LOGGER.warn("Java Optional is not supported: " + e.getMessage());
        } catch (final NoSuchMethodException e) {
            LOGGER.warn("Java Optional: dropping support: " + e.getMessage());
        }
        return null;
    }

    private static boolean isJavaOptional(Class<?> klass) {
        return JAVA_OPTIONAL_CLASS_NAME.equals(klass.getCanonicalName());
    }

    private static boolean isLoadedMethods() {
        return OPTIONAL_OR_ELSE_METHOD != null;
    }

    public static Object getByMethod(Object object, String method) {
        if (object == null) {
            return null;
        }

        try {
            // getMethod finds only public methods, and the empty parameter list means a
            // no-argument one; e.g. "getName" returning Optional.of("x") yields "x", while
            // returning a plain "x" yields null.
            Method m = object.getClass().getMethod(method);
            return OptionalMapper.get(m.invoke(object));
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalArgumentException("Could not extract value from Object", e);
        }
    }

    public static Object get(Object optionalObj) {
        if (!isLoadedMethods()) {
            return null;
        }

        if (optionalObj != null && isJavaOptional(optionalObj.getClass())) {
            try {
                // orElse(null) gives the contained value, or null for an empty Optional.
                return OPTIONAL_OR_ELSE_METHOD.invoke(optionalObj, (Object)null);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalArgumentException("Could not extract value from Optional", e);
            }
        }

        return null;
    }
}
