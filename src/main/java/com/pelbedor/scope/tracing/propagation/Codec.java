package com.pelbedor.scope.tracing.propagation;

/**
 * Combines an {@link Injector} and an {@link Extractor} for the same format.
 */
public interface Codec<T> extends Injector<T>, Extractor<T> {
}
