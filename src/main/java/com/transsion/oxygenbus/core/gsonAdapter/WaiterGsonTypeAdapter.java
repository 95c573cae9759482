/*
 * Converts a WaiterHandler to a JSON object of className, methodName, methodAlias and an int type,
 * and builds one back from such an object. Reading takes a WaiterHandler from the object pool or
 * creates one; writing releases the handler once its fields are written.
 */
package com.transsion.oxygenbus.core.gsonAdapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.transsion.common.ObjectPoolManager;
import com.transsion.oxygenbus.core.channel.local.WaiterHandler;

import java.io.IOException;

/**
 * {@link WaiterHandler}的json适配器，读取时从对象池中复用对象
 */
public class WaiterGsonTypeAdapter extends TypeAdapter<WaiterHandler> {


    public WaiterGsonTypeAdapter() {
    }

    @Override
    public void write(JsonWriter out, WaiterHandler value) throws IOException {
        out.beginObject();
        out.name("className").value(value.getClassName());
        out.name("methodName").value(value.getMethodName());
        out.name("methodAlias").value(value.getMethodAlias());
        out.name("type").value(value.getType());
        out.endObject();
        // Released after writing, so the handler cannot be used afterwards.
        value.release();

    }

    @Override
    public WaiterHandler read(JsonReader in) throws IOException {
        // Falls back to a new WaiterHandler when the pool returns null.
        WaiterHandler waiterHandler = ObjectPoolManager.getInstance().acquire(WaiterHandler.class);
        if (waiterHandler==null) {
            waiterHandler = new WaiterHandler();
        }
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            switch (name) {
                case "type":
                    waiterHandler.setType(in.nextInt());
                    break;
                case "className":
                    waiterHandler.setClassName(in.nextString());
                    break;
                case "methodAlias":
                    waiterHandler.setMethodAlias(in.nextString());
                    break;
                case "methodName":
                    waiterHandler.setMethodName(in.nextString());
                    break;
                default:
                    break;
            }
        }
        in.endObject();
        return waiterHandler;
    }


}
