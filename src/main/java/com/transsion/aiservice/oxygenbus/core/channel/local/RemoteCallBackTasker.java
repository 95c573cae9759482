/*
 * Provides a CallBackTasker for BaseTransData requests and CommonResultTransData results in which
 * every method has an empty body. Registering, saving callbacks, responses, errors and broadcasts
 * are accepted and ignored, and unregister always reports false, so no callback is stored or
 * invoked through this class.
 */
package com.transsion.aiservice.oxygenbus.core.channel.local;

import com.transsion.aiservice.oxygenbus.core.OxyGenCallBack;
import com.transsion.aiservice.oxygenbus.core.channel.CallBackTasker;
import com.transsion.aiservice.oxygenbus.core.trans.BaseTransData;
import com.transsion.aiservice.oxygenbus.core.trans.CommonResultTransData;

public class RemoteCallBackTasker implements CallBackTasker<BaseTransData, CommonResultTransData> {
    @Override
    public void register(BaseTransData data, OxyGenCallBack callBack) {

    }

    @Override
    public boolean unregister(BaseTransData data, OxyGenCallBack callBack) {
        return false;
    }

    @Override
    public void saveCallBack(BaseTransData data, OxyGenCallBack callBack) {

    }

    @Override
    public void onResponse(CommonResultTransData commonTransData) {

    }

    @Override
    public void onErr(CommonResultTransData commonTransData) {

    }

    @Override
    public void onBroadcast(CommonResultTransData commonTransData) {

    }
}
