/*
 * Singleton keeping one pool per concrete class of recyclable object, in an LRU cache of at most
 * ten classes, with up to five instances per pool. release files an object under its runtime class
 * and creates that class's pool on first use. acquire takes an instance from the class's pool or
 * else builds a new one reflectively.
 */
package com.transsion.common;

import android.util.LruCache;

/**
 * 自定义对象池管理类
 */
public class ObjectPoolManager {
    private static volatile ObjectPoolManager sInstance;
    LruCache<Class<?>, ObjectPool<Object>> objectPoolLruCache;

    public static ObjectPoolManager getInstance() {
        if (sInstance == null) {
            synchronized (ObjectPoolManager.class) {
                if (sInstance == null) {
                    sInstance = new ObjectPoolManager();
                }
            }
        }
        return sInstance;
    }

    private ObjectPoolManager() {
        objectPoolLruCache = new LruCache<>(10);
    }

    public <T extends RecyclerObj> void release(T recyclerObj) {
        if (recyclerObj == null) {
            return;
        }
        Class<?> aClass = recyclerObj.getClass();
        ObjectPool<Object> pool = objectPoolLruCache.get(aClass);
        if (pool == null) {
            synchronized (aClass) {
                pool = new ObjectPool<>(5);
                objectPoolLruCache.put(aClass, pool);
            }
        }
        // A full pool returns false here and the object is not kept.
        pool.release(recyclerObj);
    }

    public <T extends RecyclerObj> T acquire(Class<T> clazz) {
        if (clazz == null) {
            return null;
        }
        T obj = null;
        ObjectPool<Object> pool = objectPoolLruCache.get(clazz);
        if (pool != null) {
            obj = (T) pool.acquire();
        }
        if (obj == null) {
            try {
                // Needs an accessible no-argument constructor; if that fails, the stack trace is
                // printed and null is returned.
                obj = clazz.newInstance();
            } catch (IllegalAccessException | InstantiationException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }
}
