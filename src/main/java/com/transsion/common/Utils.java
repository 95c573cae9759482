/*
 * Static helpers: a lazily cached class loader for this library, and checks on the main thread's
 * identity and state.
 */
package com.transsion.common;

import android.os.Looper;

public class Utils {

    private static ClassLoader classLoader;

    public static ClassLoader getCommonClassLoader() {
        if (classLoader == null) {
            synchronized (Utils.class) {
                if (classLoader == null) {
                    classLoader = Utils.class.getClassLoader();
                }
            }
        }
        return classLoader;
    }


    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId();
    }

    public static boolean isBlockMainThread() {
        // True while the main thread is in a timed wait, such as a sleep or a wait with a timeout.
        return Looper.getMainLooper().getThread().getState() == Thread.State.TIMED_WAITING;
    }
}
