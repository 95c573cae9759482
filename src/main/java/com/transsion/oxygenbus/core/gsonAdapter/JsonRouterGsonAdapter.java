/*
 * Writes a RouterResult as a JSON object with "action" and "param" strings and reads one back into
 * an instance taken from the object pool. Both directions tie into pooling, because write releases
 * the value once it has been written.
 */
package com.transsion.oxygenbus.core.gsonAdapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.transsion.common.ObjectPoolManager;
import com.transsion.oxygenbus.core.router.RouterResult;

import java.io.IOException;

/**
 * routerResult json适配器
 */
public class JsonRouterGsonAdapter extends TypeAdapter<RouterResult> {

    @Override
    public void write(JsonWriter writer, RouterResult value) throws IOException {
        writer.beginObject();
        writer.name("action").value(value.getAction());
        writer.name("param").value(value.getParam());
        writer.endObject();
        // Clears action and param, so the caller must not read the value after serializing it.
        value.release();
    }

    @Override
    public RouterResult read(JsonReader in) throws IOException {
        // Falls back to a new instance when the pool has none.
        RouterResult routerResult = ObjectPoolManager.getInstance().acquire(RouterResult.class);
        if (routerResult == null) {
            routerResult = new RouterResult();
        }

        in.beginObject();

        while (in.hasNext()) {
            String name = in.nextName();
            switch (name) {
                case "action":
                    routerResult.setAction(in.nextString());
                    break;
                case "param":
                    routerResult.setParam(in.nextString());
                    break;
                default:
                    break;
            }
        }
        in.endObject();
        return routerResult;
    }


}
