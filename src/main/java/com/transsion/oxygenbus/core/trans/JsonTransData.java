/*
 * Carries one bus call as a pooled record that can be turned into JSON: target module, function
 * name, string parameter, transfer type, action type and an optional callback hash. Instances come
 * from the object pool through get() and are filled by setData or the single setters. getJsonData
 * serialises them, and getGson supplies the shared Gson from GsonTask. release() blanks the
 * routing fields and returns the instance to the pool, after which isRelease() reports it as
 * released.
 */
package com.transsion.oxygenbus.core.trans;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.transsion.common.ObjectPoolManager;
import com.transsion.oxygenbus.core.CommonConstant;
import com.transsion.oxygenbus.core.GsonTask;

public class JsonTransData extends BaseTransData {

    /**
     * Service type stays local until setServiceType changes it.
     */
    private int serviceType = CommonConstant.TYPE_LOCAL;
    private String module;
    private String funName;
    private String param;
    private int transType;
    private int callBackHashCode;
    /**
     * New instances start as registrations, but release() resets this to a plain request. A pooled
     * instance reused without setData or setActionType therefore carries the request type.
     */
    private int actionType = CommonConstant.ACTION_TYPE_REGISTER;


    @Override
    public int getServiceType() {
        return serviceType;
    }

    public JsonTransData setServiceType(int serviceType) {
        this.serviceType = serviceType;
        return this;
    }

    @Override
    public Gson getGson() {
        return GsonTask.getGson();
    }

    public String getJsonData() {
        return toJson();
    }

    public JsonTransData setData(String module, String funName, String param, int transType,
        int actionType) {
        this.module = module;
        this.funName = funName;
        this.param = param;
        this.transType = transType;
        this.actionType = actionType;
        return this;
    }

    @Override
    public int getActionType() {
        return actionType;
    }

    @Override
    public void setActionType(int actionType) {
        this.actionType = actionType;
    }


    @Override
    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    @Override
    public String getFunName() {
        return funName;
    }

    public void setFunName(String funName) {
        this.funName = funName;
    }

    public String getParam() {
        return param;
    }

    @Override
    public int getCallBackHashCode() {
        return callBackHashCode;
    }

    @Override
    public void setCallBackHashCode(int callBackHashCode) {
        this.callBackHashCode = callBackHashCode;
    }

    @Override
    public boolean isCallBackRequest() {
        // A zero hash marks a call with no callback, and release() resets the hash to zero.
        return callBackHashCode != 0;
    }

    public void setParam(String param) {
        this.param = param;
    }


    public void setTransType(int transType) {
        this.transType = transType;
    }

    /**
     * May hand back a previously released instance. release() does not reset transType or
     * serviceType, so set every field you rely on.
     */
    public static JsonTransData get() {
        return ObjectPoolManager.getInstance().acquire(JsonTransData.class);
    }

    @Override
    public boolean isRelease() {
        // A record with no module or no function name counts as released. release() sets both to
        // empty strings, which meets this check.
        return TextUtils.isEmpty(module) || TextUtils.isEmpty(funName);
    }

    @Override
    public void release() {
        module = "";
        funName = "";
        param = "";
        callBackHashCode = 0;
        actionType = CommonConstant.ACTION_TYPE_REQUEST;
        // The fields are cleared before the instance goes back to the pool, so the caller must not
        // use it after this call.
        ObjectPoolManager.getInstance().release(this);
    }


    @Override
    public int getTransType() {
        return transType;
    }
}
