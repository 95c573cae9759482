/*
 * Pooled Parcelable wrapper around an OxyGenMap of key/value data, with one reserved key carrying
 * a ParcelablePackage. obtain() takes an instance from the pool and resets its map and flags.
 * writeToParcel writes only the map and records that it has been serialized. CREATOR rebuilds a
 * builder by obtaining a pooled one and replacing its map with the one read back, and release()
 * releases the map and returns the builder to the pool.
 */
package com.transsion.aiservice.oxygenbus.build;

import android.os.Parcel;
import android.os.Parcelable;

import com.transsion.aiservice.common.ObjectPoolManager;
import com.transsion.aiservice.oxygenbus.BaseRecyclerObjImpl;

public class ParcelableBuilder extends BaseRecyclerObjImpl implements Parcelable {

  public final static String TYPE_DATA_PARCELABLE_BUILDER = "type_data_parcelable_builder";
  public boolean haveRelease = false;
  private boolean haveSerialized = false;
  /**
   * Created with the instance and kept across pool cycles; obtain() resets it, while setData
   * replaces it outright.
   */
  private OxyGenMap oxyGenMap = OxyGenMap.create();

  public static ParcelableBuilder obtain() {
    ParcelableBuilder parcelableBuilder = ObjectPoolManager.getInstance().acquire(ParcelableBuilder.class);
    parcelableBuilder.oxyGenMap.reset();
    parcelableBuilder.haveSerialized = false;
    parcelableBuilder.haveRelease = false;
    return parcelableBuilder;
  }

  public ParcelableBuilder put(String key, Object value) {
    oxyGenMap.put(key, value);
    return this;
  }

  public OxyGenMap getOxyGenMap() {
    return oxyGenMap;
  }

  public void setParcelablePackage(ParcelablePackage parcelablePackage) {
    put(TYPE_DATA_PARCELABLE_BUILDER, parcelablePackage);
  }

  public ParcelablePackage getParcelablePackage() {

    // A missing key and a value of another Parcelable type both give null.
    Parcelable parcelable = oxyGenMap.getParcelable(TYPE_DATA_PARCELABLE_BUILDER);
    if (parcelable instanceof ParcelablePackage) {

      return (ParcelablePackage) parcelable;
    }

    return null;
  }

  public ParcelableBuilder() {
    this.haveSerialized = false;
  }

  public boolean isHaveSerialized() {
    return haveSerialized;
  }


  protected ParcelableBuilder setData(Parcel in) {

    // The map that obtain() reset is discarded for the one read from the parcel.
    oxyGenMap = in.readParcelable(OxyGenMap.class.getClassLoader());
    return this;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(oxyGenMap, flags);
    // Set after writing, so isHaveSerialized reports true once this builder has gone into any
    // parcel.
    haveSerialized = true;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<ParcelableBuilder> CREATOR = new Creator<ParcelableBuilder>() {
    @Override
    public ParcelableBuilder createFromParcel(Parcel in) {
      ParcelableBuilder parcelableBuilder = ParcelableBuilder.obtain();
      parcelableBuilder.setData(in);
      return parcelableBuilder;
    }

    @Override
    public ParcelableBuilder[] newArray(int size) {
      return new ParcelableBuilder[size];
    }
  };

  @Override
  public boolean isRelease() {
    return haveRelease;
  }

  @Override
  public void release() {
    // Releases the inner map and marks this released before it goes back to the pool, where
    // obtain() clears the flag again.
    if(oxyGenMap!=null){
      oxyGenMap.release();
    }
    haveRelease = true;
    super.release();
  }

  @Override
  public String toString() {
    return "ParcelableBuilder{" +
            "haveRelease=" + haveRelease +
            ", haveSerialized=" + haveSerialized +
            ", oxyGenMap=" + oxyGenMap +
            '}';
  }
}
