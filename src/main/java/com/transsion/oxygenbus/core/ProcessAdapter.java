/*
 * Describes an endpoint the bridge can route to: initStart runs when it is registered, it keeps
 * function registrations, resolves a target and a RequestHandler for each request, and reports
 * which modules it supports.
 */
package com.transsion.oxygenbus.core;

import com.transsion.common.IInterfaceProxy;
import com.transsion.oxygenbus.core.channel.local.WaiterHandler;
import com.transsion.oxygenbus.core.trans.BaseTransData;
import com.transsion.oxygenbus.core.trans.IOxyGenAidlInterface;

public interface ProcessAdapter<T> {
    void initStart();

    void register(String funName, String methodName);
    /**
     * Does nothing unless an implementation overrides it.
     */
    default void register(String funName, WaiterHandler waiterHandler){

    }

    default IInterfaceProxy<IOxyGenAidlInterface> getAiService(){
        return null;
    }

    RequestHandler getRequestHandler(BaseTransData param);

    T find(BaseTransData param);

    void unRegister(String methodName);

    String getAddress(BaseTransData content);

    /**
     * @param address 用来判定这个Adapter 能否有效支持这个模块
     * @return true=可以支持
     */
    boolean isSupportModule(String address);
}
