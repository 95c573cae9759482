/*
 * Pooled builder that collects string key/value pairs into a map and exposes the shared Gson
 * instance; create() takes one from the pool and release() hands it back.
 */
package com.transsion.aiservice.oxygenbus.build;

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

    public JsonBuilder add(String k, String v) {
        // A repeated key overwrites the earlier value.
        mParams.put(k, v);
        return this;
    }

    @Override
    public Gson getGson() {
        return GsonTask.getGson();
    }

    @Override
    public boolean isRelease() {
        // A builder counts as released while its map is empty, which release() restores.
        return mParams.isEmpty();
    }

    @Override
    public void release() {
        mParams.clear();
        ObjectPoolManager.getInstance().release(this);
    }
}
