/*
 * Request carrier passed between processes over Binder. It names a target module and function and
 * carries a string param, an optional Parcelable payload and Binder, service and transfer types,
 * an action type and a callback hash code. Instances are pooled through ObjectPoolManager: get()
 * and CREATOR both take one from the pool, and release() clears fields and returns it. After
 * releaseInParcel(), the next writeToParcel releases the object right after writing, so the sender
 * must not touch it once it has been parceled.
 */
package com.transsion.oxygenbus.core.trans;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.transsion.common.AiServiceLog;
import com.transsion.common.ObjectPoolManager;
import com.transsion.oxygenbus.core.CommonConstant;
import com.transsion.oxygenbus.core.GsonTask;

/**
 * 容器,IPC 模式下使用
 * 该类对象实例必须 RecyclerObj管理
 */
public class CommonTransData extends BaseTransData implements Parcelable {

    protected CommonTransData(Parcel in) {
        // Reuses setParcel, the same reader CREATOR applies to pooled instances.
        setParcel(in);
    }

    protected CommonTransData setParcel(Parcel in) {
        // Order must match writeToParcel field for field: serviceType, binder, module, funName,
        // param, transType, callBackHashCode, actionType, parcelableData, then the flag.
        serviceType = in.readInt();
        binder = in.readStrongBinder();
        module = in.readString();
        funName = in.readString();
        param = in.readString();
        transType = in.readInt();
        callBackHashCode = in.readInt();
        actionType = in.readInt();
        // The payload's class is resolved with this class's loader, so its type must be loadable
        // by that loader.
        parcelableData = in.readParcelable(CommonTransData.class.getClassLoader());
        // The flag travels as an int; non-zero means true.
        isCallBackRequest = in.readInt() != 0;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(serviceType);
        dest.writeStrongBinder(binder);
        dest.writeString(module);
        dest.writeString(funName);
        dest.writeString(param);
        dest.writeInt(transType);
        dest.writeInt(callBackHashCode);
        dest.writeInt(actionType);
        // Only the nested Parcelable receives the flags; the other fields are written as plain
        // values.
        dest.writeParcelable(parcelableData, flags);
        dest.writeInt(isCallBackRequest ? 1 : 0);

        // Checked after every field is in dest, so release() can clear and pool this object
        // without losing data. clientPackageName is never written and does not cross the Binder.
        if (releaseFlag) {
            AiServiceLog.i("CommonTransData", "release In objectPool");
            release();
        }

    }


    @Override
    public int getCallBackHashCode() {
        return callBackHashCode;
    }

    @Override
    public void setCallBackHashCode(int hashCode) {
        this.callBackHashCode = hashCode;
        // A hash code also marks the request as a callback, though isCallBackRequest() still needs
        // it to be non-zero.
        isCallBackRequest = true;
    }

    @Override
    public int getActionType() {
        return actionType;
    }

    @Override
    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setCallBackRequest(boolean callBackRequest) {
        isCallBackRequest = callBackRequest;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CommonTransData> CREATOR = new Creator<CommonTransData>() {
        @Override
        public CommonTransData createFromParcel(Parcel in) {
            // Unmarshalled requests come from the pool; the receiving side owns the instance and
            // must release() it.
            CommonTransData commonTransData = ObjectPoolManager.getInstance().acquire(CommonTransData.class);
            return commonTransData.setParcel(in);
        }

        @Override
        public CommonTransData[] newArray(int size) {
            return new CommonTransData[size];
        }
    };

    /**
     * A new instance starts at TYPE_LOCAL, but release() sets it to 0, so a pooled instance needs
     * setServiceType() if TYPE_LOCAL is expected.
     */
    private int serviceType = CommonConstant.TYPE_LOCAL;

    @Override
    public Gson getGson() {
        // Returns the Gson held by GsonTask rather than building one per object.
        return GsonTask.getGson();
    }

    @Override
    public int getServiceType() {
        return serviceType;
    }

    public CommonTransData setServiceType(int serviceType) {
        this.serviceType = serviceType;
        return this;
    }

    public String getJsonData() {
        // Delegates to the inherited toJson().
        return toJson();
    }

    private String module;
    private String funName;
    private String param;
    private int transType;
    private Parcelable parcelableData;
    private IBinder binder;
    private int callBackHashCode = 0;
    private boolean isCallBackRequest;
    private String clientPackageName;// 客户端包名
    /**
     * volatile so a flag set by releaseInParcel on one thread is seen by the thread that parcels
     * the object.
     */
    private volatile boolean releaseFlag = false;// 在parcel里 回收对象
    private int actionType = CommonConstant.ACTION_TYPE_REQUEST;// 动作类型

    /**
     * Fills the main fields in one call and returns this for chaining. serviceType, the callback
     * fields and clientPackageName keep their current values.
     */
    public CommonTransData setData(Parcelable parcelableData, IBinder binder, String module, String funName, String param, int transType, int actionType) {
        this.parcelableData = parcelableData;
        this.binder = binder;
        this.module = module;
        this.funName = funName;
        this.param = param;
        this.transType = transType;
        this.actionType = actionType;
        return this;
    }

    public CommonTransData releaseInParcel() {
        // Acts only at the next writeToParcel, which then calls release(), and release() clears
        // the flag.
        releaseFlag = true;
        return this;
    }

    public Parcelable getParcelableData() {
        return parcelableData;
    }


    public void setParcelableData(Parcelable parcelableData) {
        this.parcelableData = parcelableData;
    }

    public IBinder getBinder() {
        return binder;
    }

    public void setBinder(IBinder binder) {
        this.binder = binder;
    }

    /**
     * 该类对象实例必须 RecyclerObj管理
     */
    public static CommonTransData get() {
        return ObjectPoolManager.getInstance().acquire(CommonTransData.class);
    }

    public CommonTransData() {
    }

    @Override
    public boolean isCallBackRequest() {
        // Example: setCallBackHashCode(7) gives true, while setCallBackHashCode(0) gives false
        // even though the flag was set.
        return callBackHashCode != 0 && isCallBackRequest;
    }

    public String getClientPackageName() {
        return clientPackageName;
    }

    public void setClientPackageName(String clientPackageName) {
        this.clientPackageName = clientPackageName;
    }

    @Override
    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    @Override
    public String getFunName() {
        return funName;
    }

    public void setFunName(String funName) {
        this.funName = funName;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setTransType(int transType) {
        this.transType = transType;
    }

    @Override
    public int getTransType() {
        return transType;
    }

    @Override
    public boolean isRelease() {
        // Released means module and funName are both null or empty, so a request holding only a
        // param or payload also counts as released.
        return TextUtils.isEmpty(module) && TextUtils.isEmpty(funName);
    }

    @Override
    public void release() {
        module = null;
        funName = null;
        param = null;
        parcelableData = null;
        binder = null;
        clientPackageName = null;
        // Clearing releaseFlag keeps a reused instance from releasing itself on its next parcel
        // write.
        releaseFlag = false;
        serviceType = 0;
        callBackHashCode = 0;
        isCallBackRequest = false;
        // The pool gets the object only after the resets above, so the next acquire sees them
        // cleared.
        ObjectPoolManager.getInstance().release(this);
    }
}
