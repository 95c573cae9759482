/*
 * Pooled description of one service method to register: the service class, the Java method name,
 * the alias that requests use, the parameter type and whether the call is one-way. get fills a
 * pooled instance for a registration, and release clears it and gives it back to the pool.
 */
package com.transsion.aiservice.oxygenbus.core.channel.local;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.transsion.common.ObjectPoolManager;
import com.transsion.common.RecyclerObj;
import com.transsion.oxygenbus.core.GsonTask;

import java.lang.reflect.Type;

public class WaiterHandler implements RecyclerObj {

    private Class mServiceClass;
    private String methodName;
    private String methodAlias;
    private Type mFunctionParamType;
    private boolean isOneWay;


    public WaiterHandler() {
    }


    public static WaiterHandler get(Class serviceClass, String methodName
            , String methodAlias
            , Type functionParamType, boolean isOneWay) {
        // All five fields are overwritten, so nothing from an earlier use of the pooled object
        // survives.
        WaiterHandler waiterHandler = ObjectPoolManager.getInstance().acquire(WaiterHandler.class);
        waiterHandler.mServiceClass = serviceClass;
        waiterHandler.methodName = methodName;
        waiterHandler.methodAlias = methodAlias;
        waiterHandler.mFunctionParamType = functionParamType;
        waiterHandler.isOneWay = isOneWay;
        return waiterHandler;
    }

    public String getMethodAlias() {
        return methodAlias;
    }

    public void setMethodAlias(String methodAlias) {
        this.methodAlias = methodAlias;
    }

    public Class getServiceClass() {
        return mServiceClass;
    }

    public void setClassName(Class serviceClass) {
        this.mServiceClass = serviceClass;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Type getFunctionParamType() {
        return mFunctionParamType;
    }

    public boolean isOneWay() {
        return isOneWay;
    }

    public void setOneWay(boolean oneWay) {
        isOneWay = oneWay;
    }

    public void setFunctionParamType(Type functionParamType) {
        this.mFunctionParamType = functionParamType;
    }

    @Override
    public boolean isRelease() {
        // After release the class is null and the method name is empty, so this returns true; an
        // object filled by get with a non-null class returns false.
        return mServiceClass == null && TextUtils.isEmpty(methodName);
    }

    @Override
    public void release() {
        mServiceClass = null;
        // Only the class and the method name are cleared; the alias, parameter type and one-way
        // flag remain until get or the setters overwrite them.
        methodName = "";
        ObjectPoolManager.getInstance().release(this);
    }


    @Override
    public Gson getGson() {
        return GsonTask.getGson();
    }
}
