/*
 * Sends CommonTransData requests to other processes over IOxyGenAidlInterface binders, and keeps
 * two static caches of those binders. PROXY_MAP holds OxyGen interface proxies keyed by package or
 * service name. BINDER_MAP holds raw binders of other bound services, keyed by
 * getCustomerBinderTarget. request resolves a proxy through getRemoteBinder, which checks the
 * cache first and otherwise asks the router's AI service proxy for a server binder and caches it.
 * actionRequest then serializes the data and sends it one-way or synchronously. Static helpers can
 * also fill the caches: by binding a service and waiting up to 3 s, by carrying a client binder in
 * an intent extra, or by reading one from a content provider.
 */
package com.transsion.aiservice.oxygenbus.core.channel.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.transsion.aiservice.common.IInterfaceProxy;
import com.transsion.aiservice.common.ObjectBridge;
import com.transsion.aiservice.common.utils.AiLog;
import com.transsion.aiservice.oxygenbus.OxyGenBus;
import com.transsion.aiservice.oxygenbus.core.ProcessAdapter;
import com.transsion.aiservice.oxygenbus.core.channel.Channel;
import com.transsion.aiservice.oxygenbus.core.trans.CommonTransData;
import com.transsion.aiservice.oxygenbus.core.trans.IOxyGenAidlInterface;
import com.transsion.aiservice.oxygenbus.datacover.DataParserManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class RemoteChannel implements Channel {

    private static final String TAG = "RemoteChannel";
    //cache for AiService and client binders
    private static final Map<String, IInterfaceProxy<IOxyGenAidlInterface>> PROXY_MAP = new ConcurrentHashMap<>();
    //cache for customer binders
    private static final Map<String, IBinderProxy> BINDER_MAP = new ConcurrentHashMap<>();

    /**
     * A null or empty name returns null before the lookup; ConcurrentHashMap rejects null keys, so
     * this guard also keeps get from throwing.
     */
    public static IInterfaceProxy<IOxyGenAidlInterface> getRemoteBinderFromCache(String serviceName){
        if(TextUtils.isEmpty(serviceName)){
            return null;
        }
        return PROXY_MAP.get(serviceName);
    }

    public static IBinderProxy getCustomerBinderFromCache(String serviceName){
        if(TextUtils.isEmpty(serviceName)){
            return null;
        }
        return BINDER_MAP.get(serviceName);
    }

    /**
     * When a proxy for the package already exists, bindInterface is called on that same cached
     * object instead of replacing the map entry; otherwise a new proxy is created and stored.
     */
    public static void addClientRemoteBinder(String pkgName,IOxyGenAidlInterface iOxyGenBusAidl){
        IInterfaceProxy<IOxyGenAidlInterface> proxy = PROXY_MAP.get(pkgName);
        if(proxy == null) {
            proxy = new IInterfaceProxy<IOxyGenAidlInterface>()
                    .bindInterface(iOxyGenBusAidl);
            PROXY_MAP.put(pkgName, proxy);
        }else{
            proxy.bindInterface(iOxyGenBusAidl);
        }
    }

    /**
     * The latch is counted down by RemoteConnection.onServiceConnected, which also stores the
     * binder in PROXY_MAP or BINDER_MAP before releasing it.
     */
    public static boolean waiteBindService(Intent serviceIntent){
        CountDownLatch serviceConnected = new CountDownLatch(1);
        RemoteConnection connection = new RemoteConnection(serviceConnected);
        AiLog.w("IOxyGenAidlInterfaceImpl", "start bindService at:"+System.currentTimeMillis());
        if(OxyGenBus.getApplication().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)){
            try {
                // The await result is not checked, so true means bindService accepted the request;
                // after a 3000 ms timeout the caches may still lack the binder, so callers should
                // look them up again.
                serviceConnected.await(3 * 1000, TimeUnit.MILLISECONDS);
                AiLog.w("IOxyGenAidlInterfaceImpl", "end bindService at:"+System.currentTimeMillis());
                return true;
            } catch (InterruptedException e) {
                return false;
            }
        }else {
            AiLog.w(TAG, serviceIntent.getComponent().getPackageName() + "bind service failed");
        }
        return false;
    }

    /**
     * Wraps the binder in a Bundle under "clientBinder" and stores that bundle as the "extra"
     * extra; getClientFromIntent reads the same two keys and returns null when the bundle is
     * absent.
     */
    public static void insertClientIntent(Intent intent, IBinder binder){
        Bundle bundle = new Bundle();
        bundle.putBinder("clientBinder", binder);
        intent.putExtra("extra", bundle);
    }

    public static IBinder getClientFromIntent(Intent intent){
        Bundle bundle = intent.getBundleExtra("extra");
        if(bundle != null) {
            return bundle.getBinder("clientBinder");
        }
        return null;
    }

    /**
     * Asks OxyGenContentProvider for the client binder of the intent's target package; on success
     * it wraps the binder and overwrites any cached proxy under that package name.
     */
    public static boolean getBinderInContentProvider(Intent serviceIntent){
        IBinder clientBinder = OxyGenContentProvider.Helper.getClientBinder(OxyGenBus.getApplication(),
                serviceIntent.getComponent().getPackageName());
        if(clientBinder != null){
            IInterfaceProxy<IOxyGenAidlInterface> remoteBinder = new IInterfaceProxy<IOxyGenAidlInterface>()
                    .bindInterface(IOxyGenAidlInterface.Stub.asInterface(clientBinder));
            PROXY_MAP.put(serviceIntent.getComponent().getPackageName(), remoteBinder);
            return true;
        }
        return false;
    }

    // get server binder
    public IInterfaceProxy<IOxyGenAidlInterface> getRemoteBinder(ProcessAdapter router, CommonTransData transData){
        // The cache key is the service name; a cached proxy that is no longer connected falls
        // through here and is replaced below.
        IInterfaceProxy<IOxyGenAidlInterface> iBinder = getRemoteBinderFromCache(transData.getServiceName());
        if(iBinder != null && iBinder.isConnected()){
            return iBinder;
        }
        IInterfaceProxy<IOxyGenAidlInterface> aiService = router.getAiService();
        if(aiService != null && aiService.isConnected()){
            try {
                // The AI service is asked for the server binder with code 303 and the service
                // name; a null answer returns null and leaves the cache unchanged.
                IBinder binder = aiService.getInterface()
                        .getRemoteServer(303, transData.getServiceName());
                if(binder == null) {
                    return null;
                }
                iBinder = new IInterfaceProxy<>(IOxyGenAidlInterface.class)
                        .bindInterface(IOxyGenAidlInterface.Stub.asInterface(binder));
                PROXY_MAP.put(transData.getServiceName(), iBinder);
                return iBinder;
            } catch (RemoteException e) {
                AiLog.w(TAG, "getRemoteBinder err:" + e);
                return null;
            }
        } else {
            AiLog.w(TAG, "getAiService is null or disConnect");
        }
        return null;
    }

    /**
     * Inside the AI service process this returns the local AI service interface; in any other
     * process it returns the client singleton.
     */
    public static IOxyGenAidlInterface getCurrentClient(){
        AiServiceLocalInterFace localInterFace = ObjectBridge.get(AiServiceLocalInterFace.class);
        if(localInterFace != null) {
            if(localInterFace.inAiService()) {
                return localInterFace.getAiService();
            }
        }
        return ClientOxyGenAidlInterfaceImpl.get();
    }

    private static class RemoteConnection implements ServiceConnection {

        CountDownLatch countDownLatch;

        public RemoteConnection(CountDownLatch countDownLatch){
            this.countDownLatch = countDownLatch;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The latch below is counted down even when service is null, so a waiting caller is
            // still released early.
            if(service != null) {
                String className = name.getClassName();
                // Components whose class name contains either substring are treated as OxyGen
                // endpoints and cached by package name; any other service is kept as a raw binder,
                // e.g. package "com.a" with class "com.a.Svc" is stored under
                // "com.a_customer_com.a.Svc".
                if (className.contains("ClientRemoteService")
                        || className.contains("service.AiService")) {
                    IInterfaceProxy<IOxyGenAidlInterface> proxy = new IInterfaceProxy<IOxyGenAidlInterface>()
                            .bindInterface(IOxyGenAidlInterface.Stub.asInterface(service));
                    PROXY_MAP.put(name.getPackageName(), proxy);
                } else {
                    BINDER_MAP.put(getCustomerBinderTarget(name.getPackageName(), name.getClassName()),
                            new IBinderProxy(service));
                }
            }
            if(countDownLatch != null) {
                countDownLatch.countDown();
            }
            AiLog.w("IOxyGenAidlInterfaceImpl", "end onServiceConnected at:" +
                    System.currentTimeMillis() + ":thread:" + Thread.currentThread().getName());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    // send post data
    @Override
    public Object request(ProcessAdapter router, CommonTransData transData) {
        IInterfaceProxy<IOxyGenAidlInterface> proxy = getRemoteBinder(router, transData);
        if(proxy != null && proxy.isConnected()) {
            return actionRequest(transData, proxy);
        }
        // With no connected proxy, the failure is reported through throwClientError on the request
        // itself and the caller gets null.
        transData.throwClientError("Remote Binder is null");
        return null;
    }

    private Object actionRequest(CommonTransData transData, IInterfaceProxy<IOxyGenAidlInterface> proxy){
        try {
            // The payload is written by DataParserManager before any send, so both the one-way and
            // the synchronous paths carry the parsed data.
            DataParserManager.getInstance().write(transData);
            // Action type 105 is always sent one-way: the callback hash is zeroed and the callback
            // flag cleared first, so no reply is tied to it.
            if(transData.getActionType() == 105){
                transData.setCallbackHashCode(0);
                transData.setCallBackRequest(false);
                proxy.getInterface().asyncRequest(transData);
                transData.release();
                return null;
            }
            // Callback requests also go out one-way and are released at once, because their
            // results come back through the callback path; any other request blocks on syncRequest
            // and returns the remote result.
            if (transData.isCallBackRequest()) {
                proxy.getInterface().asyncRequest(transData);
                transData.release();
                return null;
            } else {
                return proxy.getInterface().syncRequest(transData.releaseInParcel());
            }
        } catch (RemoteException e) {
            // A binder failure is handed to the request's own error handler, and null is returned
            // to the caller.
            transData.throwClientError(e);
            return null;
        }
    }

    private static void cleanDeath(){
        Map<String, IInterfaceProxy<IOxyGenAidlInterface>> tempMap = new ConcurrentHashMap<>();
        tempMap.putAll(PROXY_MAP);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tempMap = tempMap.entrySet().stream().filter(proxyEntry -> proxyEntry.getValue().isConnected())
                    .collect(Collectors.toConcurrentMap(Map.Entry::getKey, Map.Entry::getValue));
        }
        //remove dead proxy
        PROXY_MAP.clear();
        PROXY_MAP.putAll(tempMap);
    }

    /**
     * Both parts are trimmed before joining, so " com.a " and "Svc" give "com.a_customer_Svc"; a
     * null argument throws.
     */
    public static String getCustomerBinderTarget(String pkgName, String serverId){
        StringBuilder sb = new StringBuilder(pkgName.trim());
        sb.append("_customer_").append(serverId.trim());
        return sb.toString();
    }

}
