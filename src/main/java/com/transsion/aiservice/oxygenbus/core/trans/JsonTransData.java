/*
 * Describes a call to run by service and function name, with a string parameter, a protocol type,
 * an action type and an optional callback hash code, and turns itself into JSON through
 * getJsonData. The Gson used for that comes from GsonTask via getGson. Instances are pooled: get()
 * acquires one from ObjectPoolManager, setData or the setters fill it, and release() blanks the
 * name, function and parameter before returning it. After release(), isRelease reports the object
 * as released.
 */
package com.transsion.aiservice.oxygenbus.core.trans;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.transsion.aiservice.common.ObjectPoolManager;
import com.transsion.aiservice.oxygenbus.core.GsonTask;

/**
 * 传递的数据包
 */
public class JsonTransData extends BaseTransData {
    private String module; //服务名
    private String funName; //函数名
    private String param; // 函数对应的参数
    private int callBackHashCode; // 回调过程 的 hashCode
    private int actionType;
    private int transType;// 数据本身协议的类型
    /**
     * Starts at 1 for a new instance; release() does not reset it.
     */
    private int serviceType = 1;// 目标的serviceType
    public JsonTransData() {
        // A new instance starts at 101, while release() resets the value to 100, so a reused
        // pooled object that skips setData carries 100.
        actionType = 101; // 默认动作类型
    }

    @Override
    public int getServiceType() {
        return serviceType;
    }

    /**
     * Returns this so it can be chained, for example after get() or setData.
     */
    public JsonTransData setServiceType(int serviceType) {
        this.serviceType = serviceType;
        return this;
    }

    @Override
    public Gson getGson() {
        return GsonTask.getGson();
    }

    public String getJsonData() {
        // toJson comes from the base class and serializes with the Gson that getGson returns.
        return toJson();
    }

    /**
     * Sets five fields in one call; the callback hash code and the service type keep their current
     * values.
     */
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
    public String getServiceName() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    @Override
    public String getFunctionName() {
        return funName;
    }

    public void setFunName(String funName) {
        this.funName = funName;
    }

    public String getParam() {
        return param;
    }

    @Override
    public int getCallbackHashCode() {
        return callBackHashCode;
    }

    @Override
    public void setCallbackHashCode(int callbackHashCode) {
        this.callBackHashCode = callbackHashCode;
    }

    @Override
    public boolean isCallBackRequest() {
        // Any non-zero hash counts, negative ones included; 0 stands for no callback.
        return callBackHashCode != 0;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setTransType(int transType) {
        this.transType = transType;
    }

    @Override
    public int getTransType() {
        return transType;
    }

    public static JsonTransData get() {
        return ObjectPoolManager.getInstance().acquire(JsonTransData.class);
    }

    @Override
    public boolean isRelease() {
        // A null or empty module or function name counts as released; release() sets both to empty
        // strings, so this then returns true.
        return TextUtils.isEmpty(module) || TextUtils.isEmpty(funName);
    }

    @Override
    public void release() {
        // Empty strings rather than null; isRelease treats the two alike through
        // TextUtils.isEmpty.
        module = "";
        funName = "";
        param = "";
        callBackHashCode = 0;
        actionType = 100;
        ObjectPoolManager.getInstance().release(this);
    }
}
