/*
 * Result carrier sent back over Binder, either as a synchronous reply or through an asynchronous
 * callback. Instances come from ObjectPoolManager, both through get() and when CREATOR rebuilds
 * one from a Parcel. release() resets the fields and hands the instance back to the pool.
 * setParcel and writeToParcel must keep the same field order. parcelableData and clientPackageName
 * are never written, so they exist only in the process that set them. A callback result is marked
 * by a non-zero hash code together with the request flag.
 */
package com.transsion.oxygenbus.core.trans;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.transsion.common.ObjectPoolManager;
import com.transsion.common.RecyclerObj;
import com.transsion.oxygenbus.core.CommonConstant;

/**
 * 容器,IPC 模式下使用
 */
public class CommonResultTransData extends BaseTransData implements Parcelable, RecyclerObj {

    /**
     * 该类对象实例必须 RecyclerObj管理
     */
    public static CommonResultTransData get() {
        // Pair each get() with a release() so the instance returns to ObjectPoolManager with its
        // fields cleared.
        return ObjectPoolManager.getInstance().acquire(CommonResultTransData.class);
    }

    private Parcelable parcelableData;
    private IBinder binder;
    private String jsonResult;
    private int resultType;
    private int callBackHashCode = 0;
    private String registerTarget;
    /**
     * Set by setCallBackHashCode or setCallBackRequest, and read only through isCallBackRequest(),
     * which also demands a non-zero hash code.
     */
    private boolean isCallBackRequest;
    /**
     * release() sets this back to ACTION_TYPE_RESPONSE, so pooled instances start out like new
     * ones.
     */
    private int actionType = CommonConstant.ACTION_TYPE_RESPONSE;
    private String clientPackageName;// 客户端包名

    public boolean haveBinder(){
        // True once a Binder was set or read from a Parcel; release() clears it again.
        return binder != null;
    }
    
    public CommonResultTransData() {
    }

    protected CommonResultTransData(Parcel in) {
        // Filling fields through setParcel lets CREATOR reuse the same reader on pooled instances.
        setParcel(in);
    }

    public String getClientPackageName() {
        return clientPackageName;
    }

    public void setClientPackageName(String clientPackageName) {
        this.clientPackageName = clientPackageName;
    }

    protected CommonResultTransData setParcel(Parcel in) {
        // Reads in exactly the order writeToParcel writes: actionType, binder, jsonResult,
        // resultType, callBackHashCode, registerTarget, then the flag. Changing one side alone
        // shifts every later field.
        actionType = in.readInt();
        binder = in.readStrongBinder();
        jsonResult = in.readString();
        resultType = in.readInt();
        callBackHashCode = in.readInt();
        registerTarget = in.readString();
        // The boolean travels as an int, 1 or 0; any non-zero value reads as true.
        isCallBackRequest = in.readInt() != 0;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(actionType);
        dest.writeStrongBinder(binder);
        dest.writeString(jsonResult);
        dest.writeInt(resultType);
        dest.writeInt(callBackHashCode);
        dest.writeString(registerTarget);
        dest.writeInt(isCallBackRequest ? 1 : 0);
    }

    public String getRegisterTarget() {
        return registerTarget;
    }

    public void setRegisterTarget(String registerTarget) {
        this.registerTarget = registerTarget;
    }

    public Parcelable getParcelableData() {
        return parcelableData;
    }

    public void setParcelableData(Parcelable parcelableData) {
        this.parcelableData = parcelableData;
    }

    @Override
    public int getCallBackHashCode() {
        return callBackHashCode;
    }

    public IBinder getBinder() {
        return binder;
    }

    public void setBinder(IBinder binder) {
        this.binder = binder;
    }

    public String getJsonResult() {
        return jsonResult;
    }

    public void setJsonResult(String jsonResult) {
        this.jsonResult = jsonResult;
    }

    public int getResultType() {
        return resultType;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public static final Creator<CommonResultTransData> CREATOR = new Creator<CommonResultTransData>() {
        @Override
        public CommonResultTransData createFromParcel(Parcel in) {
            // The instance is taken from the pool, so whoever receives it owns it and must
            // release() it after use.
            CommonResultTransData commonResultTransData = ObjectPoolManager.getInstance().acquire(CommonResultTransData.class);
            return commonResultTransData.setParcel(in);
        }

        @Override
        public CommonResultTransData[] newArray(int size) {
            return new CommonResultTransData[size];
        }
    };


    @Override
    public int getTransType() {
        return 0;
    }

    @Override
    public boolean isRelease() {
        // Released means all three payload fields are null, so a result carrying only resultType
        // or a hash code also counts as released.
        return parcelableData == null && binder == null && jsonResult == null;
    }

    @Override
    public void release() {
        parcelableData = null;
        binder = null;
        jsonResult = null;
        clientPackageName = null;
        registerTarget = null;
        resultType = 0;
        callBackHashCode = 0;
        isCallBackRequest = false;
        actionType = CommonConstant.ACTION_TYPE_RESPONSE;
        // Fields are reset before the pool gets the instance, so the next acquire starts from
        // defaults.
        ObjectPoolManager.getInstance().release(this);
    }

    @Override
    public String getModule() {
        return null;
    }

    @Override
    public String getFunName() {
        return null;
    }

    @Override
    public int getServiceType() {
        return 0;
    }

    @Override
    public void setCallBackHashCode(int hashCode) {
        callBackHashCode = hashCode;
        // Setting any hash code also sets the flag. With 0, isCallBackRequest() still returns
        // false.
        isCallBackRequest = true;
    }

    public void setCallBackRequest(boolean callBackRequest) {
        isCallBackRequest = callBackRequest;
    }

    @Override
    public boolean isCallBackRequest() {
        // Example: setCallBackHashCode(42) gives true; a later setCallBackRequest(false) gives
        // false; setCallBackRequest(true) with hash 0 gives false.
        return callBackHashCode != 0 && isCallBackRequest;
    }

    @Override
    public int getActionType() {
        return actionType;
    }

    @Override
    public void setActionType(int actionType) {
        this.actionType = actionType;
    }
}
