/*
 * Holds the action and param strings returned by a route, as a poolable object that reports itself
 * released once its action is empty.
 */
package com.transsion.oxygenbus.core.router;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.transsion.common.RecyclerObj;
import com.transsion.oxygenbus.core.GsonTask;

/**
 * 路由结果返回的封装类
 */

public class RouterResult implements RecyclerObj {

    private String action;
    private String param;

    public RouterResult() {

    }

    public RouterResult(String action, String param) {
        this.action = action;
        this.param = param;
    }

    @Override
    public Gson getGson(){
        return GsonTask.getGson();
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    @Override
    public boolean isRelease() {
        // True for a null or "" action, so a result built with action "" also counts as released.
        return TextUtils.isEmpty(action);
    }

    /**
     * Clears both fields, which makes isRelease return true.
     */
    @Override
    public void release() {
        this.action = null;
        this.param = null;
    }
}
