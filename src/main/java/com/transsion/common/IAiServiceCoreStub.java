/*
 * Declares a lookup that returns a module's binder for a package name and a class name.
 */
package com.transsion.common;

import android.os.IBinder;

/**
 * 获取模块Binder的服务桥接
 */
public interface IAiServiceCoreStub {
    IBinder getModule(String packageName, String clazz);
}
