/*
 * Base class for plugin services. It offers helpers to reply through the bridge's callback
 * controller, to convert incoming data to a given class, and to push change notifications made
 * with NotifyBuilder. The remaining public and protected hooks are defaults for subclasses to
 * override. A notification is built by setting the service and function names and the params, and
 * notifyDataChange then builds it and tags it with this service.
 */
package com.transsion.aiservice.oxygenbus.service;

import android.text.TextUtils;

import com.transsion.aiservice.oxygenbus.core.OxyGenBridge;
import com.transsion.aiservice.oxygenbus.core.ResultDataManager;
import com.transsion.aiservice.oxygenbus.core.callback.CallBackCache;
import com.transsion.aiservice.oxygenbus.core.trans.CommonTransData;
import com.transsion.aiservice.oxygenbus.datacover.DataParserManager;

public class PluginServiceImpl implements BaseService {
    private static final String TAG = "PluginServiceImpl";
    public PluginServiceImpl() {

    }
    protected void sendCallBack(CommonTransData transData, Object object){
        OxyGenBridge.getInstance().getCallBackController().sendCallBack(transData,object);
    }
    protected <T> T getObjFromTransData(Class<T> clazz, CommonTransData transData){
        return DataParserManager.getInstance().cover(transData,clazz);
    }
    /**
     * build throws a RuntimeException when either name is empty. setParams must be called first,
     * because build writes the register target into the data that setParams created.
     */
    protected void notifyDataChange(NotifyBuilder builder){

        builder.build();
        OxyGenBridge.getInstance().getCallBackController().notifyData(builder.getCommonResultTransData().setTag(this));
    }

    public static class NotifyBuilder{
        private String moduleName;
        public String getModuleName() {
            return moduleName;
        }

        public NotifyBuilder setServiceName(String moduleName) {
            this.moduleName = moduleName;
            return this;
        }

        public String getFunName() {
            return funName;
        }

        public NotifyBuilder setFunName(String funName) {
            this.funName = funName;
            return this;
        }
        private String funName;

        public CommonTransData getCommonResultTransData() {
            return commonResultTransData;
        }

        /**
         * Reached only through setParams. It stamps action type 104 on every notification payload.
         */
        private NotifyBuilder setCommonResultTransData(CommonTransData commonResultTransData) {
            this.commonResultTransData = commonResultTransData;
            this.commonResultTransData.setActionType(104);
            return this;
        }

        CommonTransData commonResultTransData;
        public NotifyBuilder build()throws RuntimeException {
            if(TextUtils.isEmpty(moduleName)||TextUtils.isEmpty(funName)){
                throw new RuntimeException("moduleName or funName is NUll");
            }
            // The target comes from the service and function pair, so the notification is matched
            // to observers registered under that same pair.
            this.commonResultTransData.setRegisterTarget(CallBackCache.getRegisterIdentification(moduleName,funName));
            return this;
        }

        /**
         * Each call replaces the payload with freshly made result data.
         */
        public NotifyBuilder setParams(Object param){

            this.setCommonResultTransData(ResultDataManager.getResultData(param));
            return this;
        }

    }
    public void onConnect(){

    }
    /**
     * By default every observer is accepted.
     */
    public boolean filterObserver(CommonTransData commonTransData){
        return true;
    }
    public void onObserverChange(CommonTransData transData){

    }
    /**
     * By default the count is zero, whatever the function name.
     */
    protected int getObserverCount(String funName){
        return 0;
    }
}
