/*
 * Collects string key/value pairs for a JSON payload in a pooled object: create takes an instance
 * from ObjectPoolManager, add calls chain, and release empties the map and hands the instance back
 * to the pool.
 */
package com.transsion.oxygenbus.build;

import com.google.gson.Gson;
import com.transsion.common.ObjectPoolManager;
import com.transsion.common.RecyclerObj;
import com.transsion.oxygenbus.core.GsonTask;

import java.util.HashMap;
import java.util.Map;

public class JsonBuilder implements RecyclerObj {

    Map<String, String> mParams = new HashMap<>();


    public static JsonBuilder create() {
        return ObjectPoolManager.getInstance().acquire(JsonBuilder.class);
    }

    public JsonBuilder add(String key, String value) {
        mParams.put(key, value);
        return this;
    }

    @Override
    public Gson getGson() {
        return GsonTask.getGson();
    }

    /**
     * Released means empty, so a builder with no pairs added already counts as released.
     */
    @Override
    public boolean isRelease() {
        return mParams.isEmpty();
    }

    @Override
    public void release() {
        mParams.clear();
        ObjectPoolManager.getInstance().release(this);
    }
}
