package com.transsion.aiservice.oxygenbus;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.transsion.aiservice.common.ObjectPoolManager;
import com.transsion.aiservice.common.RecyclerObj;
import com.transsion.aiservice.common.Utils;
import com.transsion.aiservice.common.utils.AiLog;
import com.transsion.aiservice.oxygenbus.core.GsonTask;
import com.transsion.aiservice.oxygenbus.core.OxyGenBridge;
import com.transsion.aiservice.oxygenbus.core.OxyGenCallBack;
import com.transsion.aiservice.oxygenbus.core.ann.TransType;
import com.transsion.aiservice.oxygenbus.core.channel.local.LocalServiceProcess;
import com.transsion.aiservice.oxygenbus.core.channel.remote.RemoteProcess;
import com.transsion.aiservice.oxygenbus.core.trans.CommonTransData;
import com.transsion.aiservice.oxygenbus.datacover.OxyGenDataPackage;
import com.transsion.aiservice.oxygenbus.error.ExceptionManager;

import java.lang.reflect.Type;

/**
 * Desc: 提供的获取api.
 */
public class OxyGenBus{

  private static Context SApplication;

  /**
   * 必须调用
   *
   * @param application Context
   */
  public static void initApplication(Context application) {

    SApplication = application.getApplicationContext();
    // 当前进程
    OxyGenBridge.getInstance().registerAdapter(1, new LocalServiceProcess());
    // 远程
    OxyGenBridge.getInstance().registerAdapter(2, new RemoteProcess());

  }

  public static Context getApplication() {
    return SApplication;
  }

  /**
   * Forces action type 101 onto the caller's data, overwriting any type already set.
   */
  public static <T> void register(CommonTransData transData, OxyGenCallBack<T> callBack) {
    transData.setActionType(101);
    OxyGenBridge.getInstance().getCallBackController().register(transData, callBack);
  }

  /**
   * Forces action type 102, the counterpart of register.
   */
  public static void unRegister(CommonTransData transData, OxyGenCallBack callBack) {
    transData.setActionType(102);
    OxyGenBridge.getInstance().getCallBackController().unregister(transData, callBack);
  }


  public static <T> void request(CommonTransData transData, OxyGenCallBack<T> callBack) {
    OxyGenBridge.getInstance().getCallBackController().asyncRequest(transData, callBack);
  }

  /**
   * Blocks until the controller answers. Void return types, or data already marked 105, are sent
   * one-way instead.
   */
  public static <T> OxyGenDataPackage<T> request(Type tClass, CommonTransData transData) {
    // 无返回值时按单向请求处理
    if (tClass == void.class || tClass == Void.class) {
      transData.setActionType(105);
    }

    // One-way requests never wait for a result. The caller always gets an error package tagged
    // "request_one_way".
    if (transData.getActionType() == 105) {
      requestOnWay(transData);
      return ExceptionManager.getErrorDataPackage("request_one_way");
    }

    try {
      // Calling on the main thread is only logged; the call still blocks.
      if (Utils.isMainThread()) {
        AiLog.e("OxyGenBus", "sync not allow in main thread");
      }
      return OxyGenBridge.getInstance().getCallBackController().fakeSyncRequest(tClass, transData);

    } catch (InterruptedException e) {
      return ExceptionManager.getErrorDataPackage(e.getMessage());
    }
  }


  /**
   * 触发接口，单向请求
   */
  public static void requestOnWay(CommonTransData transData) {
    OxyGenBridge.getInstance().getCallBackController().requestInWorker(transData);
  }


  /**
   * Builders come from the object pool. build() returns this builder to the pool, so do not touch
   * it after build().
   */
  public static class Builder implements RecyclerObj {

    private int serviceType;
    private String module;
    private String funName;
    private Object mParamData;
    /**
     * 100 is the default action type, restored by release().
     */
    private int actionType = 100;
    private long mTimeOut = 0;

    public static Builder create(@TransType int transType) {
      Builder builder = ObjectPoolManager.getInstance().acquire(Builder.class);
      return builder;
    }

    public static Builder create() {
      Builder builder = ObjectPoolManager.getInstance().acquire(Builder.class);
      return builder;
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

    public Builder setParam(Object mData) {
      this.mParamData = mData;
      return this;
    }

    @Override
    public boolean isRelease() {
      // A builder without a module or function name counts as released to the pool.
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
      actionType = 100;
      ObjectPoolManager.getInstance().release(this);
    }

    /**
     * The fields are copied into the data before release() clears them. Keep this order.
     */
    public CommonTransData build() {
      CommonTransData data = CommonTransData.get()
                      .setServiceType(getServiceType())
                      .setData(module, funName, mParamData, actionType,mTimeOut);
      release();
      return data;
    }

  }


}
