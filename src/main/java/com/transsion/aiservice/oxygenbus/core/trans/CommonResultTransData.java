/*
 * Carries a callback's result between processes as a Parcelable: a binder, a JSON string, a result
 * type and the callback's hash code, plus an action type and a register target. Instances are
 * pooled: get() and CREATOR both acquire an object from ObjectPoolManager, and release() clears
 * every field before handing it back. setParcel and writeToParcel must list the fields in the same
 * order, because a Parcel is read back strictly in the order it was written. The parcelable
 * payload and the client package name stay in this process and are never written to the parcel.
 */
package com.transsion.aiservice.oxygenbus.core.trans;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.transsion.aiservice.common.ObjectPoolManager;
import com.transsion.aiservice.common.RecyclerObj;
import com.transsion.aiservice.oxygenbus.core.ann.TransType;

/**
 * 通过service去执行回调传递的数据
 */
public class CommonResultTransData extends BaseTransData implements Parcelable, RecyclerObj {
    /**
     * Kept only locally; writeToParcel skips it, so it never crosses the process boundary.
     */
    private Parcelable mParcelableData;
    private IBinder mBinder;
    private String mJsonResult;
    private int mResultType;
    /**
     * Zero means no callback; isCallBackRequest needs this to be non-zero.
     */
    private int mCallBackHashCode = 0;
    private int mActionType = 103; // 默认动作类型
    private String mRegisterTarget;
    private String mClientPackageName;
    /**
     * Switched on by setCallbackHashCode and carried in the parcel as the int 1 or 0.
     */
    private boolean mIsCallBackRequest;

    /**
     * Takes an instance from the pool instead of allocating one; release() hands it back.
     */
    public static CommonResultTransData get() {
        return ObjectPoolManager.getInstance().acquire(CommonResultTransData.class);
    }

    public CommonResultTransData() {}

    public boolean haveBinder() {
        return mBinder != null;
    }

    protected CommonResultTransData(Parcel in) {
        // Fills the fields straight from the parcel, without going through the pool.
        setParcel(in);
    }

    public String getClientPackageName() {
        return mClientPackageName;
    }

    public void setClientPackageName(String clientPackageName) {
        mClientPackageName = clientPackageName;
    }

    public <T> T getData(Class<T> tClass) {
        return null;
    }

    protected CommonResultTransData setParcel(Parcel in) {
        // Reads the same seven values in the same order writeToParcel writes them; it returns this
        // so CREATOR can hand back the filled pooled object in one expression.
        mActionType = in.readInt();
        mBinder = in.readStrongBinder();
        mJsonResult = in.readString();
        mResultType = in.readInt();
        mCallBackHashCode = in.readInt();
        mRegisterTarget = in.readString();
        // Any non-zero int reads as true, matching the 1 or 0 written below.
        mIsCallBackRequest = in.readInt() != 0;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mActionType);
        // A strong binder can be null; readStrongBinder then gives null back on the other side.
        dest.writeStrongBinder(mBinder);
        dest.writeString(mJsonResult);
        dest.writeInt(mResultType);
        dest.writeInt(mCallBackHashCode);
        dest.writeString(mRegisterTarget);
        dest.writeInt(mIsCallBackRequest ? 1 : 0);
    }

    public String getRegisterTarget() {
        return mRegisterTarget;
    }

    public void setRegisterTarget(String registerTarget) {
        mRegisterTarget = registerTarget;
    }

    public Parcelable getParcelableData() {
        return mParcelableData;
    }

    public void setParcelableData(Parcelable parcelableData) {
        mParcelableData = parcelableData;
    }

    @Override
    public int getCallbackHashCode() {
        return mCallBackHashCode;
    }

    public IBinder getBinder() {
        return mBinder;
    }

    public void setBinder(IBinder binder) {
        mBinder = binder;
    }

    public String getJsonResult() {
        return mJsonResult;
    }

    public void setJsonResult(String jsonResult) {
        mJsonResult = jsonResult;
    }

    public int getResultType() {
        return mResultType;
    }

    public void setResultType(@TransType int resultType) {
        this.mResultType = resultType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CommonResultTransData> CREATOR = new Creator<CommonResultTransData>() {
        @Override
        public CommonResultTransData createFromParcel(Parcel in) {
            // Takes a pooled instance rather than calling the Parcel constructor, so unmarshalled
            // objects can later be recycled through release().
            CommonResultTransData commonResultTransData = ObjectPoolManager.getInstance().acquire(CommonResultTransData.class);
            return commonResultTransData.setParcel(in);
        }

        @Override
        public CommonResultTransData[] newArray(int size) {
            return new CommonResultTransData[size];
        }
    };

    @Override
    public boolean isRelease() {
        // True only when all three payloads are null; the package name, register target and hash
        // code are not checked.
        return mParcelableData == null && mBinder == null && mJsonResult == null;
    }

    @Override
    public void release() {
        // Every field goes back to its default, the action type to 103, so a reused instance keeps
        // nothing of its last use.
        mParcelableData = null;
        mBinder = null;
        mJsonResult = null;
        mClientPackageName = null;
        mRegisterTarget = null;
        mResultType = 0;
        mCallBackHashCode = 0;
        mIsCallBackRequest = false;
        mActionType = 103;
        ObjectPoolManager.getInstance().release(this);
    }

    @Override
    public int getServiceType() {
        return 0;
    }

    @Override
    public int getTransType() {
        return 0;
    }

    @Override
    public String getServiceName() {
        return null;
    }

    @Override
    public String getFunctionName() {
        return null;
    }

    @Override
    public void setCallbackHashCode(int callbackHashCode) {
        mCallBackHashCode = callbackHashCode;
        // This marks a callback request even when the hash is 0, but isCallBackRequest still
        // returns false then, because it also checks the hash.
        mIsCallBackRequest = true;
    }

    public void setCallBackRequest(boolean callBackRequest) {
        mIsCallBackRequest = callBackRequest;
    }

    @Override
    public boolean isCallBackRequest() {
        // Both conditions must hold: for example, a hash of 42 with the flag set gives true, and a
        // later setCallBackRequest(false) on the same object gives false.
        return mCallBackHashCode != 0 && mIsCallBackRequest;
    }

    @Override
    public int getActionType() {
        return mActionType;
    }

    @Override
    public void setActionType(int actionType) {
        this.mActionType = actionType;
    }
}
