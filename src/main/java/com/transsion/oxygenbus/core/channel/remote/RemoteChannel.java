/*
 * Finds and calls the binder of a remote module over AIDL. Binder proxies are cached per package
 * name in PROXY_MAP. The cache is filled by service binds, content provider lookups, client
 * registrations, and lookups through the central service returned by the process adapter. request
 * gets a connected proxy from getRemoteBinder, then actionRequest picks a one-way, asynchronous,
 * synchronous parcel, or JSON call from the data's type and flags. Failures come back as error
 * result data from LocalEventManager rather than as exceptions.
 */
package com.transsion.oxygenbus.core.channel.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.transsion.common.AiServiceLog;
import com.transsion.common.IInterfaceProxy;
import com.transsion.common.ObjectBridge;
import com.transsion.oxygenbus.OxyGenBus;
import com.transsion.oxygenbus.core.CommonConstant;
import com.transsion.oxygenbus.core.ProcessAdapter;
import com.transsion.oxygenbus.core.channel.Channel;
import com.transsion.oxygenbus.core.trans.BaseTransData;
import com.transsion.oxygenbus.core.trans.CommonTransData;
import com.transsion.oxygenbus.core.trans.IOxyGenAidlInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class RemoteChannel implements Channel {
    /**
     * Static, so every instance shares one cache. getRemoteBinder stores entries under the module
     * name, the other paths under a package name.
     */
    private static final Map<String, IInterfaceProxy<IOxyGenAidlInterface>> PROXY_MAP = new ConcurrentHashMap<>();

    /**
     * Returns null for a null or empty name without touching the map, because ConcurrentHashMap
     * rejects null keys.
     */
    public static IInterfaceProxy<IOxyGenAidlInterface> getRemoteBinderFromCache(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        return PROXY_MAP.get(packageName);
    }

    /**
     * packageName must be non-null, because ConcurrentHashMap rejects null keys. An existing
     * wrapper is rebound in place instead of being replaced.
     */
    public static void addClientRemoteBinder(final String packageName, IOxyGenAidlInterface proxy) {
        IInterfaceProxy<IOxyGenAidlInterface> interfaceProxy = PROXY_MAP.get(packageName);
        if (interfaceProxy == null) {
            interfaceProxy = new IInterfaceProxy<IOxyGenAidlInterface>().bindInterface(proxy);
            PROXY_MAP.put(packageName, interfaceProxy);
        } else {
            interfaceProxy.bindInterface(proxy);
        }
    }

    /**
     * Returns true whenever bindService accepted the intent, even if the WAIT_TIMEOUT wait ran out
     * before onServiceConnected. Returns false when binding was refused or the wait was
     * interrupted.
     */
    public static boolean waiteBindService(Intent actionIntent) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        ServiceConnection connection = new RemoteConnection(countDownLatch);
        if (OxyGenBus.getApplication().bindService(actionIntent, connection, Context.BIND_AUTO_CREATE)) {
            try {
                countDownLatch.await(CommonConstant.WAIT_TIMEOUT, TimeUnit.MILLISECONDS);
                return true;
            } catch (InterruptedException e) {
                return false;
            }
        }
        AiServiceLog.w("RemoteChannel", actionIntent.getComponent().getPackageName() + "bind service failed");
        return false;
    }

    /**
     * Asks the target package's content provider for its binder and caches a fresh proxy under
     * that package, replacing any existing entry. The intent must carry a component.
     */
    public static boolean getBinderInContentProvider(Intent actionIntent) {
        IBinder binder = OxyGenContentProvider.Helper.getClientBinder(OxyGenBus.getApplication(), actionIntent.getComponent().getPackageName());
        if (binder != null) {
            IInterfaceProxy<IOxyGenAidlInterface> proxy = new IInterfaceProxy<IOxyGenAidlInterface>().bindInterface(IOxyGenAidlInterface.Stub.asInterface(binder));
            PROXY_MAP.put(actionIntent.getComponent().getPackageName(), proxy);
            return true;
        }
        return false;
    }

    /**
     * One connection per bind call. It caches the proxy before counting down, so the thread
     * waiting in waiteBindService finds it in PROXY_MAP.
     */
    private static class RemoteConnection implements android.content.ServiceConnection {
        CountDownLatch countDownLatch;

        public RemoteConnection(CountDownLatch countDownLatch) {
            this.countDownLatch = countDownLatch;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            if (iBinder != null) {
                IInterfaceProxy<IOxyGenAidlInterface> proxy = new IInterfaceProxy<IOxyGenAidlInterface>().bindInterface(IOxyGenAidlInterface.Stub.asInterface(iBinder));
                PROXY_MAP.put(componentName.getPackageName(), proxy);
            }
            // Counted down even for a null binder, so the waiter is released without a cache
            // entry.
            if (countDownLatch != null) {
                countDownLatch.countDown();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    }

    /**
     * Tries the cache by module first. On a miss or a dead proxy, it asks the central service from
     * processAdapter for that module's binder. It then registers this process's callback interface
     * with the new binder before caching it, so replies can reach this side.
     */
    public IInterfaceProxy<IOxyGenAidlInterface> getRemoteBinder(ProcessAdapter<?> processAdapter, BaseTransData baseTransData) {
        IInterfaceProxy<IOxyGenAidlInterface> client = getRemoteBinderFromCache(baseTransData.getModule());
        if (client == null || !client.isConnected()) {
            client = processAdapter.getAiService();
            if (client == null || !client.isConnected()) {
                AiServiceLog.w("RemoteChannel", "getAiService is null or disConnect");
                return null;
            }
            try {
                IBinder remoteServer = client.getInterface().getRemoteServer(baseTransData.getModule());
                if (remoteServer == null) {
                    return null;
                }
                IInterfaceProxy<IOxyGenAidlInterface> interfaceProxy = new IInterfaceProxy<IOxyGenAidlInterface>(IOxyGenAidlInterface.class).bindInterface(IOxyGenAidlInterface.Stub.asInterface(remoteServer));
                // If registration throws RemoteException, nothing is cached and null is returned.
                interfaceProxy.getInterface().registerClient(getCurrentClient());
                client = interfaceProxy;
                PROXY_MAP.put(baseTransData.getModule(), client);
            } catch (RemoteException e) {
                AiServiceLog.w("RemoteChannel", "getRemoteBinder err:" + e);
                return null;
            }
        }
        return client;
    }

    /**
     * The AI service's own interface is used when a local interface is registered and reports
     * inAiService. Otherwise the client-side implementation is used.
     */
    private IOxyGenAidlInterface getCurrentClient() {
        AiServiceLocalInterFace localInterface = ObjectBridge.get(AiServiceLocalInterFace.class);
        IOxyGenAidlInterface localService;
        if (localInterface != null&&localInterface.inAiService()) {
            localService = localInterface.getAiService();
        } else {
            localService = ClientOxyGenAidlInterfaceImpl.get();
        }
        return localService;
    }

    @Override
    public Object request(ProcessAdapter<?> processAdapter, BaseTransData baseTransData) {
        IInterfaceProxy<IOxyGenAidlInterface> interfaceProxy = getRemoteBinder(processAdapter, baseTransData);
        if (interfaceProxy == null||!interfaceProxy.isConnected()) {
            // An error result with action ACTION_TYPE_ERR is returned instead of null, so
            // LocalEventManager.requestInWorker delivers it to the caller's callback.
            return LocalEventManager.getInstance().getErrResultData("not find Remote Binder");
        }
        return actionRequest(baseTransData, interfaceProxy);
    }

    /**
     * Returns null for one-way and asynchronous calls, whose replies arrive later through
     * callbacks. A synchronous call returns the remote result. JSON asynchronous requests and any
     * RemoteException return an error result.
     */
    private Object actionRequest(BaseTransData baseTransData, IInterfaceProxy<IOxyGenAidlInterface> interfaceProxy) {
        Object result = null;
        try {
            if (baseTransData instanceof CommonTransData) {
                // one-way request, no result expected
                if (baseTransData.getActionType() == CommonConstant.ACTION_TYPE_REQUEST_ONE_WAY) {
                    interfaceProxy.getInterface().commonRequestOneWay((CommonTransData) baseTransData);
                } else if (baseTransData.isCallBackRequest()) {
                    interfaceProxy.getInterface().asyncRequest((CommonTransData) baseTransData);
                    // Released only after asyncRequest has returned, once the binder call has
                    // already written the data.
                    baseTransData.release();
                } else {
                    result = interfaceProxy.getInterface()
                            .commonRequest(((CommonTransData) baseTransData).releaseInParcel());
                }
            } else {
                if (baseTransData.isCallBackRequest()) {
                    return LocalEventManager.getInstance().getErrResultData("request err: not support json in async");
                } else {
                    result = interfaceProxy.getInterface().request(baseTransData.toJson());
                }
            }
        } catch (RemoteException e) {
            // Any RemoteException, such as from a dead binder, is reported with the same message
            // as a missing binder.
            return LocalEventManager.getInstance().getErrResultData("not find Remote Binder");
        }
        return result;
    }

    private static void cleanDeath() {
        Map<String, IInterfaceProxy<IOxyGenAidlInterface>> tempMap = new ConcurrentHashMap<>();
        tempMap.putAll(PROXY_MAP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tempMap = tempMap.entrySet().stream()
                    .filter(proxyEntry -> {
                        return proxyEntry.getValue().isConnected();
                    }).collect(Collectors.toConcurrentMap(Map.Entry::getKey, Map.Entry::getValue));
        }
        PROXY_MAP.clear();
        PROXY_MAP.putAll(tempMap);
    }
}
