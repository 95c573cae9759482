package com.transsion.oxygenbus.core.trans;

import android.os.IBinder;
import android.os.Parcelable;

public class TransManager {

    private static volatile TransManager sInstant;

    public static TransManager getInstance() {
        if (sInstant == null) {
            synchronized (TransManager.class) {
                if (sInstant == null) {
                    sInstant = new TransManager();
                }
            }
        }
        return sInstant;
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
