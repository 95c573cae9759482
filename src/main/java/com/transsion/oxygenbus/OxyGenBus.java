/*
 * Static entry point of the bus. initApplication stores the application context and registers a
 * local and a remote process adapter with OxyGenBridge, and the initApplication comment marks it
 * as a required call. register, unRegister and the request methods set or inspect the action type
 * on a CommonTransData and hand it to LocalEventManager, which either takes a callback, blocks for
 * a result, or sends the data one-way through a worker. The nested Builder is a pooled helper that
 * assembles a CommonTransData from a service type, module, function name and one parameter, then
 * returns itself to the pool.
 */
package com.transsion.oxygenbus;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.transsion.common.ObjectPoolManager;
import com.transsion.common.RecyclerObj;
import com.transsion.common.Utils;
import com.transsion.common.AiServiceLog;
import com.transsion.oxygenbus.core.CommonConstant;
import com.transsion.oxygenbus.core.GsonTask;
import com.transsion.oxygenbus.core.OxyGenBridge;
import com.transsion.oxygenbus.core.OxyGenCallBack;
import com.transsion.oxygenbus.core.ann.TransType;
import com.transsion.oxygenbus.core.channel.local.LocalProcess;
import com.transsion.oxygenbus.core.channel.remote.LocalEventManager;
import com.transsion.oxygenbus.core.channel.remote.RemoteProcess;
import com.transsion.oxygenbus.core.trans.CommonResultTransData;
import com.transsion.oxygenbus.core.trans.CommonTransData;

import java.lang.reflect.Type;

/**
 * Desc: 提供的获取api.
 */
public class OxyGenBus{

  private static Context sApplication;

  /**
   * 必须调用
   *
   * @param application Context
   */
  public static void initApplication(Context application) {

    // Only the application context is kept, so the static field does not hold on to a
    // shorter-lived context passed in.
    sApplication = application.getApplicationContext();
    // 当前进程
    OxyGenBridge.getInstance().registerAdapter(CommonConstant.TYPE_LOCAL, new LocalProcess());
    // 远程
    OxyGenBridge.getInstance().registerAdapter(CommonConstant.TYPE_REMOTE, new RemoteProcess());

  }

  public static Context getApplication() {
    return sApplication;
  }

  /**
   * Forces the register action type onto the caller's data, overwriting any type already set.
   */
  public static void register(CommonTransData transData, OxyGenCallBack callBack) {
    transData.setActionType(CommonConstant.ACTION_TYPE_REGISTER);
    LocalEventManager.getInstance().register(transData, callBack);
  }

  /**
   * Forces the unregister action type, the counterpart of register.
   */
  public static void unRegister(CommonTransData transData, OxyGenCallBack callBack) {
    transData.setActionType(CommonConstant.ACTION_TYPE_UNREGISTER);
    LocalEventManager.getInstance().unRegister(transData, callBack);
  }


  public static void request(CommonTransData transData, OxyGenCallBack callBack) {
    // The action type on the data is left as the caller set it, unlike in register and unRegister.
    LocalEventManager.getInstance().request(transData, callBack);
  }

  /**
   * Blocks until the controller answers. Void return types, or data already marked one-way, are
   * sent one-way instead.
   */
  public static CommonResultTransData request(Type tClass, CommonTransData transData) {
    // 无返回值时按单向请求处理
    if (tClass == void.class || tClass == Void.class) {
      transData.setActionType(CommonConstant.ACTION_TYPE_REQUEST_ONE_WAY);
    }

    // Covers both the void case just set and data the caller had already marked one-way; the
    // returned value is the error result labelled "request_one_way", not an answer from the
    // controller.
    if (transData.getActionType() == CommonConstant.ACTION_TYPE_REQUEST_ONE_WAY) {
      requestOnWay(transData);
      return LocalEventManager.getInstance().getErrResultData("request_one_way");
    }

    try {
      // A call from the main thread is only logged; the blocking request still goes ahead.
      if (Utils.isMainThread()) {
        AiServiceLog.e("OxyGenBus", "sync not allow in main thread");
      }
      return LocalEventManager.getInstance().request(transData);

    } catch (InterruptedException e) {
      // An interrupted wait becomes an error result built from the exception message, so the
      // caller never sees the exception.
      return LocalEventManager.getInstance().getErrResultData(e.getMessage());
    }
  }


  /**
   * 触发接口，单向请求
   */
  public static void requestOnWay(CommonTransData transData) {
    LocalEventManager.getInstance().requestInWorker(transData);
  }


  public static class Builder implements RecyclerObj {

    private int serviceType;
    private String module;
    private String funName;
    private Object mParamData;
    /**
     * The default action type, restored by release().
     */
    private int actionType = CommonConstant.ACTION_TYPE_REQUEST;
    /**
     * Zero after creation and after release().
     */
    private long mTimeOut = 0;

    /**
     * The transType argument is not read; both create overloads return the same kind of pooled
     * builder.
     */
    public static Builder create(@TransType int transType) {
      return ObjectPoolManager.getInstance().acquire(Builder.class);
    }

    public static Builder create() {
      return ObjectPoolManager.getInstance().acquire(Builder.class);
    }

    public int getActionType() {
      return actionType;
    }

    public Builder setActionType(int actionType) {
      this.actionType = actionType;
      return this;
    }

    public long getTimeOut() {
      return mTimeOut;
    }

    public Builder setTimeOut(long timeOut) {
      mTimeOut = timeOut;
      return this;
    }

    public int getServiceType() {
      return serviceType;
    }

    public Builder setServiceType(int serviceType) {
      this.serviceType = serviceType;
      return this;
    }

    public String getModule() {
      return module;
    }

    public Builder setServiceName(String moduleName) {
      this.module = moduleName;
      return this;
    }

    public String getFunName() {
      return funName;
    }

    public Builder setFunName(String funName) {
      this.funName = funName;
      return this;
    }

    public Builder setParam(Object data) {
      this.mParamData = data;
      return this;
    }

    @Override
    public boolean isRelease() {
      // release() empties the module and function name, so a builder that lacks either one counts
      // as released.
      return TextUtils.isEmpty(module) || TextUtils.isEmpty(funName);
    }

    @Override
    public Gson getGson() {
      return GsonTask.getGson();
    }

    @Override
    public void release() {
      module = "";
      funName = "";
      mParamData = null;
      actionType = CommonConstant.ACTION_TYPE_REQUEST;
      serviceType = 0;
      mTimeOut = 0;
      ObjectPoolManager.getInstance().release(this);
    }

    public CommonTransData build() {
      // The single parameter fills whichever slot matches its runtime type; for example, a String
      // "abc" gives a null parcelable, a null binder and the string "abc", while a value of any
      // other type fills none of the slots.
      CommonTransData data = CommonTransData.get()
                      .setServiceType(getServiceType())
                      .setData(mParamData instanceof Parcelable ? (Parcelable) mParamData : null,
                              mParamData instanceof IBinder ? (IBinder) mParamData : null, module, funName,
                              mParamData instanceof String ? (String) mParamData : null, 0, actionType);
      // Resetting and pooling the builder here means it must not be touched after build(); the
      // returned data already carries its values.
      release();
      return data;
    }

  }


}
