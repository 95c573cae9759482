/*
 * Base class for plugin services that push data to subscribers of a module function. A subclass
 * fills a NotifyBuilder with a module name, a function name and result data, then calls
 * notifyDataChange. That call validates the builder and stamps the result with the subscription
 * identifier. It then hands the same result object to the local event manager, then to the remote
 * one, keyed by module and function.
 */
package com.transsion.oxygenbus.service;

import android.text.TextUtils;

import com.transsion.oxygenbus.core.CommonConstant;
import com.transsion.oxygenbus.core.channel.remote.LocalEventManager;
import com.transsion.oxygenbus.core.channel.remote.RemoteEventManager;
import com.transsion.oxygenbus.core.trans.CommonResultTransData;

public class PluginServiceImpl implements BaseService {

    /**
     * 通知订阅一个事件的主动数据刷新
     */
    protected void notifyDataChange(NotifyBuilder notifyBuilder) {
        // build() runs first, so the registration target is set before either manager sees the
        // data. It throws when the module or function name is empty, and then nothing is sent.
        notifyBuilder.build();
        LocalEventManager.getInstance()
            .notifyData(notifyBuilder.getCommonResultTransData());
        RemoteEventManager.getInstance()
            .notifyData(notifyBuilder.getModuleName(), notifyBuilder.getFunName(),
                notifyBuilder.getCommonResultTransData());
    }


    public static class NotifyBuilder {

        private String moduleName;
        private String funName;
        CommonResultTransData commonResultTransData;

        public String getModuleName() {
            return moduleName;
        }

        public NotifyBuilder setModuleName(String moduleName) {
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

        public CommonResultTransData getCommonResultTransData() {
            return commonResultTransData;
        }

        public NotifyBuilder setCommonResultTransData(
            CommonResultTransData commonResultTransData) {
            this.commonResultTransData = commonResultTransData;
            // Marks the result as a response inside a registration. The result must be non-null
            // here, or this line throws NullPointerException.
            this.commonResultTransData.setActionType(CommonConstant.ACTION_TYPE_RESPONSE_IN_REGISTER);

            return this;
        }

        /**
         * Call this only after setCommonResultTransData, because it writes the registration target
         * into that object. notifyDataChange calls it itself.
         */
        public NotifyBuilder build() throws RuntimeException {
            if (TextUtils.isEmpty(moduleName) || TextUtils.isEmpty(funName)) {
                throw new RuntimeException("moduleName or funName is NUll");
            }
            commonResultTransData
                .setRegisterTarget(
                    LocalEventManager.getRegisterIdentification(moduleName, funName));

            return this;
        }
    }
}
