/*
 * Adapts cross-process routing for OxyGenBus by holding a proxy to the AI service and handing out
 * request handlers backed by a RemoteChannel. The AI service proxy is obtained by binding the AI
 * service component, asking IAiService.getBinder for an OxyGen binder, and then registering this
 * process's client binder with an action-106 message. initStart creates the channel and starts a
 * non-blocking bind. getAiService returns the connected proxy: inside the AI service process it
 * wraps the local interface, otherwise it binds and blocks up to 3 s. getRequestHandler caches one
 * RemoteHandler per service name, and all of them share mRemoteChannel, so initStart must run
 * before handlers are created.
 */
package com.transsion.aiservice.oxygenbus.core.channel.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.transsion.aiservice.common.IInterfaceProxy;
import com.transsion.aiservice.common.ObjectBridge;
import com.transsion.aiservice.common.utils.AiLog;
import com.transsion.aiservice.oxygenbus.IAiService;
import com.transsion.aiservice.oxygenbus.OxyGenBus;
import com.transsion.aiservice.oxygenbus.core.ProcessAdapter;
import com.transsion.aiservice.oxygenbus.core.RequestHandler;
import com.transsion.aiservice.oxygenbus.core.channel.CallBackTasker;
import com.transsion.aiservice.oxygenbus.core.channel.Channel;
import com.transsion.aiservice.oxygenbus.core.trans.BaseTransData;
import com.transsion.aiservice.oxygenbus.core.trans.CommonTransData;
import com.transsion.aiservice.oxygenbus.core.trans.IOxyGenAidlInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RemoteProcess implements ProcessAdapter<IBinder, String> {
    protected static final String AI_SERVICE_PACKAGE_NAME = "com.transsion.kolun.aiservice";
    /**
     * Non-null only while getAiService is waiting; volatile so the connection callback on the main
     * thread sees the latch set by the waiting thread.
     */
    private volatile CountDownLatch mServiceConnected;

    private final RemoteCallBackTasker mRemoteCallBackTasker = RemoteCallBackTasker.getInstance();
    
    private final Map<String, RemoteHandler> mProxyMap = new ConcurrentHashMap<>();
    private Intent mAiServiceIntent = null;
    private final AiServiceConnection mAiServiceConnection = new AiServiceConnection();
    /**
     * Starts unbound; onServiceConnected fills this same object through bindInterface, while
     * getAiService and setAiService may replace the reference, hence volatile.
     */
    protected volatile IInterfaceProxy<IOxyGenAidlInterface> mAiService
            = new IInterfaceProxy<>(IOxyGenAidlInterface.class);
    RemoteChannel mRemoteChannel;

    @Override
    public void initStart(){
        mRemoteChannel = new RemoteChannel();
        initAiServiceBinder();
    }

    @Override
    public IInterfaceProxy<IOxyGenAidlInterface> getAiService() {
        if(mAiService.isConnected()){
            return mAiService;
        }else{
            // In the AI service process, the local interface is wrapped directly instead of
            // binding the service to itself.
            AiServiceLocalInterFace localInterFace = ObjectBridge.get(AiServiceLocalInterFace.class);
            if(localInterFace != null){
                if(localInterFace.inAiService()){
                    mAiService = new IInterfaceProxy<IOxyGenAidlInterface>()
                            .bindInterface(localInterFace.getAiService());
                    return mAiService;
                }
            }
        }
        Intent intent = getAiServiceIntent();
        // The intent is cached, so this overwrites the "_client" type set in getAiServiceIntent
        // with the bare package name for every later use as well.
        intent.setType(OxyGenBus.getApplication().getPackageName());
        // The latch is created before bindService, so a connection that arrives at once still
        // counts it down; clearing it afterwards keeps later callbacks from touching a stale latch.
        mServiceConnected = new CountDownLatch(1);
        // If bindService refuses, the possibly disconnected mAiService is returned without
        // waiting; callers such as RemoteChannel.getRemoteBinder check isConnected.
        if(OxyGenBus.getApplication().bindService(intent, mAiServiceConnection,
                Context.BIND_AUTO_CREATE)){
            AiLog.i("RemoteProcess", "waiting for AiService thread ="+Thread.currentThread().getName());
            try {
                // A timeout and an interrupt both fall through, and the returned proxy reflects
                // only what the callback managed to bind before that point.
                mServiceConnected.await(3 * 1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
            mServiceConnected = null;
        }
        return mAiService;
    }

    public void setAiService(IInterfaceProxy<IOxyGenAidlInterface> aiService){
        this.mAiService = aiService;
    }

    protected void initAiServiceBinder(){
        // Unlike getAiService this never waits, and it does nothing when already connected or when
        // running inside the AI service process.
        if(mAiService.isConnected()){
            return;
        }
        if(!isAiService()) {
            Intent intent = getAiServiceIntent();
            OxyGenBus.getApplication().bindService(intent, mAiServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    private Intent getAiServiceIntent() {
        // Built once and reused; it targets the AI service package's ".service.AiService" class,
        // and inside the AI service process the client binder is also attached through
        // insertClientIntent.
        if(mAiServiceIntent == null){
            mAiServiceIntent = new Intent();
            mAiServiceIntent.setComponent(new ComponentName(AI_SERVICE_PACKAGE_NAME,
                    AI_SERVICE_PACKAGE_NAME+".service.AiService"));
            mAiServiceIntent.setType(OxyGenBus.getApplication().getPackageName()+"_client");
            if(isAiService()){
                RemoteChannel.insertClientIntent(mAiServiceIntent, ClientOxyGenAidlInterfaceImpl.get());
            }
        }
        return mAiServiceIntent;
    }

    public static boolean isAiService(){
        AiServiceLocalInterFace localInterFace = ObjectBridge.get(AiServiceLocalInterFace.class);
        if(localInterFace != null) {
            return localInterFace.inAiService();
        }
        return false;
    }


    private class AiServiceConnection implements ServiceConnection{

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AiLog.i("RemoteProcess", "AiService ServiceConnected");
            if(service != null){
                IAiService iAiService = IAiService.Stub.asInterface(service);
                try {
                    // Requests an OxyGen binder for this package and binds it into the existing
                    // mAiService object, so references taken earlier see the connection. It then
                    // sends the client binder one-way so the AI service can call back. A null
                    // binder or a RemoteException leaves the proxy unbound, but the latch is still
                    // released.
                    IBinder iBinder = iAiService.getBinder(OxyGenBus.getApplication().getPackageName(), 0,
                            "Oxygen");
                    if (iBinder != null) {
                        mAiService.bindInterface(IOxyGenAidlInterface.Stub.asInterface(iBinder));
                        mAiService.getInterface().asyncRequest(postClientBinder());
                        AiLog.d("RemoteProcess", "postClientBinder in ServiceConnected");
                    }
                } catch (RemoteException e) {
                    AiLog.i("RemoteProcess", "onServiceConnected err:" + e);
                }
            }
            if(mServiceConnected != null) {
                mServiceConnected.countDown();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AiLog.i("RemoteProcess", "AiService onServiceDisconnected");
            mAiService.remove();
        }
    }

    /**
     * Builds an action-106 message whose registered binder is this process's
     * ClientOxyGenAidlInterfaceImpl.
     */
    private CommonTransData postClientBinder(){
        CommonTransData outData = CommonTransData.get();
        outData.setActionType(106);
        outData.setRegisterBinder(ClientOxyGenAidlInterfaceImpl.get());
        return outData;
    }

    @Override
    public void register(String serverId, String process) {
    }

    @Override
    public RequestHandler getRequestHandler(BaseTransData data) {
        String serviceName = data.getServiceName();
        // Handlers are created lazily and kept for the process lifetime; one created before
        // initStart keeps a null channel.
        RemoteHandler handler = mProxyMap.get(serviceName);
        if(handler == null){
            handler = new RemoteHandler(mRemoteChannel);
            mProxyMap.put(serviceName, handler);
        }
        return handler;
    }

    public static class RemoteHandler implements RequestHandler{

        RemoteChannel remoteChannel = null;

        public RemoteChannel getRemoteChannel(){
            return remoteChannel;
        }

        public RemoteHandler(RemoteChannel channel){
            this.remoteChannel = channel;
        }

        @Override
        public Object invoke(String serviceName, Object data) {
            return null;
        }

        @Override
        public Channel getChannel() {
            return remoteChannel;
        }

        @Override
        public int getFunctionType() {
            return -67108864;
        }

    }

    @Override
    public IBinder find(BaseTransData data) {
        return null;
    }

    @Override
    public void unRegister(String serverId) {

    }

    @Override
    public String getAddress(BaseTransData data) {
        return null;
    }

    @Override
    public boolean isSupportModule(String moduleName) {
        // Without an AiServiceLocalInterFace registered in ObjectBridge, no module is reported as
        // supported.
        AiServiceLocalInterFace interFace = ObjectBridge.get(AiServiceLocalInterFace.class);
        if(interFace == null){
            return false;
        }
        return interFace.isAiServiceSupportModule(moduleName);
    }

    @Override
    public void sendCallBack(Object data) {

    }

    @Override
    public CallBackTasker getCallBackTasker() {
        return mRemoteCallBackTasker;
    }
}
