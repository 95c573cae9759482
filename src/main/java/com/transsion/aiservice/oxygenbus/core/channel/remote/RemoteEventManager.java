/*
 * Receives binder calls from client processes and identifies each caller by mapping its uid to a
 * package name. It checks permission, then either forwards the request to the local bridge or adds
 * or removes the caller in a per-function registration table. Forwarding runs on the OxyGen
 * message handler thread, and results or errors go back through the client binder looked up by
 * package name. Registrations map a service/function key to the set of subscribed packages, and
 * notifyData sends a result to every package in that set. One shared instance comes from
 * getInstance, and all lookups share its uid-to-package cache.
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
import com.transsion.aiservice.oxygenbus.core.ResultDataManager;
import com.transsion.aiservice.oxygenbus.core.callback.CallBackCache;
import com.transsion.aiservice.oxygenbus.core.trans.CommonResultTransData;
import com.transsion.aiservice.oxygenbus.core.trans.CommonTransData;
import com.transsion.aiservice.oxygenbus.core.trans.IOxyGenAidlInterface;
import com.transsion.aiservice.oxygenbus.permission.LocalServicePermission;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 作为远程进程收到的请求中枢，也作为收到的远程进程中数据中枢。
 * 需要管理：
 * 1、接收并处理远程请求；
 * 2、管理远程的异步注册，需要保存依赖关系；
 * 3、给远程回复回调数据。
 */
public class RemoteEventManager {

    /**
     * Bounded cache from caller uid to package name, holding at most 10 entries with the least
     * recently used evicted, so repeat calls from one uid skip the package manager and remote
     * lookups.
     */
    private final LruCache<Integer, String> packageCache;
    /**
     * Maps the key from CallBackCache.getRegisterIdentification(service, function) to the packages
     * registered for it. It is a ConcurrentHashMap so that register, unRegister and notifyData can
     * run from different binder threads.
     */
    private final Map<String, Listeners> registerCache;

    public RemoteEventManager() {
        packageCache = new LruCache<>(10);
        registerCache = new ConcurrentHashMap<>();
    }

    private static volatile RemoteEventManager sInstance;

    /**
     * Double-checked lazy singleton; the volatile field keeps another thread from seeing a partly
     * built instance.
     */
    public static RemoteEventManager getInstance() {
        if (sInstance == null) {
            synchronized (RemoteEventManager.class) {
                if (sInstance == null) {
                    sInstance = new RemoteEventManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 添加客户端binder
     *
     * @param ibinder IOxyGenAidlInterface
     */
    public void addClientRemoteBinder(final IOxyGenAidlInterface ibinder) {
        // Binder.getCallingUid reflects the caller only while the incoming binder call is being
        // handled, so the package is resolved here on the calling thread before the binder is
        // stored under it.
        RemoteChannel.addClientRemoteBinder(getPackageNameFromUid(Binder.getCallingUid()), ibinder);
    }

    /**
     * 接收远程请求，并进行处理
     */
    public void requestBridge(CommonTransData commonTransData) {
        // The caller's package is stamped onto the data before the permission check, so both the
        // check and any error reply are tied to the binder caller.
        final String packageName = getPackageNameFromUid(Binder.getCallingUid());
        commonTransData.setClientPackageName(packageName);
        // On denial an error result is sent back to the caller and nothing else is done.
        if (!LocalServicePermission.getInstance().allow(commonTransData)) {
            postErrInRemote(commonTransData, "no Permission in " + commonTransData.getServiceName());
            return;
        }
        // Action 100 forwards with a reply, 101 and 102 add or remove the caller's registration,
        // and 105 forwards without a reply; any other action type is dropped with no reply.
        switch (commonTransData.getActionType()) {
            case 100:
                request(commonTransData, true);
                break;
            case 101:
                register(commonTransData);
                break;
            case 102:
                unRegister(commonTransData);
                break;
            case 105:
                // 接收远程请求，不需要回调结果
                request(commonTransData, false);
                break;
        }
    }

    /**
     * Registration is per caller package: one package registering twice for the same key is stored
     * once, because Listeners keeps a set.
     */
    private void register(CommonTransData commonTransData) {
        final String packageName = getPackageNameFromUid(Binder.getCallingUid());
        String key = CallBackCache.getRegisterIdentification(commonTransData.getServiceName(), commonTransData.getFunctionName());
        // compute runs atomically for the key, so a concurrent unRegister cannot drop the
        // Listeners between creation and addPackage. A new Listeners is taken from the object pool
        // when none exists.
        registerCache.compute(key, (k, listeners) -> {
            if (listeners == null) {
                listeners = ObjectPoolManager.getInstance().acquire(Listeners.class);
            }
            listeners.addPackage(packageName);
            return listeners;
        });
    }

    private void unRegister(CommonTransData commonTransData) {
        final String packageName = getPackageNameFromUid(Binder.getCallingUid());
        String key = CallBackCache.getRegisterIdentification(commonTransData.getServiceName(), commonTransData.getFunctionName());
        // Returning null from computeIfPresent removes the map entry, so a key disappears once its
        // last package unregisters; an unknown key is left untouched.
        registerCache.computeIfPresent(key, (k, listeners) -> {
            listeners.removePackage(packageName);
            return listeners.isEmpty() ? null : listeners;
        });
    }

    /**
     * 发送请求
     *
     * @param data CommonTransData
     */
    @SuppressWarnings("All")
    public void request(final CommonTransData data, final boolean needCallBack) {
        //注意：data将在request中被释放。
        final int callBackHashCode = data.getCallbackHashCode();
        // The callback hash and package are read before posting and captured by the task, so the
        // reply and error paths use these copies rather than data, which the finally block
        // releases.
        final String packageName = data.getClientPackageName();
        // The bridge request runs later on the OxyGen message handler thread, so this method
        // returns to the binder thread before it completes.
        OxyGenThread.getMsgHandler().post(
                () -> {
                    final ProcessAdapter<?> processAdapter = OxyGenBridge.getInstance().getAddressProcess(1);
                    data.setCallBackRequest(false);
                    Object result = null;
                    try {
                        //放在线程中进行发送
                        result = OxyGenBridge.getInstance().request(processAdapter, data);
                        //这里作为接收方，对调用方，需要把result别传出去就好了
                        if (needCallBack) {
                            // The bridge result is wrapped by ResultDataManager and addressed back
                            // to the original caller by package name and callback hash.
                            final CommonResultTransData commonResultTransData = ResultDataManager.getResultData(result);
                            commonResultTransData.setClientPackageName(packageName);
                            commonResultTransData.setCallbackHashCode(callBackHashCode);
                            callBackClient(commonResultTransData);
                        }
                    } catch (Exception e) {
                        // Any exception from the bridge becomes an error result sent to the
                        // caller, even when needCallBack is false.
                        postErrInRemote(getRemoteErr(e.getMessage(), packageName, callBackHashCode));
                    } finally {
                        // data is released on both success and failure, so callers must not touch
                        // it after passing it to request.
                        data.release();
                    }
                }
        );
    }

    /**
     * 给存在的异步请求，回复
     *
     * @param err CommonResultTransData
     */
    public void postErrInRemote(final CommonResultTransData err) {
        callBackClient(err);
    }

    /**
     * Builds the error from the package and callback hash already stored on data. The package must
     * be set first, as requestBridge does, or callBackClient drops the error.
     */
    public void postErrInRemote(CommonTransData data, String errMsg) {
        postErrInRemote(getRemoteErr(errMsg, data.getClientPackageName(), data.getCallbackHashCode()));
    }

    /**
     * 加工错误回调
     *
     * @param err     String
     * @param packageName String
     * @param callBackCode int
     * @return {@linkplain CommonResultTransData}
     */
    public CommonResultTransData getRemoteErr(String err, String packageName, int callBackCode) {
        // Error results are marked with action type 110 and carry the same routing fields as a
        // normal reply.
        CommonResultTransData result = ResultDataManager.getResultData(err);
        result.setActionType(110);
        result.setClientPackageName(packageName);
        result.setCallbackHashCode(callBackCode);
        return result;
    }


    /**
     * 服务进程回调数据
     *
     * @param commonResultTransData CommonResultTransData
     */
    public void callBackClient(final CommonResultTransData commonResultTransData) {
        // Without a package name there is no binder to look up, so the result is logged and
        // dropped.
        if (commonResultTransData == null || TextUtils.isEmpty(commonResultTransData.getClientPackageName())) {
            AiLog.w("RemoteEventManager", "callBackClient data is null");
            return;
        }
        final IInterfaceProxy<IOxyGenAidlInterface> binder = getCallBackBinder(commonResultTransData.getClientPackageName());
        // If the client binder is missing or disconnected, the result is not delivered and nothing
        // is logged.
        if (binder != null && binder.isConnected()) {
            try {
                binder.getInterface().asyncCallBack(commonResultTransData);
                // The result is returned to its pool only after a successful asyncCallBack.
                commonResultTransData.release();
            } catch (RemoteException e) {
                AiLog.w("RemoteEventManager", "callBackClient err:" + e);
            }
        }
    }

    private IInterfaceProxy<IOxyGenAidlInterface> getCallBackBinder(String packageName) {
        final IInterfaceProxy<IOxyGenAidlInterface> binder;
        // When an AiServiceLocalInterFace is registered in ObjectBridge, the client binder comes
        // from it; otherwise the remote channel's own cache is used. Either way the result may be
        // null.
        final AiServiceLocalInterFace localInterFace = ObjectBridge.get(AiServiceLocalInterFace.class);
        if (localInterFace != null) {
            binder = localInterFace.getClientBinder(packageName);
        } else {
            // 只参考远程服务，不和主进程耦合
            binder = RemoteChannel.getRemoteBinderFromCache(packageName);
        }
        return binder;
    }

    @SuppressWarnings("All")
    private String getPackageNameFromUid(int uid) {
        String packageName;
        //获取native层是先，减少服务间调用的数量。 但仍不能保证一定能从native中获取成功，所以需要调用远程来辅助。
        packageName = getPackageNameFromUidInNative(uid);
        // The remote AI service is asked only when neither the cache nor PackageManager knows the
        // uid. A non-empty answer is cached so the next call is answered locally. If the service
        // is disconnected or throws, the null or empty value is returned as it is.
        if (TextUtils.isEmpty(packageName)) {
            final RemoteProcess remoteProcess = (RemoteProcess) OxyGenBridge.getInstance().getAddressProcess(2);
            if (remoteProcess.getAiService().isConnected()) {
                try {
                    packageName = remoteProcess.getAiService().getInterface().getPackageNameFromUid(uid);
                    if (!TextUtils.isEmpty(packageName)) {
                        packageCache.put(uid, packageName);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        return packageName;
    }

    public String getPackageNameFromUidInNative(int uid) {
        // The cache is tried first. On a miss, PackageManager.getPackagesForUid is asked, and when
        // several packages share the uid the first one listed is used; for example, a uid listing
        // [a, b] resolves to a.
        String packageName = packageCache.get(uid);
        if (TextUtils.isEmpty(packageName)) {
            String[] list = OxyGenBus.getApplication().getPackageManager().getPackagesForUid(uid);
            if (list != null && list.length > 0) {
                packageName = list[0];
            }
        }
        // Any non-empty result is written back to the cache; null is returned when the uid maps to
        // no package.
        if (!TextUtils.isEmpty(packageName)){
            packageCache.put(uid, packageName);
        }
        return packageName;
    }

    public void notifyData(String moduleName, String funName, CommonResultTransData commonResultTransData) {
        // Uses the same key scheme as register, so moduleName and funName must equal the service
        // and function names that clients registered with.
        final String key = CallBackCache.getRegisterIdentification(moduleName, funName);
        Listeners listeners = registerCache.get(key);
        // Nothing is sent when no package is registered. The result is not released here, so its
        // owner keeps responsibility for it.
        if (listeners != null && !listeners.isEmpty()) {
            listeners.dispatch(commonResultTransData);
        }
    }


    // 保存已注册的包名，见 registerCache
    public static class Listeners implements RecyclerObj {
        /**
         * All changes and reads of packages go through synchronized methods on the Listeners
         * instance, and the HashSet collapses duplicate registrations from one package into one
         * entry.
         */
        private final Set<String> packages;

        public Listeners() {
            packages = new HashSet<>();
        }

        public synchronized void addPackage(String packageName) {
            packages.add(packageName);
        }

        /**
         * 通过远程连接，回调，处理注意异常
         *
         * @param commonResultTransData TransResultData
         */
        public synchronized void dispatch(CommonResultTransData commonResultTransData) {
            // The lock is held during the remote calls, so addPackage or removePackage for this
            // key waits until every registered package has been tried. The same result object is
            // sent to each package.
            final RemoteEventManager remoteEventManager = RemoteEventManager.getInstance();
            for (String packageName : packages) {
                final IInterfaceProxy<IOxyGenAidlInterface> interfaceProxy = remoteEventManager.getCallBackBinder(packageName);
                if (interfaceProxy != null && interfaceProxy.isConnected()) {
                    // One package failing does not stop delivery to the others.
                    try {
                        interfaceProxy.getInterface().asyncCallBack(commonResultTransData);
                    } catch (RemoteException e) {
                        AiLog.w("RemoteEventManager", "dispatch err:" + e);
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
            // An empty Listeners reports itself as released, which is the state release leaves it
            // in.
            return packages == null || packages.isEmpty();
        }

        @Override
        public void release() {
            packages.clear();
        }
    }
}
