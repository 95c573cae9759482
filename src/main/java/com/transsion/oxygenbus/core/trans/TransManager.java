/*
 * Lazily creates a process-wide singleton, using double-checked locking on a volatile field. It
 * exposes request entry points for JSON strings, Parcelables and binders, and each of them returns
 * null.
 */
package com.transsion.oxygenbus.core.trans;

import android.os.IBinder;
import android.os.Parcelable;

public class TransManager {

    private static volatile TransManager sInstance;

    public static TransManager getInstance() {
        if (sInstance == null) {
            synchronized (TransManager.class) {
                if (sInstance == null) {
                    sInstance = new TransManager();
                }
            }
        }
        return sInstance;
    }

    public Object request(String json) {
        return null;
    }

    public Object request(Parcelable parcelable) {
        return null;
    }

    public Object request(IBinder binder) {
        return null;
    }
}
