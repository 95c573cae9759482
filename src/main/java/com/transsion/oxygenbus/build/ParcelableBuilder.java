/*
 * Builds a Parcelable payload from a typed list of values that are written to a Parcel in the
 * order they were added, and wraps incoming parcels for later reading. Instances come from
 * ObjectPoolManager; getRawData turns the added values into a parcel once and rewinds it, while
 * createFromParcel only keeps the received parcel. release empties the values and recycles only a
 * parcel this class obtained itself.
 */
package com.transsion.oxygenbus.build;

import android.os.Parcel;
import android.os.Parcelable;

import com.transsion.common.ObjectPoolManager;
import com.transsion.common.RecyclerObj;

import java.util.ArrayList;
import java.util.List;

public class ParcelableBuilder implements Parcelable, RecyclerObj {

    private static final int DATA_TYPE_INT = 1;
    private static final int DATA_TYPE_LONG = 2;
    private static final int DATA_TYPE_STRING = 3;
    private static final int DATA_TYPE_DOUBLE = 4;
    private static final int DATA_TYPE_BYTE_ARRAY = 5;
    private static final int DATA_TYPE_PARCELABLE = 6;
    private static final int DATA_TYPE_PARCELABLE_ARRAY = 7;
    /**
     * Insertion order is the wire order: a reader must take the same types in the same sequence,
     * e.g. putInt(7).putString("x") is read back as readInt then readString.
     */
    private final List<DataBean> mData = new ArrayList<>();
    private Parcel mRawData;
    /**
     * Only a parcel that getRawData obtained is recycled; one from createFromParcel belongs to its
     * sender.
     */
    private boolean mOwnsRawData;

    public static ParcelableBuilder obtain() {
        return ObjectPoolManager.getInstance().acquire(ParcelableBuilder.class);
    }

    public ParcelableBuilder putInt(int data) {
        mData.add(new DataBean(DATA_TYPE_INT, data));
        return this;
    }

    public ParcelableBuilder putString(String data) {
        mData.add(new DataBean(DATA_TYPE_STRING, data));
        return this;
    }

    public ParcelableBuilder putInt(double data) {
        mData.add(new DataBean(DATA_TYPE_DOUBLE, data));
        return this;
    }

    public ParcelableBuilder putLong(long data) {
        mData.add(new DataBean(DATA_TYPE_LONG, data));
        return this;
    }

    public ParcelableBuilder putByteArray(byte[] data) {
        mData.add(new DataBean(DATA_TYPE_BYTE_ARRAY, data));
        return this;
    }

    public ParcelableBuilder putParcelable(Parcelable data) {
        mData.add(new DataBean(DATA_TYPE_PARCELABLE, data));
        return this;
    }

    @Deprecated
    public ParcelableBuilder putParcelableList(List<? extends Parcelable> data) {
        mData.add(new DataBean(DATA_TYPE_PARCELABLE_ARRAY, data));
        return this;
    }

    public void setParcel(Parcel source) {
        mRawData = source;
    }

    /**
     * The first call obtains a parcel, writes every added value into it (which also clears the
     * value list) and marks it owned; later calls return that same parcel without rewriting. Each
     * call rewinds to position 0 so reading starts at the first value.
     */
    public Parcel getRawData() {
        if (mRawData == null) {
            Parcel parcel = Parcel.obtain();
            writeToParcel(parcel, PARCELABLE_WRITE_RETURN_VALUE);
            setParcel(parcel);
            mOwnsRawData = true;
        }
        mRawData.setDataPosition(0);
        return mRawData;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A builder holding only a received parcel has no values, so it writes nothing here and
        // keeps its parcel.
        if (mData.isEmpty()) {
            return;
        }
        for (DataBean bean : mData) {
            insertInParcel(bean, dest, flags);
        }
        // Clearing after the write means the values are written once; a second writeToParcel on
        // the same instance emits nothing.
        release();
    }

    /**
     * Each cast unboxes the Object stored under its type tag; a DATA_TYPE_PARCELABLE_ARRAY value
     * that is not a List, and any unknown tag, writes nothing.
     */
    private void insertInParcel(DataBean bean, Parcel dest, int flags) {
        switch (bean.type) {
            case DATA_TYPE_INT:
                dest.writeInt((int) bean.mData);
                break;
            case DATA_TYPE_LONG:
                dest.writeLong((long) bean.mData);
                break;
            case DATA_TYPE_STRING:
                dest.writeString((String) bean.mData);
                break;
            case DATA_TYPE_DOUBLE:
                dest.writeDouble((double) bean.mData);
                break;
            case DATA_TYPE_BYTE_ARRAY:
                dest.writeByteArray((byte[]) bean.mData);
                break;
            case DATA_TYPE_PARCELABLE:
                dest.writeParcelable((Parcelable) bean.mData, flags);
                break;
            case DATA_TYPE_PARCELABLE_ARRAY:
                if (bean.mData instanceof List) {
                    dest.writeTypedList((List<Parcelable>) bean.mData);
                }
                break;
        }
    }

    public static final Parcelable.Creator<ParcelableBuilder> CREATOR = new Creator<ParcelableBuilder>() {
        @Override
        public ParcelableBuilder createFromParcel(Parcel source) {
            ParcelableBuilder build = ObjectPoolManager.getInstance().acquire(ParcelableBuilder.class);
            build.setParcel(source);
            return build;
        }

        @Override
        public ParcelableBuilder[] newArray(int size) {
            return new ParcelableBuilder[size];
        }
    };

    @Override
    public boolean isRelease() {
        return mRawData == null && mData.isEmpty();
    }

    /**
     * Only an owned parcel is recycled; the raw-data reference and ownership flag are reset either
     * way, so isRelease becomes true.
     */
    @Override
    public void release() {
        mData.clear();
        if (mRawData != null && mOwnsRawData) {
            mRawData.recycle();
        }
        mRawData = null;
        mOwnsRawData = false;
    }

    static class DataBean {
        private final int type;
        private final Object mData;

        public DataBean(int type, Object mData) {
            this.type = type;
            this.mData = mData;
        }
    }
}
