/*
 * Android Service whose bind always returns this process's ClientOxyGenAidlInterfaceImpl
 * singleton. The binding Intent may carry a Bundle under "extra" with a binder under
 * "AiServiceBinder". If so, that binder is wrapped in an IInterfaceProxy and set as the AiService
 * of the TYPE_REMOTE RemoteProcess first.
 */
package com.transsion.oxygenbus.core.channel.remote;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.transsion.common.AiServiceLog;
import com.transsion.common.IInterfaceProxy;
import com.transsion.oxygenbus.core.CommonConstant;
import com.transsion.oxygenbus.core.OxyGenBridge;
import com.transsion.oxygenbus.core.trans.IOxyGenAidlInterface;

public class ClientRemoteService extends Service {
    @Override
    public void onCreate(){
        super.onCreate();
        AiServiceLog.i(getApplication().getPackageName(),"ClientRemoteService onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Bundle bundle  = intent.getBundleExtra("extra");
        if(bundle != null){
            IBinder binder = bundle.getBinder("AiServiceBinder");
            if(binder!=null){
                try{
                    IOxyGenAidlInterface aidlInterface = IOxyGenAidlInterface.Stub.asInterface(binder);
                    // Expects the TYPE_REMOTE adapter to be a RemoteProcess; a failed cast or any
                    // other error is swallowed below and binding still proceeds.
                    RemoteProcess remoteProcess = (RemoteProcess)OxyGenBridge.getInstance().getAddressProcess(CommonConstant.TYPE_REMOTE);
                    IInterfaceProxy<IOxyGenAidlInterface> interfaceProxy = new IInterfaceProxy<>();
                    remoteProcess.setAiService(interfaceProxy.bindInterface(aidlInterface));
                }catch (Exception e){
                    // 绑定AiService失败时忽略
                }
            }
        }
        // Returned whether or not an AiService binder came with the Intent, so every client binds
        // to the same stub.
        return ClientOxyGenAidlInterfaceImpl.get();
    }


}
