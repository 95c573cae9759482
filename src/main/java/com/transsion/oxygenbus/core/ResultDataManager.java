/*
 * Converts between loose result objects and the bus's transfer types: JSON strings, pooled
 * CommonResultTransData and CommonTransData wrappers, and typed lists or maps read back from a
 * ParcelableBuilder's raw parcel.
 */
package com.transsion.oxygenbus.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.transsion.common.ObjectPoolManager;
import com.transsion.common.RecyclerObj;
import com.transsion.oxygenbus.build.ParcelableBuilder;
import com.transsion.oxygenbus.core.trans.CommonResultTransData;
import com.transsion.oxygenbus.core.trans.CommonTransData;

import java.util.List;
import java.util.Map;

public class ResultDataManager {

    /**
     * Checks run in order: null stays null, a String is returned as is, a RecyclerObj builds its
     * own JSON, and anything else goes through the calling thread's Gson.
     */
    public static String toJsonString(Object param) {
        if (param == null) {
            return null;
        }
        if (param instanceof String) {
            return (String) param;
        }

        if (param instanceof RecyclerObj) {
            return ((RecyclerObj) param).toJson();
        }
        return GsonTask.getGson().toJson(param);
    }

    /**
     * 用来分辨 返回结果，在不确定类型时候
     */
    public static CommonResultTransData getResultData(Object result) {
        if (result instanceof CommonResultTransData) {
            return (CommonResultTransData) result;
        }
        // Any input that is not already a CommonResultTransData gets a wrapper from the object
        // pool, including null, which becomes an ACTION_TYPE_ERR result with the text "get null".
        CommonResultTransData transData = ObjectPoolManager.getInstance().acquire(CommonResultTransData.class);
        if (result == null) {
            transData.setActionType(CommonConstant.ACTION_TYPE_ERR);
            transData.setJsonResult("get null");
            return transData;
        }

        if (result instanceof String) {
            transData.setResultType(CommonConstant.TYPE_JSON);
            transData.setJsonResult((String) result);
        } else if (result instanceof Parcelable) {
            transData.setResultType(CommonConstant.TYPE_PARCELABLE);
            transData.setParcelableData((Parcelable) result);
        } else if (result instanceof IBinder) {
            transData.setResultType(CommonConstant.TYPE_BINDER);
            transData.setBinder((IBinder) result);
        }
        // Any other type returns the wrapper with no result type or data set here.
        return transData;
    }

    public static <T extends Parcelable> List<T> parcelable2List(Parcelable.Creator<T> creator, Parcelable data) {
        Parcel parcel = null;
        // Only a ParcelableBuilder yields a parcel; getRawData rewinds it to the start, and on a
        // builder with added values it first writes and clears them. Any other input, or a null
        // creator, gives null.
        if (data instanceof ParcelableBuilder) {
            parcel = ((ParcelableBuilder) data).getRawData();
        }
        if (parcel != null && creator != null) {
            return parcel.createTypedArrayList(creator);
        }
        return null;
    }

    public static <T extends Parcelable> Map<String, T> parcelable2Map(Parcelable.Creator<T> creator, Parcelable data) {
        Parcel parcel = null;
        if (data instanceof ParcelableBuilder) {
            parcel = ((ParcelableBuilder) data).getRawData();
        }
        if (parcel != null && creator != null) {
            return parcel.createTypedArrayMap(creator);
        }
        return null;
    }

    public static CommonTransData toCommonTransData(Object result) {
        if (result == null) {
            return null;
        }
        if (result instanceof CommonTransData) {
            return (CommonTransData) result;
        }
        CommonTransData transData = ObjectPoolManager.getInstance().acquire(CommonTransData.class);
        // The wrapper's trans type is set to 1 for every converted input; as in getResultData,
        // types other than String, Parcelable and IBinder leave the payload unset.
        transData.setTransType(1);

        if (result instanceof String) {
            transData.setParam((String) result);
        } else if (result instanceof Parcelable) {
            transData.setParcelableData((Parcelable) result);
        } else if (result instanceof IBinder) {
            transData.setBinder((IBinder) result);
        }
        return transData;

    }
}
