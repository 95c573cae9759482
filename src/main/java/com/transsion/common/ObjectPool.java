/*
 * Fixed-capacity LIFO pool: release stores an instance at the top of an array, and acquire takes
 * back the most recently released one. The array lives in a ThreadLocal that the constructor sets,
 * so only the constructing thread sees it, and only until removeAll drops it. On any thread where
 * the array is absent, acquire returns null and release returns false.
 */
package com.transsion.common;

/**
 * An object pool backed by a thread-local array.
 */
public class ObjectPool<T> implements Pool<T> {

    private final ThreadLocal<Object[]> mPool = new ThreadLocal<>();

    /**
     * Count of filled slots; slots below it hold pooled instances, and slots at or above it are
     * null.
     */
    private int mPoolSize;

    public ObjectPool(int maxPoolSize) {
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        mPool.set(new Object[maxPoolSize]);

    }

    @SuppressWarnings("unchecked")
    @Override
    public T acquire() {
        if (mPool.get() != null && mPoolSize > 0) {
            final int lastPooledIndex = mPoolSize - 1;
            T instance = (T) mPool.get()[lastPooledIndex];
            mPool.get()[lastPooledIndex] = null;
            mPoolSize--;
            return instance;
        }
        return null;
    }

    @Override
    public boolean release(T instance) {
        // An instance already pooled counts as released, so it is never stored twice.
        if (isInPool(instance)) {
            return true;
        }
        if (mPool.get() == null) {
            return false;
        }
        if (mPoolSize < mPool.get().length) {
            mPool.get()[mPoolSize] = instance;
            mPoolSize++;
            return true;
        }
        return false;
    }

    private boolean isInPool(T instance) {
        if (mPool.get() == null) {
            return false;
        }
        for (int i = 0; i < mPoolSize; i++) {
            if (mPool.get()[i] == instance) {
                return true;
            }
        }
        return false;
    }

    /**
     * call after service transect. remove ThreadLocalData
     */

    public void removeAll() {
        mPool.remove();
    }

}
