/*
 * Serializes JsonTransData as a flat JSON object of its module, function name and four int fields,
 * and reads it back into a pooled instance. The service type is stored under the key "type", so
 * {"module":"m","type":2} reads back with serviceType 2. Writing releases the value, and reading
 * takes an object from ObjectPoolManager or creates one.
 */
package com.transsion.oxygenbus.core.gsonAdapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.transsion.common.ObjectPoolManager;
import com.transsion.oxygenbus.core.trans.JsonTransData;

import java.io.IOException;

/**
 * {@link JsonTransData}的json适配器，读取时从对象池中复用对象
 */
public class JsonTransDataGsonAdapter extends TypeAdapter<JsonTransData> {


    public JsonTransDataGsonAdapter() {
    }


    @Override
    public void write(JsonWriter out, JsonTransData value) throws IOException {
        out.beginObject();
        out.name("module").value(value.getModule());
        out.name("funName").value(value.getFunName());
        out.name("transType").value(value.getTransType());
        // The JSON key "type" carries serviceType; read maps it back the same way.
        out.name("type").value(value.getServiceType());
        out.name("actionType").value(value.getActionType());
        out.name("callBackHashCode").value(value.getCallBackHashCode());
        out.endObject();
        // The value is released right after it is written, so it must not be reused afterwards.
        value.release();
    }

    @Override
    public JsonTransData read(JsonReader in) throws IOException {
        // May return null when the pool is empty.
        JsonTransData transData = ObjectPoolManager.getInstance().acquire(JsonTransData.class);
        if (transData==null) {
            transData = new JsonTransData();
        }
        in.beginObject();

        while (in.hasNext()) {
            String name = in.nextName();
            switch (name) {
                case "module":
                    transData.setModule(in.nextString());
                    break;
                case "funName":
                    transData.setFunName(in.nextString());
                    break;
                case "transType":
                    transData.setTransType(in.nextInt());
                    break;
                case "type":
                    // "type" fills serviceType, matching write.
                    transData.setServiceType(in.nextInt());
                    break;
                case "callBackHashCode":
                    transData.setCallBackHashCode(in.nextInt());
                    break;
                case "actionType":
                    transData.setActionType(in.nextInt());
                    break;
                default:
                    break;
            }
        }
        in.endObject();
        return transData;
    }


}
