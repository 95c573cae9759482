/*
 * Converts WaiterHandler objects to and from a flat JSON object of className, methodName and
 * methodAlias strings for Gson. Writing releases the handler once its fields are out, and reading
 * takes a handler from the shared object pool when one is available.
 */
package com.transsion.aiservice.oxygenbus.core.gsonAdapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.transsion.aiservice.common.ObjectPoolManager;
import com.transsion.aiservice.oxygenbus.core.channel.local.WaiterHandler;

import java.io.IOException;

public class WaiterGsonTypeAdapter extends TypeAdapter<WaiterHandler> {

    @Override
    public void write(JsonWriter out, WaiterHandler value) throws IOException {
        out.beginObject();
        out.name("className").value(value.getClassName());
        out.name("methodName").value(value.getMethodName());
        out.name("methodAlias").value(value.getMethodAlias());
        out.endObject();
        // The three getters are read before this call, so the release has to stay after endObject.
        value.release();
    }

    @Override
    public WaiterHandler read(JsonReader in) throws IOException {
        WaiterHandler value = ObjectPoolManager.getInstance().acquire(WaiterHandler.class);
        // The pool can return null, so a new handler is built instead.
        if (null == value) {
            value = new WaiterHandler();
        }
        in.beginObject();
        while (in.hasNext()) {
            switch (in.nextName()) {
                case "className":
                    value.setClassName(in.nextString());
                    break;
                case "methodName":
                    value.setMethodName(in.nextString());
                    break;
                case "methodAlias":
                    value.setMethodAlias(in.nextString());
                    break;
                // Unknown keys are skipped so that extra fields in the input do not stop the read.
                default:
                    in.skipValue();
                    break;
            }
        }
        in.endObject();
        return value;
    }
}
