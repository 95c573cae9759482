/*
 * Binds the app to the AiService component and keeps an IInterfaceProxy of its
 * IOxyGenAidlInterface that the rest of the bus calls through. initStart creates the shared
 * RemoteChannel and starts a bind without waiting, while getAiService binds and blocks on a latch
 * until AiServiceConnection reports back. The connection callback asks the service for its binder,
 * plugs it into the proxy and releases the latch; a disconnect clears the proxy again. Request
 * handlers are cached per module and all share the one RemoteChannel, so initStart must run before
 * getRequestHandler.
 */
package com.transsion.oxygenbus.core.channel.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.transsion.common.AiServiceLog;
import com.transsion.common.IInterfaceProxy;
import com.transsion.common.ObjectBridge;
import com.transsion.oxygenbus.IAiService;
import com.transsion.oxygenbus.OxyGenBus;
import com.transsion.oxygenbus.core.CommonConstant;
import com.transsion.oxygenbus.core.OxyGenBridge;
import com.transsion.oxygenbus.core.ProcessAdapter;
import com.transsion.oxygenbus.core.RequestHandler;
import com.transsion.oxygenbus.core.channel.Channel;
import com.transsion.oxygenbus.core.channel.local.WaiterHandler;
import com.transsion.oxygenbus.core.trans.BaseTransData;
import com.transsion.oxygenbus.core.trans.IOxyGenAidlInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 负责转发调用到AiService进程服务
 */
public class RemoteProcess implements ProcessAdapter<IBinder> {

    protected static final String AI_SERVICE_PACKAGE_NAME = CommonConstant.AI_SERVICE_PACKAGE;
    /**
     * Assigned only in initStart; a RemoteHandler created before that keeps a null channel.
     */
    RemoteChannel           remoteChannel;
    /**
     * Built once and reused by both bind paths, so the type set in getAiService stays on it for
     * later binds too.
     */
    private Intent aiServiceIntent = null;
    /**
     * Filled by onServiceConnected and emptied by onServiceDisconnected; setAiService may swap in
     * another proxy, which the callbacks then bind into.
     */
    protected     volatile IInterfaceProxy<IOxyGenAidlInterface> aiService = new IInterfaceProxy<>(IOxyGenAidlInterface.class);
    /**
     * One handler per module name.
     */
    private final Map<String, RemoteHandler> proxyMap                      = new ConcurrentHashMap<>();
    /**
     * The same connection object is passed to every bind, so all callbacks land here.
     */
    private final AiServiceConnection        aiServiceConnection           = new AiServiceConnection();

    @Override
    public void initStart() {
        remoteChannel = new RemoteChannel();
        initAiServiceBinder();
    }

    @Override
    public synchronized IInterfaceProxy<IOxyGenAidlInterface> getAiService() {
        // Returns at once when connected. Otherwise it binds and blocks the calling thread for up
        // to 5 seconds; a second caller waits for the first one's bind.
        if (aiService.isConnected()) {
            return aiService;
        }
        Intent intent = getAiServiceIntent();
        intent.setType(OxyGenBus.getApplication().getPackageName());
        // Set before binding, so a connection that arrives at once still finds it.
        mServiceConnected = new CountDownLatch(1);
        boolean bindSuccess = OxyGenBus.getApplication().bindService(intent, aiServiceConnection, Context.BIND_AUTO_CREATE);
        // If the bind is refused, the unconnected proxy is returned without waiting.
        if (bindSuccess) {
            AiServiceLog.i("RemoteProcess", "waiting for AiService thread =" + Thread.currentThread().getName());
            try {
                // Returns on countDown or on timeout; after a timeout or an interrupt the proxy is
                // returned as it stands and may still be unconnected.
                mServiceConnected.await(CommonConstant.WAIT_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
            // Cleared so that later callbacks, such as a reconnect, skip the countDown.
            mServiceConnected = null;
        }
        return aiService;
    }

    /**
     * Non-null only while a getAiService call is waiting on its bind.
     */
    private volatile CountDownLatch mServiceConnected;

    public void setAiService(IInterfaceProxy<IOxyGenAidlInterface> aiService) {
        this.aiService = aiService;
    }

    /**
     * 初始化AiService的binder接口
     */
    protected void initAiServiceBinder() {
        // Unlike getAiService, this path never waits for the connection.
        if (aiService.isConnected()) {
            return;
        }
        Intent intent = getAiServiceIntent();
        OxyGenBus.getApplication().bindService(intent, aiServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private Intent getAiServiceIntent() {
        if (aiServiceIntent == null) {
            aiServiceIntent = new Intent();
            aiServiceIntent.setComponent(new ComponentName(AI_SERVICE_PACKAGE_NAME, CommonConstant.AI_SERVICE));
            Bundle bundle = new Bundle();
            // Hands the client-side binder to the service inside the "extra" bundle.
            bundle.putBinder("clientBinder", ClientOxyGenAidlInterfaceImpl.get());
            aiServiceIntent.putExtra("extra", bundle);
        }
        return aiServiceIntent;
    }

    @Override
    public void register(String serverAddress, String param) {


    }

    /**
     * Waiters are kept by the local-type process, even though this process is remote.
     */
    @Override
    public void register(String address, WaiterHandler handler) {
        OxyGenBridge.getInstance().getAddressProcess(CommonConstant.TYPE_LOCAL).register(address, handler);
    }

    @Override
    public RequestHandler getRequestHandler(BaseTransData baseTransData) {
        // For example, two requests for module "m" get the same RemoteHandler; a new module adds
        // one entry.
        String module = baseTransData.getModule();
        RemoteHandler proxy = proxyMap.get(module);
        if (proxy == null) {
            proxy = new RemoteHandler(remoteChannel);
            proxyMap.put(baseTransData.getModule(), proxy);
        }
        return proxy;
    }

    @Override
    public IBinder find(BaseTransData baseTransData) {
        return null;
    }

    @Override
    public void unRegister(String serverAddress) {

    }

    @Override
    public String getAddress(BaseTransData baseTransData) {
        return null;
    }

    @Override
    public boolean isSupportModule(String module) {
        // A module counts as unsupported when no AiServiceLocalInterFace is registered with
        // ObjectBridge.
        AiServiceLocalInterFace aiServiceLocalInterFace = ObjectBridge.get(AiServiceLocalInterFace.class);
        if (aiServiceLocalInterFace == null) {
            return false;
        }
        return aiServiceLocalInterFace.isAiServiceSupportModule(module);
    }


    /**
     * Calls are not run by invoke, which returns null; callers reach the service through the
     * RemoteChannel returned by getChannel.
     */
    public static class RemoteHandler implements RequestHandler {
        RemoteChannel remoteChannel      = null;

        public RemoteChannel getRemoteChannel() {
            return remoteChannel;
        }

        public RemoteHandler(RemoteChannel remoteChannel) {
            this.remoteChannel = remoteChannel;
        }

        @Override
        public Object invoke(String methodName, Object param) {
            return null;
        }

        @Override
        public Channel getChannel() {
            return remoteChannel;
        }

    }

    private class AiServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AiServiceLog.i("RemoteProcess", "AiService ServiceConnected");
            if (service != null) {
                IAiService aiService = IAiService.Stub.asInterface(service);
                try {
                    // Asks the service for the binder registered under OXYGEN_BINDER_TAG for this
                    // app's package.
                    IBinder binder = aiService.getBinder(OxyGenBus.getApplication().getPackageName(), 0, CommonConstant.OXYGEN_BINDER_TAG);
                    if (binder != null) {
                        // If the binder is null or the call throws, the proxy stays unbound, but
                        // the latch below is still released so the waiter returns early.
                        RemoteProcess.this.aiService.bindInterface(IOxyGenAidlInterface.Stub.asInterface(binder));
                    }
                } catch (RemoteException e) {
                    AiServiceLog.i("RemoteProcess", "onServiceConnected err:" + e);
                }
            }
            if (mServiceConnected != null) {
                mServiceConnected.countDown();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AiServiceLog.i("RemoteProcess", "AiService onServiceDisconnected");
            // Drops the bound interface; the next getAiService call binds again if isConnected
            // reports false.
            RemoteProcess.this.aiService.remove();

        }
    }
}
