package com.transsion.oxygenbus.core.channel.remote;

import com.transsion.common.IInterfaceProxy;
import com.transsion.oxygenbus.core.trans.IOxyGenAidlInterface;

public interface AiServiceLocalInterFace {
    /**
     * 判断是否是AiService服务
     */
    default boolean inAiService() {
        return true;
    }

    /**
     * 是否能在AiService层查找到对应的Module
     * @param name 模块名称
     * @return 是否能查询到模块
     */
    boolean isAiServiceSupportModule(String name);

    /**
     * 获取模块的AidlInterface接口
     * @param name 模块名称
     * @return 返回模块的AidlInterface接口
     */
    IInterfaceProxy<IOxyGenAidlInterface> getClientBinder(String name);
    /**
     * 返回AiService的IOxyGenAidlInterface接口
     * @return 返回AiService的IOxyGenAidlInterface接口
     */
    IOxyGenAidlInterface getAiService();
}
