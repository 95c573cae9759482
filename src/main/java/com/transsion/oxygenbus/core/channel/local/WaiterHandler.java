/*
 * Describes one service method to register: the class to load, the Java method name, the alias
 * callers use, and a parameter type defaulting to TYPE_DEFAULT. Instances come from
 * ObjectPoolManager through get and go back through release. release blanks className and
 * methodName so that isRelease reports true. LocalProcess.register skips any instance in that
 * released state, and Gson can also build instances from JSON.
 */
package com.transsion.oxygenbus.core.channel.local;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.transsion.common.ObjectPoolManager;
import com.transsion.common.RecyclerObj;
import com.transsion.oxygenbus.core.CommonConstant;
import com.transsion.oxygenbus.core.GsonTask;

public class WaiterHandler implements RecyclerObj {

    private int type = CommonConstant.TYPE_DEFAULT;

    private String className;
    private String methodName;
    private String methodAlias;

    /**
     * Reuses a pooled instance and overwrites all four fields, so nothing from its previous use
     * survives.
     */
    public static WaiterHandler get(String className,String methodName,String methodAlias,int type){
        WaiterHandler waiterHandler = ObjectPoolManager.getInstance().acquire(WaiterHandler.class);
        waiterHandler.className = className;
        waiterHandler.methodName = methodName;
        waiterHandler.methodAlias = methodAlias;
        waiterHandler.type = type;
        return waiterHandler;
    }

    public String getMethodAlias() {
        return methodAlias;
    }

    public void setMethodAlias(String methodAlias) {
        this.methodAlias = methodAlias;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    @Override
    public boolean isRelease() {
        // Both names must be empty; an instance with only one blank name still counts as live.
        return TextUtils.isEmpty(className) && TextUtils.isEmpty(methodName);
    }

    @Override
    public void release() {
        // Blanked before returning to the pool so a stale reference reads as released; methodAlias
        // and type keep their values until the next get overwrites them.
        className = "";
        methodName = "";
        ObjectPoolManager.getInstance().release(this);
    }

    @Override
    public Gson getGson() {
        return GsonTask.getGson();
    }

}
