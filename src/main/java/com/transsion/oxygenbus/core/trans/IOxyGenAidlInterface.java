/*
 * Binder interface between apps or processes of the bus, with eight calls. They are a string
 * request, a synchronous request mapping CommonTransData to CommonResultTransData, one-way and
 * asynchronous requests, an asynchronous callback, lookup of a module's Binder, registration of a
 * client callback interface and a uid-to-package lookup. Stub is the service side: onTransact
 * picks the call by transaction code, unpacks arguments and writes any reply. Proxy is the client
 * side and packs arguments in the same order. asInterface returns the local object when the Binder
 * lives in this process and wraps it in a Proxy otherwise. Each Parcelable argument is preceded by
 * an int, 1 when present and 0 for null.
 */
package com.transsion.oxygenbus.core.trans;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOxyGenAidlInterface extends IInterface {
    /**
     * 处理app间的对接或者跨进程
     */
    String request(String request) throws RemoteException;

    /**
     * Synchronous: the Proxy blocks in transact until the service returns a result, which may be
     * null.
     */
    CommonResultTransData commonRequest(CommonTransData commonTransData) throws RemoteException;

    /**
     * 异步模式,不会得到响应
     */
    void commonRequestOneWay(CommonTransData commonTransData) throws RemoteException;

    /**
     * 获取 binder 服务
     */
    IBinder getRemoteServer(String module) throws RemoteException;


    /**
     * 异步模式
     */
    void asyncRequest(CommonTransData commonTransData) throws RemoteException;

    /**
     * 异步回调
     */
    void asyncCallBack(CommonResultTransData commonTransData) throws RemoteException;


    /**
     * 对客户端 回调的 binder 注册
     */
    void registerClient(IOxyGenAidlInterface iOxyGenAidlInterface) throws RemoteException;


    /**
     * 获取包名
     */
    String getPackageNameFromUid(int uid) throws RemoteException;

    /**
     * Service implementations extend Stub and supply the eight methods. The constructor attaches
     * this object under DESCRIPTOR so that queryLocalInterface finds it in the same process.
     */
    abstract class Stub extends Binder implements IOxyGenAidlInterface {

        /**
         * Token written first by every Proxy call and checked by enforceInterface; both ends must
         * use the same string.
         */
        private static final String DESCRIPTOR = "com.transsion.oxygenbus.core.trans.IOxyGenAidlInterface";

        /**
         * Stub and Proxy share these codes, so both ends must agree on every value or calls land
         * on the wrong method.
         */
        static final int TRANSACTION_request = 1;
        static final int TRANSACTION_commonRequest = 2;
        static final int TRANSACTION_commonRequestOneWay = 3;
        static final int TRANSACTION_getRemoteServer = 4;
        static final int TRANSACTION_asyncRequest = 5;
        static final int TRANSACTION_asyncCallBack = 6;
        static final int TRANSACTION_registerClient = 7;
        static final int TRANSACTION_getPackageNameFromUid = 8;


        public Stub() {
            // Registering this object lets asInterface hand it back directly instead of a Proxy
            // when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.transsion.oxygenbus.core.trans.IOxyGenAidlInterface interface,
         * generating a proxy if needed.
         */
        public static IOxyGenAidlInterface asInterface(android.os.IBinder obj) {
            // A null Binder gives a null interface, so callers must check the result.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Same-process case: calls then run directly on the service object, with no parceling.
            if (((iin != null) && (iin instanceof IOxyGenAidlInterface))) {
                return ((IOxyGenAidlInterface) iin);
            }
            // Remote case: every call goes through transact on the wrapped Binder.
            return new Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                case TRANSACTION_request: {
                    // Throws SecurityException when the caller's interface token is not
                    // DESCRIPTOR, before any argument is read.
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _result = this.request(_arg0);
                    // Written before the result so the Proxy's readException finds the
                    // no-exception marker first.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_commonRequest: {
                    data.enforceInterface(descriptor);
                    CommonTransData _arg0;
                    // The leading int tells whether a CommonTransData follows; 0 means the
                    // argument is null and nothing else is read for it.
                    if ((0 != data.readInt())) {
                        _arg0 = com.transsion.oxygenbus.core.trans.CommonTransData.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    CommonResultTransData _result = this.commonRequest(_arg0);
                    reply.writeNoException();
                    // The result also gets a 1 or 0 presence marker, which the Proxy reads before
                    // unpacking.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // CommonResultTransData.writeToParcel ignores its flags, so this
                        // return-value flag has no effect on what is written.
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_commonRequestOneWay: {
                    data.enforceInterface(descriptor);
                    CommonTransData _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = com.transsion.oxygenbus.core.trans.CommonTransData.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // One-way: the Proxy passes no reply Parcel and does not wait, so nothing is
                    // written back.
                    this.commonRequestOneWay(_arg0);
                    return true;
                }
                case TRANSACTION_getRemoteServer: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    IBinder _result = this.getRemoteServer(_arg0);
                    reply.writeNoException();
                    // A null Binder returned by the service is written as-is and reaches the Proxy
                    // as null.
                    reply.writeStrongBinder(_result);
                    return true;
                }
                case TRANSACTION_asyncRequest: {
                    data.enforceInterface(descriptor);
                    com.transsion.oxygenbus.core.trans.CommonTransData _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = com.transsion.oxygenbus.core.trans.CommonTransData.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // Dispatched like commonRequestOneWay with no reply, under its own code so the
                    // service can tell the two apart.
                    this.asyncRequest(_arg0);
                    return true;
                }
                case TRANSACTION_asyncCallBack: {
                    data.enforceInterface(descriptor);
                    CommonResultTransData _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = com.transsion.oxygenbus.core.trans.CommonResultTransData.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // Receives a result sent back one-way; the callback's data arrives as a pooled
                    // CommonResultTransData or null.
                    this.asyncCallBack(_arg0);
                    return true;
                }

                case TRANSACTION_registerClient: {
                    data.enforceInterface(descriptor);
                    IOxyGenAidlInterface _arg0;
                    // The client's Binder becomes an interface again; from another process that is
                    // a Proxy through which the service can call the client back.
                    _arg0 = Stub.asInterface(data.readStrongBinder());
                    this.registerClient(_arg0);
                    return true;
                }
                case TRANSACTION_getPackageNameFromUid: {
                    data.enforceInterface(descriptor);
                    int uid = data.readInt();
                    String _result = this.getPackageNameFromUid(uid);
                    // The reply carries the no-exception marker, then the package name string,
                    // which may be null.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // Answers the framework's descriptor query without enforcing the token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
            }
            // Codes not listed fall to Binder's default handling, which returns false for codes it
            // does not know, so the caller's transact returns false.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOxyGenAidlInterface {
            private android.os.IBinder mRemote;
            /**
             * Shared by every Proxy in the process; set once through setDefaultImpl and used only
             * when transact returns false.
             */
            public static IOxyGenAidlInterface sDefaultImpl;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * 处理app间的对接或者跨进程
             */
            @Override
            public String request(String content) throws RemoteException {
                // Both parcels are obtained from the platform pool and recycled in finally, even
                // when transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(content);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_request, _data, _reply, 0);
                    // transact returns false when the remote onTransact did not handle the code;
                    // then the default implementation, if set, answers instead.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().request(content);
                    }
                    // Rethrows any exception the service wrote before the result is read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public CommonResultTransData commonRequest(CommonTransData commonTransData) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                CommonResultTransData _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((commonTransData != null)) {
                        _data.writeInt(1);
                        // If releaseInParcel() was called on commonTransData, this write also
                        // releases it to the pool.
                        commonTransData.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_commonRequest, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().commonRequest(commonTransData);
                    }
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        // The result comes from the pool through CREATOR, so the caller owns it
                        // and must release it.
                        _result = com.transsion.oxygenbus.core.trans.CommonResultTransData.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void commonRequestOneWay(CommonTransData commonTransData) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((commonTransData != null)) {
                        _data.writeInt(1);
                        commonTransData.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes transact return without waiting, and with no reply Parcel
                    // nothing is read back.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_commonRequestOneWay, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().commonRequestOneWay(commonTransData);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public IBinder getRemoteServer(String module) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                IBinder _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(module);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getRemoteServer, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getRemoteServer(module);
                    }
                    _reply.readException();
                    // A Binder the service could not supply arrives here as null.
                    _result = _reply.readStrongBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }


            @Override
            public void asyncRequest(CommonTransData commonTransData) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((commonTransData != null)) {
                        _data.writeInt(1);
                        commonTransData.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Same one-way path as commonRequestOneWay under its own code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_asyncRequest, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().asyncRequest(commonTransData);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }


            @Override
            public void asyncCallBack(CommonResultTransData commonTransData) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((commonTransData != null)) {
                        _data.writeInt(1);
                        commonTransData.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Sent one-way, so the sender does not learn whether the callback ran or
                    // failed.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_asyncCallBack, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().asyncCallBack(commonTransData);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }


            /**
             * 对客户端 回调的 binder 注册
             */
            @Override
            public void registerClient(IOxyGenAidlInterface iOxyGenAidlInterface) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the client's Binder is sent; a null interface is allowed and reaches
                    // the service as null.
                    _data.writeStrongBinder(((iOxyGenAidlInterface != null)) ? (iOxyGenAidlInterface.asBinder()) : (null));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerClient, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().registerClient(iOxyGenAidlInterface);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public String getPackageNameFromUid(int uid) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // uid travels as a plain int and comes back as a package name string, possibly
                    // null.
                    _data.writeInt(uid);

                    boolean _status = mRemote.transact(Stub.TRANSACTION_getPackageNameFromUid, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getPackageNameFromUid(uid);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }


        /**
         * Returns true once impl is stored. A null impl returns false and leaves the slot empty,
         * so a later call can still set one.
         */
        public static boolean setDefaultImpl(IOxyGenAidlInterface impl) {
            // Only one user of this interface can use this function
            // at a time. This is a heuristic to detect if two different
            // users in the same process use this function.
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Get the default implementation of IOxyGenAidlInterface.
         */
        public static IOxyGenAidlInterface getDefaultImpl() {
            // Null until setDefaultImpl stores a non-null implementation.
            return Stub.Proxy.sDefaultImpl;
        }

    }

    /**
     * Default implementation for IOxyGenAidlInterface		接口
     */
    class Default implements IOxyGenAidlInterface {
        /**
         * 处理app间的对接或者跨进程
         */
        @Override
        public String request(String request) throws RemoteException {
            // Returns null, as every value-returning method of this class does; the void methods
            // do nothing.
            return null;
        }

        @Override
        public CommonResultTransData commonRequest(CommonTransData commonTransData) throws RemoteException {
            return null;
        }

        /**
         * 异步模式,不会得到响应
         */
        @Override
        public void commonRequestOneWay(CommonTransData commonTransData) throws RemoteException {

        }

        /**
         * 获取 binder 服务
         */
        @Override
        public IBinder getRemoteServer(String module) throws RemoteException {
            return null;
        }

        /**
         * 异步模式
         */
        @Override
        public void asyncRequest(CommonTransData commonTransData) throws RemoteException {

        }


        /**
         * 异步回调
         */
        @Override
        public void asyncCallBack(CommonResultTransData commonTransData) throws RemoteException {

        }


        /**
         * 对客户端 回调的 binder 注册
         */
        @Override
        public void registerClient(IOxyGenAidlInterface iOxyGenAidlInterface) throws RemoteException {

        }

        /**
         * 获取 包名
         */
        @Override
        public String getPackageNameFromUid(int uid) throws RemoteException {
            return null;
        }


        @Override
        public IBinder asBinder() {
            // Returns null because no Binder backs this object.
            return null;
        }
    }
}
