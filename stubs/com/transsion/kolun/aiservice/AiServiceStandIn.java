package com.transsion.kolun.aiservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.transsion.oxygenbus.IAiService;
import com.transsion.oxygenbus.core.CommonConstant;
import com.transsion.oxygenbus.core.channel.remote.ClientRemoteService;
import com.transsion.oxygenbus.core.trans.CommonResultTransData;
import com.transsion.oxygenbus.core.trans.CommonTransData;
import com.transsion.oxygenbus.core.trans.IOxyGenAidlInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the AI service app com.transsion.kolun.aiservice, another program that is not
 * rebuilt here. IAiService.getBinder answers the tag "Oxygen" with its own IOxyGenAidlInterface
 * endpoint, whose getRemoteServer hands out the binder of the app serving a module (learned by
 * binding that app's ClientRemoteService with the endpoint under "AiServiceBinder") and whose
 * getPackageNameFromUid asks the PackageManager. Its other calls do nothing. Every binder it hands
 * out is wrapped in {@link CrossProcess}, so calls on it go through Parcels, as between apps.
 */
public class AiServiceStandIn extends IAiService.Stub {
    private final Context context;
    private final Endpoint endpoint = new Endpoint();
    private final Map<String, IBinder> moduleServers = new ConcurrentHashMap<>();

    public AiServiceStandIn(Context context) {
        this.context = context;
    }

    @Override
    public IBinder getBinder(String packageName, int flags, String tag) {
        return CommonConstant.OXYGEN_BINDER_TAG.equals(tag) ? new CrossProcess(endpoint) : null;
    }

    /**
     * The Intent with which this service binds an app's ClientRemoteService.
     */
    public Intent clientServiceIntent(String packageName) {
        Bundle extra = new Bundle();
        extra.putBinder("AiServiceBinder", new CrossProcess(endpoint));
        return new Intent().setComponent(new ComponentName(packageName, ClientRemoteService.class.getName()))
                .putExtra("extra", extra);
    }

    /**
     * Binds the ClientRemoteService of the app that serves the module and keeps what it returns.
     */
    public boolean serve(String module, String packageName) {
        return context.bindService(clientServiceIntent(packageName), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                moduleServers.put(module, new CrossProcess(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                moduleServers.remove(module);
            }
        }, Context.BIND_AUTO_CREATE);
    }

    private class Endpoint extends IOxyGenAidlInterface.Stub {
        @Override
        public IBinder getRemoteServer(String module) {
            return moduleServers.get(module);
        }

        @Override
        public String getPackageNameFromUid(int uid) {
            String[] packages = context.getPackageManager().getPackagesForUid(uid);
            return packages == null || packages.length == 0 ? null : packages[0];
        }

        @Override
        public String request(String request) {
            return null;
        }

        @Override
        public CommonResultTransData commonRequest(CommonTransData commonTransData) {
            return null;
        }

        @Override
        public void commonRequestOneWay(CommonTransData commonTransData) {
        }

        @Override
        public void asyncRequest(CommonTransData commonTransData) {
        }

        @Override
        public void asyncCallBack(CommonResultTransData commonTransData) {
        }

        @Override
        public void registerClient(IOxyGenAidlInterface iOxyGenAidlInterface) {
        }
    }

    /**
     * A binder of another process as its holder sees it: not local, so asInterface gives the Proxy,
     * and each call reaches the target's onTransact through Parcels.
     */
    public static class CrossProcess extends Binder {
        private final IBinder target;

        public CrossProcess(IBinder target) {
            this.target = target;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return target.transact(code, data, reply, flags);
        }
    }
}
