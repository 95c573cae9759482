/*
 * Registers a BaseService subclass by passing it straight to OxyGenServerHelper.register and
 * returning that call's success flag.
 */
package com.transsion.oxygenbus.core.channel.remote;

import com.transsion.oxygenbus.service.BaseService;
import com.transsion.oxygenbus.service.OxyGenServerHelper;

public class ClientRemoteRegister {
    /**
     * 注册远程服务实现类
     * @param clazz 远程服务实现类，继承于{@link BaseService}的BaseService类
     * @return 是否注册成功
     */
    public static boolean register(Class<? extends BaseService> clazz) {
        return OxyGenServerHelper.register(clazz);
    }
}
