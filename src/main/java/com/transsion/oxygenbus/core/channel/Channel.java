package com.transsion.oxygenbus.core.channel;

import com.transsion.oxygenbus.core.ProcessAdapter;
import com.transsion.oxygenbus.core.trans.BaseTransData;

public interface Channel {
    /**
     * 请求处理
     * @param processAdapter 目标Process
     * @param baseTransData 请求数据体
     * @return 根据请求而返回的数据对象
     */
    Object request(ProcessAdapter<?> processAdapter, BaseTransData baseTransData);
}
