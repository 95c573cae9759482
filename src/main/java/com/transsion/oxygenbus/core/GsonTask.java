/*
 * Gives each thread its own Gson instance, built on first use with custom type adapters for
 * WaiterHandler, JsonTransData and RouterResult and then cached in a ThreadLocal.
 */
package com.transsion.oxygenbus.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.transsion.oxygenbus.core.channel.local.WaiterHandler;
import com.transsion.oxygenbus.core.gsonAdapter.JsonRouterGsonAdapter;
import com.transsion.oxygenbus.core.gsonAdapter.JsonTransDataGsonAdapter;
import com.transsion.oxygenbus.core.gsonAdapter.WaiterGsonTypeAdapter;
import com.transsion.oxygenbus.core.router.RouterResult;
import com.transsion.oxygenbus.core.trans.JsonTransData;

public class GsonTask {

    private static final ThreadLocal<Gson> GSON_THREAD_LOCAL = new ThreadLocal<>();

    public static Gson getGson() {
        Gson gson = GSON_THREAD_LOCAL.get();
        if (gson == null) {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(WaiterHandler.class, new WaiterGsonTypeAdapter());
            builder.registerTypeAdapter(JsonTransData.class, new JsonTransDataGsonAdapter());
            builder.registerTypeAdapter(RouterResult.class, new JsonRouterGsonAdapter());

            gson = builder.create();
            GSON_THREAD_LOCAL.set(gson);
        }
        return gson;
    }

    public static String toJson(Object object) {
        return getGson().toJson(object);
    }

    /**
     * Clears only the calling thread's cached Gson, so the next getGson on that thread builds a
     * new one; being an instance method, it needs a GsonTask object.
     */
    public void remove() {
        GSON_THREAD_LOCAL.remove();
    }
}
