package com.transsion.common;

/**
 * A simple public API to be used for pooling objects.
 *
 * @param <T> The pooled type.
 */
public interface Pool<T> {
    /**
     * @return An instance from the pool if such, null otherwise.
     */
    T acquire();

    /**
     * Release an instance to the pool.
     *
     * @param instance The instance to release.
     * @return Whether the instance is in the pool.
     */
    boolean release(T instance);
}
