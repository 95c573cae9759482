/*
 * Runs a request against the local handler for its service and decides whether the outcome goes
 * back as a return value or through the callback controller. One-way methods short-circuit with
 * ReturnState.ONE_WAY. A callback request has its result repackaged as action type 103 data
 * carrying the request's hash code and client package name, then sent with the service type, and
 * the method returns null.
 */
package com.transsion.aiservice.oxygenbus.core.channel.local;

import com.transsion.aiservice.common.utils.AiLog;
import com.transsion.aiservice.oxygenbus.core.OxyGenBridge;
import com.transsion.aiservice.oxygenbus.core.ProcessAdapter;
import com.transsion.aiservice.oxygenbus.core.ResultDataManager;
import com.transsion.aiservice.oxygenbus.core.channel.Channel;
import com.transsion.aiservice.oxygenbus.core.trans.CommonTransData;

public class LocalChannel implements Channel {

    private Object startRequest(ProcessAdapter processAdapter, CommonTransData baseTransData) {
        // The request's function name is used as the method alias looked up inside the handler.
        return processAdapter.getRequestHandler(baseTransData).invoke(baseTransData.getFunctionName(), baseTransData);
    }

    @Override
    public Object request(ProcessAdapter processAdapter, CommonTransData baseTransData) {
        boolean needCallBack = baseTransData.isCallBackRequest();
        int callBackHashCode = baseTransData.getCallbackHashCode();
        int requestType = baseTransData.getServiceType();
        Object result = startRequest(processAdapter, baseTransData);
        if (ReturnState.ONE_WAY == result) {
            return ReturnState.ONE_WAY;
        }
        // action types 101, 102 and 105 return no callback result
        if (!needCallBack || baseTransData.getActionType() == 101
                || baseTransData.getActionType() == 102
                || baseTransData.getActionType() == 105) {
            AiLog.i(TAG, ":function request no callback");
        } else {
            // The wrapped result keeps the request's callback hash code so the callback side can
            // match it to the waiting callback.
            CommonTransData commonResultTransData = ResultDataManager.getResultData(result);
            commonResultTransData.setCallbackHashCode(callBackHashCode);
            commonResultTransData.setActionType(103);
            commonResultTransData.setClientPackageName(baseTransData.getClientPackageName());
            OxyGenBridge.getInstance().getCallBackController().response(commonResultTransData, requestType);
            return null;
        }
        return result;
    }

    private static final String TAG = "LocalChannel";

}
