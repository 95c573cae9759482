/*
 * Tests how values are packed for the bus. They cover the JSON and Parcel builders, the pooled
 * builders and transfer objects and what a release wipes, and ResultDataManager turning lists,
 * maps and single values into request and result objects. They also cover Gson round trips of the
 * transfer types. Parcel-based tests read the raw parcel from the start in the order it was
 * written, so each run of reads mirrors the builder's call chain.
 */
package com.transsion.oxygenbus;

import static com.transsion.oxygenbus.BusTestSupport.BINDER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import android.util.ArrayMap;

import com.transsion.aiservice.oxygenbus.build.ParcelablePackage;
import com.transsion.oxygenbus.build.JsonBuilder;
import com.transsion.oxygenbus.build.ParcelableBuilder;
import com.transsion.oxygenbus.core.GsonTask;
import com.transsion.oxygenbus.core.ResultDataManager;
import com.transsion.oxygenbus.core.channel.local.WaiterHandler;
import com.transsion.oxygenbus.core.router.RouterResult;
import com.transsion.oxygenbus.core.trans.CommonResultTransData;
import com.transsion.oxygenbus.core.trans.CommonTransData;
import com.transsion.oxygenbus.core.trans.JsonTransData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataPackingTest {

    /**
     * Bundle with one string under "k", used as a parcelable whose content can be checked after a
     * trip.
     */
    private static Bundle bundle(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("k", value);
        return bundle;
    }

    @Test
    public void jsonBuilderGivesItsJsonAndGoesBackToThePool() {
        JsonBuilder builder = JsonBuilder.create().add("a", "1").add("a", "2");
        // A repeated key keeps the last value: add("a","1") then add("a","2") gives
        // {"mParams":{"a":"2"}}.
        assertEquals("{\"mParams\":{\"a\":\"2\"}}", builder.toJson());
        // toJson returns the builder to its pool, so the next create hands out the same instance.
        assertTrue(builder.isRelease());
        assertSame(builder, JsonBuilder.create());
    }

    @Test
    public void parcelableBuilderValuesReadBackInOrder() {
        // putInt(1.5) takes a double, and the matching read is readDouble, so this overload writes
        // a double.
        Parcel raw = ParcelableBuilder.obtain().putInt(1).putString("s").putLong(2L).putInt(1.5)
                .putByteArray(new byte[]{3}).putParcelable(bundle("v")).getRawData();
        assertEquals(1, raw.readInt());
        assertEquals("s", raw.readString());
        assertEquals(2L, raw.readLong());
        assertEquals(1.5, raw.readDouble(), 0);
        assertArrayEquals(new byte[]{3}, raw.createByteArray());
        assertEquals("v", raw.<Bundle>readParcelable(Bundle.class.getClassLoader()).getString("k"));
    }

    @Test
    public void packagesRecycleOnlyTheParcelsTheyMade() {
        ParcelableBuilder builder = ParcelableBuilder.obtain().putInt(1);
        builder.getRawData();
        builder.release();
        // After release, puts go into a new parcel, so reading from the start gives 3 and not the
        // earlier 1.
        assertEquals("a released builder starts a new parcel", 3, builder.putInt(3).getRawData().readInt());

        ParcelablePackage.obtain().putInt(1).getRawData();
        assertEquals("a new package does not get the last one's parcel", 2,
                ParcelablePackage.obtain().putInt(2).getRawData().readInt());

        // A parcel made outside the builders, so releasing builders created from it must leave its
        // data intact.
        Parcel incoming = Parcel.obtain();
        incoming.writeInt(7);
        ParcelableBuilder.CREATOR.createFromParcel(incoming).release();
        ParcelablePackage.CREATOR.createFromParcel(incoming).release();
        // Rewinding and still reading 7 shows both releases left the sender's parcel alone.
        incoming.setDataPosition(0);
        assertEquals("the sender's parcel is not recycled", 7, incoming.readInt());
    }

    @Test
    public void releasedPoolObjectsKeepNothingOfTheirLastUse() {
        OxyGenBus.Builder builder = OxyGenBus.Builder.create().setServiceType(2).setTimeOut(9);
        // build returns data holding service type 2 and resets the builder, whose service type and
        // timeout read back as 0.
        assertEquals(2, builder.setServiceName("m").setFunName("f").build().getServiceType());
        assertEquals(0, builder.getServiceType());
        assertEquals(0, builder.getTimeOut());

        CommonTransData data = CommonTransData.get();
        data.setClientPackageName("com.example.last");
        data.release();
        // release clears the fields, so a reused instance does not carry the last user's package
        // name.
        assertNull(data.getClientPackageName());

        CommonResultTransData result = CommonResultTransData.get();
        result.setRegisterTarget("m_f");
        result.setResultType(2);
        result.release();
        assertNull(result.getRegisterTarget());
        assertEquals(0, result.getResultType());
    }

    @Test
    public void listsAndMapsThroughResultDataManager() {
        ParcelableBuilder list = ParcelableBuilder.obtain().putParcelableList(List.of(bundle("a"), bundle("b")));
        // parcelable2List reads the list written by putParcelableList, and index 1 holds the
        // second bundle, "b".
        List<Bundle> bundles = ResultDataManager.parcelable2List(Bundle.CREATOR, list);
        assertEquals("b", bundles.get(1).getString("k"));

        ArrayMap<String, Bundle> map = new ArrayMap<>();
        map.put("x", bundle("c"));
        Parcel parcel = Parcel.obtain();
        // writeTypedArrayMap with flags 0 gives the layout that parcelable2Map reads from a
        // builder created over this parcel.
        parcel.writeTypedArrayMap(map, 0);
        Map<String, Bundle> read = ResultDataManager.parcelable2Map(Bundle.CREATOR,
                ParcelableBuilder.CREATOR.createFromParcel(parcel));
        assertEquals("c", read.get("x").getString("k"));

        // Input that is not a builder, or a null creator, gives null rather than an empty
        // collection.
        assertNull(ResultDataManager.parcelable2List(Bundle.CREATOR, bundle("not a builder")));
        assertNull(ResultDataManager.parcelable2Map(null, ParcelableBuilder.obtain().putInt(0)));
    }

    @Test
    public void parcelablePackageReadsBackInOrderWithItsMapLayout() {
        Map<String, Bundle> map = Map.of("m", bundle("w"));
        // putFloat(2.5) is read back with readDouble, so it stores a double.
        Parcel raw = ParcelablePackage.obtain().putInt(1).putFloat(2.5).putString("s")
                .putParcelableMap(map).putParcelableList(List.of(bundle("l"))).build().getRawData();
        assertEquals(1, raw.readInt());
        assertEquals(2.5, raw.readDouble(), 0);
        assertEquals("s", raw.readString());
        // The map layout is a count, then a key string and a parcelable for each entry: here 1,
        // "m", then the bundle holding "w".
        assertEquals(1, raw.readInt());
        assertEquals("m", raw.readString());
        assertEquals("w", raw.<Bundle>readParcelable(Bundle.class.getClassLoader()).getString("k"));
        assertEquals("l", raw.createTypedArrayList(Bundle.CREATOR).get(0).getString("k"));
    }

    @Test
    public void resultDataForEachKindOfValue() {
        CommonResultTransData existing = CommonResultTransData.get();
        assertSame(existing, ResultDataManager.getResultData(existing));
        // Result types seen here are 2 for a string, 1 for a parcelable and 3 for a binder, while
        // null gives action type 110 with the text "get null".
        CommonResultTransData none = ResultDataManager.getResultData(null);
        assertEquals(110, none.getActionType());
        assertEquals("get null", none.getJsonResult());
        CommonResultTransData json = ResultDataManager.getResultData("j");
        assertEquals(2, json.getResultType());
        assertEquals("j", json.getJsonResult());
        CommonResultTransData parcelable = ResultDataManager.getResultData(bundle("p"));
        assertEquals(1, parcelable.getResultType());
        assertEquals("p", ((Bundle) parcelable.getParcelableData()).getString("k"));
        CommonResultTransData binder = ResultDataManager.getResultData(BINDER);
        assertEquals(3, binder.getResultType());
        assertSame(BINDER, binder.getBinder());
        assertTrue("other values carry no payload", ResultDataManager.getResultData(5).isRelease());
    }

    @Test
    public void commonTransDataAndJsonStringForEachKindOfValue() {
        assertNull(ResultDataManager.toCommonTransData(null));
        CommonTransData existing = CommonTransData.get();
        assertSame(existing, ResultDataManager.toCommonTransData(existing));
        // A plain string becomes the request's param with transport type 1.
        CommonTransData param = ResultDataManager.toCommonTransData("p");
        assertEquals("p", param.getParam());
        assertEquals(1, param.getTransType());
        assertEquals("q", ((Bundle) ResultDataManager.toCommonTransData(bundle("q")).getParcelableData()).getString("k"));
        assertSame(BINDER, ResultDataManager.toCommonTransData(BINDER).getBinder());

        assertNull(ResultDataManager.toJsonString(null));
        assertEquals("s", ResultDataManager.toJsonString("s"));
        assertEquals("{\"mParams\":{\"a\":\"1\"}}", ResultDataManager.toJsonString(JsonBuilder.create().add("a", "1")));
        // Other objects are written as JSON of their contents, so Map.of("a", 1) gives {"a":1},
        // unlike the JsonBuilder's own mParams shape.
        assertEquals("{\"a\":1}", ResultDataManager.toJsonString(Map.of("a", 1)));
    }

    @Test
    public void gsonAdaptersWriteAndReadBack() {
        // Each transfer type goes out through its own toJson and back through the shared Gson, and
        // the fields joined with "/" must match what went in.
        WaiterHandler waiter = GsonTask.getGson().fromJson(
                GsonTask.toJson(WaiterHandler.get("cls", "method", "alias", 1)), WaiterHandler.class);
        assertEquals("cls/method/alias/1", waiter.getClassName() + "/" + waiter.getMethodName() + "/"
                + waiter.getMethodAlias() + "/" + waiter.getType());

        JsonTransData data = JsonTransData.get().setServiceType(2);
        // setData's arguments land in module, function, param, transport type and action type,
        // giving "m/f/3/2/105/9" together with service type 2 and callback hash 9.
        data.setData("m", "f", "p", 3, 105);
        data.setCallBackHashCode(9);
        JsonTransData read = GsonTask.getGson().fromJson(data.toJson(), JsonTransData.class);
        assertEquals("m/f/3/2/105/9", read.getModule() + "/" + read.getFunName() + "/" + read.getTransType() + "/"
                + read.getServiceType() + "/" + read.getActionType() + "/" + read.getCallBackHashCode());

        RouterResult router = GsonTask.getGson().fromJson(new RouterResult("go", "x").toJson(), RouterResult.class);
        assertEquals("go/x", router.getAction() + "/" + router.getParam());
    }
}
