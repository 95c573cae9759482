/*
 * Wraps a binder-backed interface so callers get something to call: the bound interface while it
 * is live, or else a dynamic proxy whose every method ends in a RemoteException naming that
 * method. bindInterface stores the interface and links a death recipient to its binder. When that
 * binder dies, or linking fails because it is already dead, the binding is cleared. getInterface,
 * remove and the death callback share the instance lock.
 */
package com.transsion.common;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * 返回代理接口
 */
public class IInterfaceProxy<T extends IInterface> {
    private static final String TAG = "IInterfaceProxy";
    /**
     * Live remote interface; cleared when its binder dies or is already dead when bound.
     */
    private T mHookInterFace;
    private Class<T> interFaceType; //用于接口异常的时候用
    /**
     * Returned by getInterface while nothing is bound; stays null if no type was given or creating
     * the proxy failed.
     */
    private T mNullInterFace = null;


    public IInterfaceProxy(Class<T> type) {
        this.interFaceType = type;
        // The handler field initialiser runs before this constructor body, so the proxy is built
        // with a non-null handler.
        createNullInterFace();
    }

    public IInterfaceProxy() {
    }

    public IInterfaceProxy<T> bindInterface(T hookInterFace) {
        // A null argument keeps any current binding.
        if (hookInterFace == null) {
            return this;
        }
        mHookInterFace = hookInterFace;
        // This needs interFaceType, so with the no-argument constructor the fallback stays null
        // and getInterface returns null when unbound.
        createNullInterFace();
        IBinder remote = hookInterFace.asBinder();
        try {
            remote.linkToDeath(new MyDeathRecipient(hookInterFace), 0);
        } catch (RemoteException e) {
            // Already dead: nothing is bound.
            remove();
            Log.w(TAG, "bindInterface,err:" + e.toString());
        }
        return this;
    }

    private void createNullInterFace() {
        if (interFaceType == null) {
            return;
        }
        try {
            mNullInterFace = (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{interFaceType}, handler);
        } catch (IllegalArgumentException | NullPointerException e) {
            Log.w(TAG, "createNullInterFace,err:" + e.toString());

        }
    }

    public boolean isConnected() {
        return mHookInterFace != null;
    }

    public T getInterface() {
        synchronized (this) {
            return mHookInterFace == null ? mNullInterFace : mHookInterFace;
        }
    }

    public void remove() {
        synchronized (this) {
            mHookInterFace = null;
        }
    }

    InvocationHandler handler = (proxy, method, args) -> {
        throw new RemoteException("is NUllInterFace " + method.getName());
    };

    private class MyDeathRecipient implements IBinder.DeathRecipient { // Binder死亡代理
        private final T mDiedInterFace;

        MyDeathRecipient(T diedInterFace) {
            mDiedInterFace = diedInterFace;
        }

        @Override
        public void binderDied() {
            // A later bindInterface may have replaced the one that died; that one stays.
            synchronized (IInterfaceProxy.this) {
                if (mHookInterFace == mDiedInterFace) {
                    remove();
                }
            }
        }
    }
}
