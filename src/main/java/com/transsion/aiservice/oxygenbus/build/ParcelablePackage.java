/*
 * Carries an ordered list of int, long, double, string, byte array and Parcelable values across
 * processes. Each put appends a typed entry. writeToParcel or getRawData writes the entries in
 * that order with no type markers, so a reader must read the same types in the same order. On the
 * receiving side, CREATOR keeps the incoming Parcel itself and getRawData hands it back for
 * reading. Instances come from and return to ObjectPoolManager, and release() clears both the
 * entries and the held parcel.
 */
package com.transsion.aiservice.oxygenbus.build;

import android.os.Parcel;
import android.os.Parcelable;

import com.transsion.common.ObjectPoolManager;
import com.transsion.common.RecyclerObj;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 用于多进程时的数据通讯
 * 可存储int  long double String 以及parcelable对象以及最简单的map对象
 */

public class ParcelablePackage implements Parcelable, RecyclerObj {

  public static final int INT_TAG = 100;
  private static final int DATA_TYPE_INT = 1;
  private static final int DATA_TYPE_LONG = 2;
  private static final int DATA_TYPE_STRING = 3;
  private static final int DATA_TYPE_DOUBLE = 4;
  private static final int DATA_TYPE_FLOAT = 5;
  private static final int DATA_TYPE_BYTE_ARRAY = 6;
  private static final int DATA_TYPE_PARCELABLE = 7;
  private static final int DATA_TYPE_PARCELABLE_LIST = 8;
  private static final int DATA_TYPE_PARCELABLE_MAP = 9;

  private final List<DataBean> mData = new ArrayList<>();
  /**
   * The parcel that values are read from: either the sender's parcel set by CREATOR or one that
   * getRawData built.
   */
  private Parcel mRawData;
  /**
   * Only a parcel that getRawData obtained is recycled; one from createFromParcel belongs to its
   * sender.
   */
  private boolean mOwnsRawData;

  public static ParcelablePackage obtain() {
    return ObjectPoolManager.getInstance().acquire(ParcelablePackage.class);
  }

  public ParcelablePackage() {

  }

  public ParcelablePackage build() {
    return this;
  }


  public ParcelablePackage putInt(int val) {
    mData.add(new DataBean(DATA_TYPE_INT, val));
    return this;
  }

  public ParcelablePackage putString(String val) {
    mData.add(new DataBean(DATA_TYPE_STRING, val));
    return this;
  }

  public ParcelablePackage putFloat(double val) {
    // The value is tagged as a double, so insertInParcel writes it with writeDouble.
    mData.add(new DataBean(DATA_TYPE_DOUBLE, val));
    return this;
  }

  public ParcelablePackage putLong(long val) {
    mData.add(new DataBean(DATA_TYPE_LONG, val));
    return this;
  }

  public ParcelablePackage putByteArray(byte[] val) {
    mData.add(new DataBean(DATA_TYPE_BYTE_ARRAY, val));
    return this;
  }

  public ParcelablePackage putParcelable(Parcelable val) {
    mData.add(new DataBean(DATA_TYPE_PARCELABLE, val));
    return this;
  }

  @Deprecated
  public ParcelablePackage putParcelableList(List<? extends Parcelable> list) {
    mData.add(new DataBean(DATA_TYPE_PARCELABLE_LIST, list));
    return this;
  }

  @Deprecated
  public ParcelablePackage putParcelableMap(Map<String, ? extends Parcelable> map) {
    mData.add(new DataBean(DATA_TYPE_PARCELABLE_MAP, map));
    return this;
  }

  private void setParcel(Parcel in) {
    this.mRawData = in;
    // Rewinds to the start so that reads begin at the parcel's first byte.
    mRawData.setDataPosition(0);
  }

  /**
   * The first call serializes into a new Parcel; later calls return that same Parcel at whatever
   * position earlier readers left it.
   */
  public Parcel getRawData() {
    if (mRawData == null) {
      Parcel in = Parcel.obtain();
      // Written here and not through writeToParcel, whose release would put this package back in
      // the pool while it still holds the parcel.
      for (DataBean dataBean : mData) {
        // PARCELABLE_WRITE_RETURN_VALUE is passed on to the writeToParcel of any nested
        // Parcelable.
        insertInParcel(dataBean, in, PARCELABLE_WRITE_RETURN_VALUE);
      }
      // Entries are dropped once written, so from here on the package holds only the parcel.
      mData.clear();
      setParcel(in);
      mOwnsRawData = true;
    }
    return mRawData;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {

    // An empty package writes nothing and, unlike the non-empty path, is not released.
    if (mData.isEmpty()) {
      return;
    }

    for (DataBean dataBean : mData) {
      insertInParcel(dataBean, dest, flags);
    }
    // Writing sends this instance back to the pool with its entries cleared, so a later write
    // finds no entries and writes nothing.
    release();

  }

  private void insertInParcel(DataBean dataBean, Parcel dest, int flags) {

    switch (dataBean.type) {
      case DATA_TYPE_INT:
        // The casts unbox the stored wrapper, so each entry must hold the boxed type its tag
        // names, or a ClassCastException follows.
        dest.writeInt((int) dataBean.mData);
        break;
      case DATA_TYPE_LONG:
        dest.writeLong((long) dataBean.mData);
        break;
      case DATA_TYPE_STRING:
        dest.writeString((String) dataBean.mData);
        break;
      case DATA_TYPE_DOUBLE:
        dest.writeDouble((double) dataBean.mData);
        break;
      case DATA_TYPE_FLOAT:
        dest.writeFloat((float) dataBean.mData);
        break;
      case DATA_TYPE_BYTE_ARRAY:
        dest.writeByteArray((byte[]) dataBean.mData);
        break;
      case DATA_TYPE_PARCELABLE:
        dest.writeParcelable((Parcelable) dataBean.mData, flags);
        break;
      case DATA_TYPE_PARCELABLE_LIST:
        if (dataBean.mData instanceof List) {
          // writeTypedList writes the element count followed by each element; a value that is not
          // a List writes nothing.
          dest.writeTypedList((List) dataBean.mData);
        }
        break;

      case DATA_TYPE_PARCELABLE_MAP:
        if (dataBean.mData instanceof Map) {
          int size = ((Map<String, ? extends Parcelable>) dataBean.mData).size();
          Iterator<? extends Map.Entry<String, ? extends Parcelable>> it = ((Map<String, ? extends Parcelable>) dataBean.mData).entrySet().iterator();
          // Layout is the entry count, then each key string followed by its value through
          // writeParcelable; for {"a": p} that is int 1, string "a", then p.
          dest.writeInt(size);
          while (it.hasNext()) {
            Map.Entry<String, ? extends Parcelable> item = it.next();
            dest.writeString(item.getKey());
            dest.writeParcelable(item.getValue(), flags);
          }
        }
        break;


    }

  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean isRelease() {
    // A package that holds unwritten entries or a parcel is still in use.
    return mRawData == null && mData.isEmpty();
  }

  @Override
  public void release() {
    this.mData.clear();
    // The held parcel is dropped, and recycled if it is this package's own, so a pooled instance
    // never keeps one.
    if (mRawData != null && mOwnsRawData) {
      mRawData.recycle();
    }
    mRawData = null;
    mOwnsRawData = false;

    ObjectPoolManager.getInstance().release(this);

  }

  public static final Creator<ParcelablePackage> CREATOR = new Creator<ParcelablePackage>() {
    @Override
    public ParcelablePackage createFromParcel(Parcel in) {
      // The incoming parcel is kept, not read, and mOwnsRawData stays false, so release() leaves
      // recycling it to its sender.
      ParcelablePackage parcelablePackage = ObjectPoolManager.getInstance().acquire(ParcelablePackage.class);
      parcelablePackage.setParcel(in);
      return parcelablePackage;
    }

    @Override
    public ParcelablePackage[] newArray(int size) {
      return new ParcelablePackage[size];
    }
  };

  public static class DataBean {
    private final int type;
    private final Object mData;

    public DataBean(int type, Object mData) {
      this.type = type;
      this.mData = mData;
    }
  }


}
