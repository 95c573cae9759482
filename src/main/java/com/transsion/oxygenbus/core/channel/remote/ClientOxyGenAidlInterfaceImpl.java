/*
 * Binder stub that serves incoming IOxyGenAidlInterface calls in this process through a lazily
 * created singleton. Synchronous JSON and CommonTransData requests run through OxyGenBridge
 * against the TYPE_LOCAL process adapter. Any exception from those requests is rethrown as a
 * RemoteException carrying only its message. One-way and async requests go to
 * RemoteEventManager.requestBridge, and async results go to LocalEventManager.response. Client
 * registration and uid lookups go to RemoteEventManager.
 */
package com.transsion.oxygenbus.core.channel.remote;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.transsion.oxygenbus.core.CommonConstant;
import com.transsion.oxygenbus.core.GsonTask;
import com.transsion.oxygenbus.core.OxyGenBridge;
import com.transsion.oxygenbus.core.ProcessAdapter;
import com.transsion.oxygenbus.core.ResultDataManager;
import com.transsion.oxygenbus.core.trans.CommonResultTransData;
import com.transsion.oxygenbus.core.trans.CommonTransData;
import com.transsion.oxygenbus.core.trans.IOxyGenAidlInterface;
import com.transsion.oxygenbus.core.trans.JsonTransData;

public class ClientOxyGenAidlInterfaceImpl extends IOxyGenAidlInterface.Stub {

    /**
     * volatile lets the double-checked locking in get publish a fully constructed instance to
     * other threads.
     */
    private static volatile ClientOxyGenAidlInterfaceImpl sInstance;

    public static ClientOxyGenAidlInterfaceImpl get() {
        if (sInstance == null) {
            synchronized (ClientOxyGenAidlInterfaceImpl.class) {
                if (sInstance == null) {
                    sInstance = new ClientOxyGenAidlInterfaceImpl();
                }
            }
        }
        return sInstance;
    }

    @Override
    public String request(String params) throws RemoteException {
        //JSON请求同样交由本进程类型的Process处理
        JsonTransData data = GsonTask.getGson().fromJson(params, JsonTransData.class);
        try {
            // Whatever the local handler returns is turned back into a JSON string by
            // ResultDataManager before crossing the binder.
            return ResultDataManager.toJsonString(
                OxyGenBridge.getInstance().request(OxyGenBridge.getInstance().getAddressProcess(CommonConstant.TYPE_LOCAL), data));
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return super.onTransact(code, data, reply, flags);
    }

    @Override
    public CommonResultTransData commonRequest(CommonTransData data) throws RemoteException {
        //从Bridge获取本进程类型的Process，并交由其处理请求
        ProcessAdapter<?> processAdapter = OxyGenBridge.getInstance().getAddressProcess(CommonConstant.TYPE_LOCAL);
        Object result;

        try{
            // Only the exception message crosses the binder; the original exception type and stack
            // trace are dropped.
            result = OxyGenBridge.getInstance().request(processAdapter, data);
        }catch (Exception e){
            throw new RemoteException(e.getMessage());
        }

        //获取返回结果
        return ResultDataManager.getResultData(result);
    }

    @Override
    public void commonRequestOneWay(CommonTransData data) throws RemoteException {
        // One-way and async requests take the same path here and return nothing; any result comes
        // back later through asyncCallBack.
        RemoteEventManager.getInstance().requestBridge(data);
    }

    @Override
    public IBinder getRemoteServer(String name) throws RemoteException {
        // Always returns null; this stub hands out no remote server binder.
        return null;
    }


    @Override
    public void asyncRequest(CommonTransData data) throws RemoteException {
        RemoteEventManager.getInstance().requestBridge(data);
    }

    @Override
    public void asyncCallBack(CommonResultTransData data) throws RemoteException {
        // Delivers the result of an earlier async request to the local callback manager, which
        // matches it by callback hash code.
        LocalEventManager.getInstance().response(data);
    }

    @Override
    public void registerClient(IOxyGenAidlInterface iClientRemote) throws RemoteException {
        // Stores the caller's binder so RemoteEventManager can reach that client later.
        RemoteEventManager.getInstance().addClientRemoteBinder(iClientRemote);
    }

    @Override
    public String getPackageNameFromUid(int uid) throws RemoteException {
        return RemoteEventManager.getInstance().getPackageNameFromUidInNative(uid);
    }
}
