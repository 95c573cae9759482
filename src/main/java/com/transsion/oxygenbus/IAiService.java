/*
 * Gets a binder from the AI service by package name, flags and tag, split into a receiving side
 * and a sending side. Stub unpacks incoming calls in onTransact and hands them to getBinder, while
 * Proxy packs a local call into a Parcel and sends it with transact. Both sides must agree on
 * DESCRIPTOR, the transaction code and the argument order (string, int, string), or
 * enforceInterface rejects the call or the reads pick up the wrong values. asInterface chooses
 * between the in-process object and a Proxy.
 */
package com.transsion.oxygenbus;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The AI service's binder interface as this client holds it.
 */
public interface IAiService extends IInterface {
    /**
     * 按tag获取AiService提供的binder
     */
    IBinder getBinder(String packageName, int flags, String tag) throws RemoteException;

    abstract class Stub extends Binder implements IAiService {

        /**
         * Interface token that Proxy writes first and onTransact checks with enforceInterface, so
         * changing it on one side only breaks every call.
         */
        private static final String DESCRIPTOR = "com.transsion.oxygenbus.IAiService";

        /**
         * Code 1 routes to getBinder, and both the switch in onTransact and Proxy.getBinder must
         * use this same value.
         */
        static final int TRANSACTION_getBinder = 1;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface return this
            // object directly to callers in the same process, with no parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IAiService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IAiService))) {
                return ((IAiService) iin);
            }
            // Nothing local is registered under this descriptor, so every call goes through a
            // Proxy that parcels it over obj.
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
                case TRANSACTION_getBinder: {
                    data.enforceInterface(descriptor);
                    // Reads follow the Proxy's write order exactly: package name, then flags, then
                    // tag.
                    java.lang.String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    java.lang.String _arg2 = data.readString();
                    IBinder _result = this.getBinder(_arg0, _arg1, _arg2);
                    // The status header goes before the result, because Proxy calls readException
                    // before readStrongBinder.
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
            }
            // Codes other than getBinder and the interface query fall through to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAiService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public IBinder getBinder(String packageName, int flags, String tag) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                IBinder _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(flags);
                    _data.writeString(tag);
                    // Flags 0 makes this a blocking two-way call, so _reply is filled by the time
                    // transact returns.
                    mRemote.transact(Stub.TRANSACTION_getBinder, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readStrongBinder();
                } finally {
                    // Both parcels are recycled even if transact or readException throws, and the
                    // result binder has already been read out by then.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
