/*
 * Serves requests that arrive over binder from other processes. requestBridge resolves the
 * caller's package from its uid, checks permission, and dispatches by action type. register and
 * unRegister keep a set of listening packages per "module_fun" key. request runs the call on the
 * local process adapter in the message thread and sends the result back through callBackClient.
 * notifyData later pushes results to the connected packages listening on a key. Package names come
 * from a ten-entry uid cache, the package manager, or the central service's lookup.
 */
package com.transsion.oxygenbus.core.channel.remote;

import android.os.Binder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.LruCache;

import com.transsion.common.AiServiceLog;
import com.transsion.common.IInterfaceProxy;
import com.transsion.common.ObjectBridge;
import com.transsion.common.ObjectPoolManager;
import com.transsion.common.RecyclerObj;
import com.transsion.oxygenbus.OxyGenBus;
import com.transsion.oxygenbus.OxyGenThread;
import com.transsion.oxygenbus.core.CommonConstant;
import com.transsion.oxygenbus.core.OxyGenBridge;
import com.transsion.oxygenbus.core.ProcessAdapter;
import com.transsion.oxygenbus.core.ResultDataManager;
import com.transsion.oxygenbus.core.trans.CommonResultTransData;
import com.transsion.oxygenbus.core.trans.CommonTransData;
import com.transsion.oxygenbus.core.trans.IOxyGenAidlInterface;
import com.transsion.oxygenbus.permission.LocalServicePermission;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteEventManager {
    private static volatile RemoteEventManager sInstance;
    /**
     * Holds up to 10 uid-to-package mappings and evicts the least recently used first.
     */
    private final LruCache<Integer, String> packageCache = new LruCache<>(10);
    /**
     * Pooled Listeners per key. An entry is removed once its last package unregisters.
     */
    private final Map<String, Listeners> registerCache = new ConcurrentHashMap<>();

    public static RemoteEventManager getInstance() {
        if (sInstance == null) {
            synchronized (RemoteEventManager.class) {
                if (sInstance == null)
                    sInstance = new RemoteEventManager();
            }
        }
        return sInstance;
    }

    /**
     * Must run inside a binder call, because the package is resolved from the calling uid.
     */
    public void addClientRemoteBinder(IOxyGenAidlInterface proxy) {
        RemoteChannel.addClientRemoteBinder(getPackageNameFromUid(Binder.getCallingUid()), proxy);
    }

    public void requestBridge(CommonTransData data) {
        // register and unRegister also read the calling uid. They run synchronously from here on
        // the binder thread, before anything is posted, so the uid still belongs to the caller.
        String packageName = getPackageNameFromUid(Binder.getCallingUid());
        data.setClientPackageName(packageName);
        // On denial, the error goes to the client's callback, addressed with the package just set
        // and the hash carried in data.
        if (!LocalServicePermission.getInstance().allow(data)) {
            postErrInRemote(data, "no Permission in " + data.getModule());
            return;
        }
        // Register, unregister, request with reply, one-way request. Any other type is ignored
        // silently.
        switch (data.getActionType()) {
            case CommonConstant.ACTION_TYPE_REGISTER:
                register(data);
                break;
            case CommonConstant.ACTION_TYPE_UNREGISTER:
                unRegister(data);
                break;
            case CommonConstant.ACTION_TYPE_REQUEST:
                request(data, true);
                break;
            case CommonConstant.ACTION_TYPE_REQUEST_ONE_WAY:
                request(data, false);
                break;
        }
    }

    private void register(CommonTransData data) {
        String currentPackage = getPackageNameFromUid(Binder.getCallingUid());
        String identification = LocalEventManager.getRegisterIdentification(data.getModule(), data.getFunName());
        // compute makes create-and-add atomic per key, so a concurrent unRegister cannot drop the
        // set between creation and addition. A package that registers twice is stored once.
        registerCache.compute(identification, (key, listeners) -> {
            if (listeners == null) {
                listeners = ObjectPoolManager.getInstance().acquire(Listeners.class);
            }
            listeners.addPackage(currentPackage);
            return listeners;
        });
    }

    private void unRegister(CommonTransData data) {
        String currentPackage = getPackageNameFromUid(Binder.getCallingUid());
        String identification = LocalEventManager.getRegisterIdentification(data.getModule(), data.getFunName());
        // Returning null removes the key, so an empty set is never kept. Unregistering a key that
        // has no entry does nothing.
        registerCache.computeIfPresent(identification, (key, listeners) -> {
            listeners.removePackage(currentPackage);
            return listeners.isEmpty() ? null : listeners;
        });
    }

    public void request(CommonTransData data, boolean reply) {
        // Hash and package are read before posting, because the finally block releases data when
        // the task ends.
        int callHashCode = data.getCallBackHashCode();
        String packageName = data.getClientPackageName();
        OxyGenThread.getMsgHandler().post(() -> {
            ProcessAdapter<?> processAdapter = OxyGenBridge.getInstance().getAddressProcess(CommonConstant.TYPE_LOCAL);
            // Cleared before the local call, so the request is not handled there as a callback
            // request.
            data.setCallBackRequest(false);
            Object response = null;
            try {
                response = OxyGenBridge.getInstance().request(processAdapter, data);
                if (reply) {
                    // Sent only when reply is set. A one-way request sends nothing back on success
                    // but still reports failures from the catch below.
                    CommonResultTransData resultTransData = ResultDataManager.getResultData(response);
                    resultTransData.setClientPackageName(packageName);
                    resultTransData.setCallBackHashCode(callHashCode);
                    callBackClient(resultTransData);
                }
            } catch (Exception e) {
                // Any failure, including one in callBackClient, goes back as an error carrying
                // the original hash, so the client's callback still fires.
                postErrInRemote(getRemoteErr(e.getMessage(), packageName, callHashCode));
            } finally {
                data.release();
            }
        });
    }

    public void postErrInRemote(CommonResultTransData remoteErr) {
        callBackClient(remoteErr);
    }

    /**
     * Uses the package and hash already stored in data, so requestBridge sets the package before
     * calling this.
     */
    public void postErrInRemote(CommonTransData data, String errMsg) {
        postErrInRemote(getRemoteErr(errMsg, data.getClientPackageName(), data.getCallBackHashCode()));
    }

    /**
     * Builds an error result addressed to a package and to the callback hash the client keyed its
     * waiting callback by.
     */
    public CommonResultTransData getRemoteErr(String msg, String packageName, int hashCode) {
        CommonResultTransData resultData = ResultDataManager.getResultData(msg);
        resultData.setActionType(CommonConstant.ACTION_TYPE_ERR);
        resultData.setClientPackageName(packageName);
        resultData.setCallBackHashCode(hashCode);
        return resultData;
    }

    /**
     * Dropped with a log line when there is no package to address. The data is released after a
     * successful send.
     */
    public void callBackClient(CommonResultTransData data) {
        if (data == null || TextUtils.isEmpty(data.getClientPackageName())) {
            AiServiceLog.w("RemoteEventManager", "callBackClient data is null");
            return;
        }
        IInterfaceProxy<IOxyGenAidlInterface> binder = getCallBackBinder(data.getClientPackageName());
        if (binder != null && binder.isConnected()) {
            try {
                binder.getInterface().asyncCallBack(data);
                data.release();
            } catch (RemoteException e) {
                AiServiceLog.w("RemoteEventManager", "callBackClient err:" + e);
            }
        }
    }

    /**
     * When a local interface is registered, the binder comes from it. Otherwise it comes from
     * RemoteChannel's cache by package.
     */
    private IInterfaceProxy<IOxyGenAidlInterface> getCallBackBinder(String packageName) {
        AiServiceLocalInterFace localInterface = ObjectBridge.get(AiServiceLocalInterFace.class);
        IInterfaceProxy<IOxyGenAidlInterface> binder;
        if (localInterface != null) {
            binder = localInterface.getClientBinder(packageName);
        } else {
            binder = RemoteChannel.getRemoteBinderFromCache(packageName);
        }
        return binder;
    }

    /**
     * The local lookup runs first. On a miss, it asks the central service and caches a non-empty
     * answer. The result is null or empty when both fail.
     */
    private String getPackageNameFromUid(int uid) {
        String packName = getPackageNameFromUidInNative(uid);
        if (TextUtils.isEmpty(packName)) {
            RemoteProcess remoteProcess = (RemoteProcess) OxyGenBridge.getInstance().getAddressProcess(CommonConstant.TYPE_REMOTE);
            if (remoteProcess.getAiService().isConnected()) {
                try {
                    IOxyGenAidlInterface aidlInterface = remoteProcess.getAiService().getInterface();
                    packName = aidlInterface.getPackageNameFromUid(uid);
                    if (!TextUtils.isEmpty(packName)) {
                        packageCache.put(uid, packName);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        return packName;
    }

    /**
     * A uid shared by several packages resolves to the first one the package manager returns.
     * Putting the name again on a cache hit marks the uid as most recently used.
     */
    public String getPackageNameFromUidInNative(int uid) {
        String packName = packageCache.get(uid);
        if (TextUtils.isEmpty(packName)) {
            String[] packagesForUid = OxyGenBus.getApplication().getPackageManager().getPackagesForUid(uid);
            if (packagesForUid != null && packagesForUid.length > 0) {
                packName = packagesForUid[0];
            }
        }
        if (!TextUtils.isEmpty(packName)) {
            packageCache.put(uid, packName);
        }
        return packName;
    }

    /**
     * Does nothing when no package listens on the key.
     */
    public void notifyData(String module, String funName, CommonResultTransData data) {
        String identification = LocalEventManager.getRegisterIdentification(module, funName);
        Listeners listeners = registerCache.get(identification);
        if (listeners != null && !listeners.isEmpty()) {
            listeners.dispatch(data);
        }
    }

    /**
     * Pooled set of package names. Every method except isRelease and release synchronizes on the
     * instance, and isRelease is true once the set is empty.
     */
    public static class Listeners implements RecyclerObj {
        private final Set<String> packages = new HashSet<>();

        public synchronized void addPackage(String packageName) {
            packages.add(packageName);
        }

        /**
         * Disconnected packages are skipped. A RemoteException from one package is logged and the
         * rest still get the data.
         */
        public synchronized void dispatch(CommonResultTransData data) {
            final RemoteEventManager eventManager = RemoteEventManager.getInstance();
            // The lock is held during the binder calls, so addPackage and removePackage wait until
            // every package has been tried.
            for (String packageName : packages) {
                IInterfaceProxy<IOxyGenAidlInterface> proxy = eventManager.getCallBackBinder(packageName);
                if (proxy != null && proxy.isConnected()) {
                    try {
                        proxy.getInterface().asyncCallBack(data);
                    } catch (RemoteException e) {
                        AiServiceLog.w("RemoteEventManager", "dispatch err:" + e);
                    }
                }
            }
        }

        public synchronized void removePackage(String packageName) {
            packages.remove(packageName);
        }

        public synchronized boolean isEmpty() {
            return packages.isEmpty();
        }

        @Override
        public boolean isRelease() {
            return packages == null || packages.isEmpty();
        }

        @Override
        public void release() {
            packages.clear();
        }
    }


}
