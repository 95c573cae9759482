/*
 * Handles calls that arrive from client processes over binder. Each request is tagged with the
 * caller's package name, resolved from the calling uid, and checked for permission. It is then
 * routed by action type to a local request, a subscription add or a subscription remove. Local
 * requests run on the OxyGenThread message handler, and their results or errors go back through
 * the client binder chosen by getCallBackBinder. Subscriptions live in registerCache, keyed by the
 * module and function identification, and each key holds a pooled Listeners set of package names
 * that notifyData sends data to.
 */
package com.transsion.aiservice.oxygenbus.core.channel.remote;

import android.os.Binder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.LruCache;

import com.transsion.aiservice.common.IInterfaceProxy;
import com.transsion.aiservice.common.ObjectBridge;
import com.transsion.aiservice.common.ObjectPoolManager;
import com.transsion.aiservice.common.RecyclerObj;
import com.transsion.aiservice.common.utils.AiLog;
import com.transsion.aiservice.oxygenbus.OxyGenBus;
import com.transsion.aiservice.oxygenbus.OxyGenThread;
import com.transsion.aiservice.oxygenbus.core.OxyGenBridge;
import com.transsion.aiservice.oxygenbus.core.ProcessAdapter;
import com.transsion.aiservice.oxygenbus.core.RequestHandler;
import com.transsion.aiservice.oxygenbus.core.ResultDataManager;
import com.transsion.aiservice.oxygenbus.core.callback.OxyGenBusLocalAction;
import com.transsion.aiservice.oxygenbus.core.trans.CommonResultTransData;
import com.transsion.aiservice.oxygenbus.core.trans.CommonTransData;
import com.transsion.aiservice.oxygenbus.core.trans.IOxyGenAidlInterface;
import com.transsion.aiservice.oxygenbus.permission.LocalServicePermission;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteEventBridge {

    private static final String TAG = "RemoteEventManager";
    private static volatile RemoteEventBridge sInstance;
    /**
     * Holds at most 10 uid-to-package entries; the least recently used entry is evicted when an
     * eleventh uid is added.
     */
    private final LruCache<Integer, String> packageCache = new LruCache<>(10);
    /**
     * Register and unregister change this map only through compute and computeIfPresent, so
     * creating or dropping a key's Listeners is atomic with the package change on it.
     */
    private final Map<String, Listeners> registerCache = new ConcurrentHashMap<>();

    /**
     * Double-checked locking; sInstance is volatile so another thread never sees a partly built
     * instance.
     */
    public static RemoteEventBridge getInstance() {
        if (sInstance == null) {
            synchronized (RemoteEventBridge.class) {
                if (sInstance == null) {
                    sInstance = new RemoteEventBridge();
                }
            }
        }
        return sInstance;
    }

    /**
     * Binder.getCallingUid only names the client while a binder transaction is running, so this
     * must be called on the binder thread.
     */
    public void addClientRemoteBinder(IOxyGenAidlInterface interfaceProxy) {
        RemoteChannel.addClientRemoteBinder(getPackageNameFromUid(Binder.getCallingUid()), interfaceProxy);
    }

    public void requestBridge(CommonTransData commonTransData) {
        String packageName = getPackageNameFromUid(Binder.getCallingUid());
        // Overwrites any package name the client supplied, so the permission check and every later
        // reply use the real caller.
        commonTransData.setClientPackageName(packageName);
        if (!LocalServicePermission.getInstance().allow(commonTransData)) {
            postErrInRemote(commonTransData, "no Permission in " + commonTransData.getModule());
            return;
        }

        // Actions 100 and 105 both run the request locally, but only 100 sends the result back;
        // any other action type is ignored without a reply.
        switch (commonTransData.getActionType()) {
            case 100:
                requestInLocal(commonTransData, true);
                break;
            case 101:
                register(commonTransData);
                break;
            case 102:
                unRegister(commonTransData);
                break;

            case 105:
                requestInLocal(commonTransData, false);
                break;
        }
    }

    private void register(CommonTransData commonTransData) {
        // Resolves the caller again from the binder uid, so register and unRegister must also run
        // on the incoming binder thread.
        String packageName = getPackageNameFromUid(Binder.getCallingUid());
        String identification = OxyGenBusLocalAction.getRegisterIdentification(commonTransData.getModule(), commonTransData.getFunName());
        // The first registration for an identification takes a Listeners from the object pool;
        // later ones add to the same set.
        registerCache.compute(identification, (key, listeners) -> {
            if (listeners == null) {
                listeners = ObjectPoolManager.getInstance().acquire(Listeners.class);
            }
            listeners.addPackage(packageName);
            return listeners;
        });
    }

    private void unRegister(CommonTransData commonTransData) {
        String packageName = getPackageNameFromUid(Binder.getCallingUid());
        String identification = OxyGenBusLocalAction.getRegisterIdentification(commonTransData.getModule(), commonTransData.getFunName());
        // Returning null removes the key once its last package leaves, so notifyData never finds
        // an empty entry for it.
        registerCache.computeIfPresent(identification, (key, listeners) -> {
            listeners.removePackage(packageName);
            return listeners.isEmpty() ? null : listeners;
        });
    }

    public void requestInLocal(CommonTransData data, boolean needCallBack) {
        // The callback hash code and package are read before posting so the queued task reports to
        // the right client.
        int callBackHashCode = data.getCallBackHashCode();
        String packageName = data.getClientPackageName();
        OxyGenThread.getMsgHandler().post(() -> {
            ProcessAdapter<?> processAdapter = OxyGenBridge.getInstance().getAddressProcess(1);
            data.setCallBackRequest(false);
            Object result = null;
            try {
                RequestHandler requestHandler = OxyGenBridge.getInstance().getRequestHandler(processAdapter, data);
                requestHandler.getFunctionType();
                result = OxyGenBridge.getInstance().request(processAdapter, data);
                // For action 105 the result is computed and then dropped.
                if (needCallBack) {
                    CommonResultTransData commonResultTransData = ResultDataManager.getResultData(result);
                    commonResultTransData.setClientPackageName(packageName);
                    commonResultTransData.setCallBackHashCode(callBackHashCode);
                    callBackClient(commonResultTransData);
                }
            } catch (Exception e) {
                // Every exception, including one from building or sending the result, becomes an
                // action-110 error reply to the same client and hash code.
                postErrInRemote(getRemoteErr(e.getMessage(), packageName, callBackHashCode));
            } finally {
                // The request is released on both paths, so nothing may keep a reference to data
                // after this task finishes.
                data.release();
            }
        });
    }

    public void postErrInRemote(CommonResultTransData err) {
        callBackClient(err);
    }

    public void postErrInRemote(CommonTransData data, String errMsg) {
        postErrInRemote(getRemoteErr(errMsg, data.getClientPackageName(), data.getCallBackHashCode()));
    }

    /**
     * For example, getRemoteErr("no Permission in M", "pkg", 42) returns a result with action type
     * 110, client package "pkg" and callback hash code 42.
     */
    public CommonResultTransData getRemoteErr(String err, String packageName, int callBackCode) {
        CommonResultTransData result = ResultDataManager.getResultData(err);
        result.setActionType(110);
        result.setClientPackageName(packageName);
        result.setCallBackHashCode(callBackCode);
        return result;
    }


    /**
     * Returns quietly when there is no package name or no connected binder; the data is released
     * only after asyncCallBack succeeds.
     */
    public void callBackClient(CommonResultTransData commonResultTransData) {
        if (commonResultTransData == null || TextUtils.isEmpty(commonResultTransData.getClientPackageName())) {
            AiLog.w(TAG, "callBackClient data is null");
            return;
        }
        IInterfaceProxy<IOxyGenAidlInterface> interfaceProxy = getCallBackBinder(commonResultTransData.getClientPackageName());
        if (interfaceProxy == null || !interfaceProxy.isConnected())return;
        try {
            interfaceProxy.getInterface().asyncCallBack(commonResultTransData);
            commonResultTransData.release();
        } catch (RemoteException e) {
            AiLog.w(TAG, "callBackClient err:" + e);
        }
    }

    /* prefers the local service's client binder, otherwise the cached remote binder */
    private IInterfaceProxy<IOxyGenAidlInterface> getCallBackBinder(String packageName) {
        IInterfaceProxy<IOxyGenAidlInterface> interfaceProxy;
        AiServiceLocalInterFace localInterFace = ObjectBridge.get(AiServiceLocalInterFace.class);
        if (localInterFace != null) {
            interfaceProxy = localInterFace.getClientBinder(packageName);
        } else {
            interfaceProxy = RemoteChannel.getRemoteBinderFromCache(packageName);
        }
        return interfaceProxy;
    }

    /**
     * Tries the LRU cache and package manager first, and only then asks the remote AI service from
     * getAddressProcess(2). If that service is disconnected or throws, the empty or null name is
     * returned, and callBackClient later drops replies carrying it.
     */
    private String getPackageNameFromUid(int uid) {
        String clientPackageName = getPackageNameFromUidInNative(uid);
        if (TextUtils.isEmpty(clientPackageName)) {
            RemoteProcess remoteProcess = (RemoteProcess) OxyGenBridge.getInstance().getAddressProcess(2);
            if (remoteProcess.getAiService().isConnected()) {
                try {
                    clientPackageName = remoteProcess.getAiService().getInterface().getPackageNameFromUid(uid);
                    if(!TextUtils.isEmpty(clientPackageName)) {
                        packageCache.put(uid, clientPackageName);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        return clientPackageName;
    }

    public String getPackageNameFromUidInNative(int uid) {
        // A hit here is still put back below, which moves the uid to most recently used.
        String clientPackageName = packageCache.get(uid);
        if (TextUtils.isEmpty(clientPackageName)) {
            String[] packages = OxyGenBus.getApplication().getPackageManager().getPackagesForUid(uid);
            if (packages != null && packages.length > 0) {
                // When several packages share a uid, only the first one returned by the package
                // manager is used.
                clientPackageName = packages[0];
            }
        }
        if (!TextUtils.isEmpty(clientPackageName)) {
            packageCache.put(uid, clientPackageName);
        }
        return clientPackageName;
    }

    public void notifyData(String moduleName, String funName, CommonResultTransData commonResultTransData) {
        String identification = OxyGenBusLocalAction.getRegisterIdentification(moduleName, funName);
        // Delivery is synchronous on the caller's thread and holds the Listeners lock for the
        // whole loop.
        Listeners listeners = registerCache.get(identification);
        if (listeners != null && !listeners.isEmpty()) {
            listeners.dispatch(commonResultTransData);
        }
    }

    /**
     * Set of package names subscribed to one identification; it is a RecyclerObj so
     * ObjectPoolManager can hand it out, and release empties it for reuse.
     */
    public static class Listeners implements RecyclerObj {
        /**
         * Being a set, a package registered twice is stored once and removed by a single
         * unregister.
         */
        private final Set<String> packages = new HashSet<>();

        public synchronized void addPackage(String packageName) {
            packages.add(packageName);
        }

        /**
         * A RemoteException from one package is logged and the packages after it still get the
         * data.
         */
        public synchronized void dispatch(CommonResultTransData commonResultTransData) {
            RemoteEventBridge remoteEventBridge = RemoteEventBridge.getInstance();
            for (String packageName : packages) {
                // Uses the same local-service-then-remote-cache lookup as single replies.
                IInterfaceProxy<IOxyGenAidlInterface> interfaceProxy = remoteEventBridge.getCallBackBinder(packageName);
                // Packages without a connected binder are skipped, but they stay registered.
                if (interfaceProxy != null && interfaceProxy.isConnected()) {
                    try {
                        interfaceProxy.getInterface().asyncCallBack(commonResultTransData);
                    } catch (RemoteException e) {
                        AiLog.w(TAG, "dispatch err:" + e);
                    }
                }
            }
        }

        public synchronized void removePackage(String packageName) {
            packages.remove(packageName);
        }

        public synchronized boolean isEmpty(){
            return packages.isEmpty();
        }

        @Override
        public boolean isRelease() {
            // Reports released once the set is empty, which is the state release() leaves it in.
            return packages == null || packages.isEmpty();
        }

        @Override
        public void release() {
            packages.clear();
        }
    }
}
