/*
 * Converts JsonTransData to and from a flat JSON object with six fields: module, funName,
 * transType, type, actionType and callBackHashCode. Writing emits the fields in that order and
 * then releases the source object back to its pool, so the caller must not use it afterwards.
 * Reading fills a pooled instance field by field, in whatever order the keys arrive.
 */
package com.transsion.aiservice.oxygenbus.core.gsonAdapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.transsion.aiservice.common.ObjectPoolManager;
import com.transsion.aiservice.oxygenbus.core.trans.JsonTransData;

import java.io.IOException;

public class JsonTransDataGsonAdapter extends TypeAdapter<JsonTransData> {

    @Override
    public void write(JsonWriter jsonWriter, JsonTransData jsonTransData) throws IOException {
        jsonWriter.beginObject();
        // The key names written here, e.g.
        // {"module":…,"funName":…,"transType":…,"type":…,"actionType":…,"callBackHashCode":…},
        // must match the names that read switches on.
        jsonWriter.name("module").value(jsonTransData.getServiceName());
        jsonWriter.name("funName").value(jsonTransData.getFunctionName());
        jsonWriter.name("transType").value(jsonTransData.getTransType());
        jsonWriter.name("type").value(jsonTransData.getServiceType());
        jsonWriter.name("actionType").value(jsonTransData.getActionType());
        jsonWriter.name("callBackHashCode").value(jsonTransData.getCallbackHashCode());
        jsonWriter.endObject();
        jsonTransData.release();
    }

    @Override
    public JsonTransData read(JsonReader jsonReader) throws IOException {
        // A pooled instance is reused when one is available, and a new one is created when the
        // pool returns null.
        JsonTransData jsonTransData = ObjectPoolManager.getInstance().acquire(JsonTransData.class);
        if (jsonTransData == null) {
            jsonTransData = new JsonTransData();
        }
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            // The four integer keys are read with nextInt and module and funName with nextString.
            // A field absent from the JSON keeps whatever value the instance already had.
            switch (jsonReader.nextName()) {
                case "actionType": {
                    jsonTransData.setActionType(jsonReader.nextInt());
                    break;
                }
                case "callBackHashCode": {
                    jsonTransData.setCallbackHashCode(jsonReader.nextInt());
                    break;
                }
                case "transType": {
                    jsonTransData.setTransType(jsonReader.nextInt());
                    break;
                }
                case "type": {
                    jsonTransData.setServiceType(jsonReader.nextInt());
                    break;
                }
                case "module": {
                    jsonTransData.setModule(jsonReader.nextString());
                    break;
                }
                case "funName": {
                    jsonTransData.setFunName(jsonReader.nextString());
                    break;
                }
            }
        }
        jsonReader.endObject();
        return jsonTransData;
    }
}
