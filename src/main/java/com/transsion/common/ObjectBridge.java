/*
 * Process-wide registry of one implementation per interface class; registering again for a class
 * replaces the earlier object.
 */
package com.transsion.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 跨模块桥接，绕开深层转义
 */
public class ObjectBridge {
    private static final Map<Class<?>, Object> S_INTERFACE_OBJ_CACHE = new ConcurrentHashMap<>(8);

    public static <T> void register(Class<? super T> interfaceClass, T object) {
        // ConcurrentHashMap refuses null keys and values, so registering null throws
        // NullPointerException.
        S_INTERFACE_OBJ_CACHE.put(interfaceClass, object);
    }

    public static <T> T get(Class<T> interfaceClass) {
        return (T) S_INTERFACE_OBJ_CACHE.get(interfaceClass);
    }
}
