/*
 * Dispatches a request inside the current process. It asks the ProcessAdapter for the handler of
 * the request and invokes the named function with either the JSON string or the whole
 * CommonTransData. Register and unregister actions return null without invoking anything. When the
 * request asks for a callback, ResultDataManager wraps the result and tags it with the request's
 * callback hash code. LocalEventManager then delivers it, and the caller gets null instead of the
 * result.
 */
package com.transsion.oxygenbus.core.channel.local;

import com.transsion.oxygenbus.core.CommonConstant;
import com.transsion.oxygenbus.core.ProcessAdapter;
import com.transsion.oxygenbus.core.ResultDataManager;
import com.transsion.oxygenbus.core.channel.Channel;
import com.transsion.oxygenbus.core.channel.remote.LocalEventManager;
import com.transsion.oxygenbus.core.trans.BaseTransData;
import com.transsion.oxygenbus.core.trans.CommonResultTransData;
import com.transsion.oxygenbus.core.trans.CommonTransData;
import com.transsion.oxygenbus.core.trans.JsonTransData;

public class LocalChannel implements Channel {

    /**
     * Hands the whole CommonTransData to the handler, then releases it, so the request object must
     * not be read for its data after this returns.
     */
    private Object request(ProcessAdapter<?> processAdapter,CommonTransData baseTransData){
        Object result = processAdapter.getRequestHandler(baseTransData).invoke(baseTransData.getFunName(),
                baseTransData);
        baseTransData.release();
        return result;
    }

    /**
     * The JSON path passes only the string payload and does not release the request; the public
     * method below does that.
     */
    private Object request(ProcessAdapter<?> processAdapter,JsonTransData baseTransData){
        return processAdapter.getRequestHandler(baseTransData).invoke(baseTransData.getFunName(),
                baseTransData.getJsonData());
    }

    @Override
    public Object request(ProcessAdapter<?> processAdapter,BaseTransData baseTransData) {
        // Captured before dispatch, since the CommonTransData path calls release() on the request
        // before the callback step needs these values.
        boolean needCallBack = baseTransData.isCallBackRequest();
        int callBackHashCode = baseTransData.getCallBackHashCode();
        // Registration actions are handled elsewhere, so reaching this channel with them is a
        // no-op returning null.
        if (baseTransData.getActionType() == CommonConstant.ACTION_TYPE_REGISTER
                || baseTransData.getActionType() == CommonConstant.ACTION_TYPE_UNREGISTER) {
            return null;
        }
        Object result;
        if(baseTransData instanceof JsonTransData){
            result = request(processAdapter,(JsonTransData)baseTransData);
        }else{
            result = request(processAdapter,(CommonTransData)baseTransData);
        }
        if (needCallBack) {
            CommonResultTransData commonResultTransData = ResultDataManager.getResultData(result);
            commonResultTransData.setCallBackHashCode(callBackHashCode);
            // The CommonTransData path has already released the request; this covers the JSON
            // path, which did not.
            if (!baseTransData.isRelease()) {
                baseTransData.release();
            }
            LocalEventManager.getInstance().response(commonResultTransData);
            return null;
        }
        return result;
    }
}
