/*
 * Routes a request to the ProcessAdapter registered for its service type and then to the channel
 * of that adapter's RequestHandler. A lazily created singleton owns one DeviceAddressController,
 * made in the constructor, so an adapter must be registered through registerAdapter before
 * requests for its type can be served. When either lookup fails, an error result from
 * LocalEventManager is returned instead of an exception.
 */
package com.transsion.oxygenbus.core;

import com.transsion.oxygenbus.core.channel.remote.LocalEventManager;
import com.transsion.oxygenbus.core.trans.BaseTransData;

public class OxyGenBridge {

    private static final String TAG = "OxyGenBridge";
    private DeviceAddressController addressController;
    private static volatile OxyGenBridge sInstance;

    public static OxyGenBridge getInstance() {
        if (sInstance == null) {
            synchronized (OxyGenBridge.class) {
                if (sInstance == null) {
                    sInstance = new OxyGenBridge();
                }
            }
        }
        return sInstance;
    }

    private OxyGenBridge() {
        initBridge();
    }

    public void registerAdapter(int type, ProcessAdapter<?> adapter) {
        addressController.registerAdapter(type, adapter);
    }

    private void initBridge() {
        addressController = new DeviceAddressController();
    }


    /**
     * 按服务类型查找 Adapter 后转发请求
     */
    public Object request(BaseTransData param) {
        int type = param.getServiceType();
        ProcessAdapter<?> address = getAddressProcess(type);
        if(address == null){
            return LocalEventManager.getInstance().getErrResultData("miss ProcessAdapter in type ="+type);
        }
        return request(address,param);
    }


    /**
     * The adapter chooses a RequestHandler for this param, and that handler's channel performs the
     * request with the same adapter and param.
     */
    public Object request(ProcessAdapter<?> adapter,BaseTransData param) {
        RequestHandler requestHandler = adapter.getRequestHandler(param);
        if(requestHandler == null){
            return LocalEventManager.getInstance().getErrResultData("miss requestHandler in="+param.getModule() + param.getFunName());
        }
        return requestHandler.getChannel().request(adapter, param);
    }

    public ProcessAdapter<?> getAddressProcess(int type) {
        return addressController.getAdapter(type);
    }

}
